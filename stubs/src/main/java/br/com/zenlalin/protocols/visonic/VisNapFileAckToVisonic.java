package br.com.zenlalin.protocols.visonic;

/** Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. Image received. */
public class VisNapFileAckToVisonic {

	private final String id;

	public VisNapFileAckToVisonic(String id) {
		this.id = id;
	}

	public String toXML() {
		return CommandParser.toXML("file_ack", id);
	}
}
