package br.com.zenlalin.protocols.visonic;

/** Stand-in for the maker's Visonic vis_nap library: written from its callers in this program. Answer to an alive. */
public class VisNapAliveToVisonic {

	public String toXML() {
		return CommandParser.toXML("alive_ack", null);
	}
}
