package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: fetches the first stored event, or with {@link #next()} the next one. */
public class IterateEventsCommand extends ServerCommand {

	public IterateEventsCommand() {
		this(0);
	}

	private IterateEventsCommand(int which) {
		super(Parser.ITERATE_EVENTS, (byte) which);
	}

	public static ServerCommand next() {
		return new IterateEventsCommand(1);
	}
}
