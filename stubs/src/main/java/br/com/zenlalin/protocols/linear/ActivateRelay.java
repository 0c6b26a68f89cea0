package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: switches on an output of a receptor of the panel. */
public class ActivateRelay extends ServerCommand {

	private static final int NO_TIME = 0xFFFF;

	public ActivateRelay(int receptorType, int numReceptor, int numOutput, int time, boolean generateEvent) {
		super(Parser.ACTIVATE_RELAY, (byte) receptorType, (byte) numReceptor, (byte) numOutput, (byte) (time >> 8), (byte) time,
				(byte) (generateEvent ? 1 : 0));
	}

	public ActivateRelay(int receptorType, int numReceptor, int numOutput, boolean generateEvent) {
		this(receptorType, numReceptor, numOutput, NO_TIME, generateEvent);
	}
}
