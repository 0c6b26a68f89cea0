package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: asks the panel how many events it has stored. */
public class QueryTotalEventsCommand extends ServerCommand {

	public QueryTotalEventsCommand() {
		super(Parser.QUERY_TOTAL_EVENTS);
	}
}
