package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: the panel's count of stored events. */
public class QueryTotalEventsResponse extends ClientCommand {

	private final short totalEvents;

	QueryTotalEventsResponse(short totalEvents) {
		this.totalEvents = totalEvents;
	}

	public short getTotalEvents() {
		return totalEvents;
	}

	@Override
	public String toString() {
		return "QueryTotalEventsResponse " + totalEvents;
	}
}
