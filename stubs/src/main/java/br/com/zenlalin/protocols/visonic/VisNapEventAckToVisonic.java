package br.com.zenlalin.protocols.visonic;

/** Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. Event received. */
public class VisNapEventAckToVisonic {

	private final String id;

	public VisNapEventAckToVisonic(String id) {
		this.id = id;
	}

	public String toXML() {
		return CommandParser.toXML("event_ack", id);
	}
}
