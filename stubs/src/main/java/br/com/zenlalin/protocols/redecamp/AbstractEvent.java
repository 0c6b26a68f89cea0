package br.com.zenlalin.protocols.redecamp;

// Stand-in for the maker's Redecamp library: written from this program's calls.
/** A message of a Redecamp panel (see EventParser for the wire format). */
public abstract class AbstractEvent {

	private final String account;

	protected AbstractEvent(String account) {
		this.account = account;
	}

	public String getAccount() {
		return account;
	}

	public abstract boolean isKeepAlive();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " account " + account;
	}
}
