package br.com.zenlalin.protocols.redecamp;

// Stand-in for the maker's Redecamp library: written from this program's calls.
/** Keep-alive of a Redecamp panel: only its account. */
public class KeepAliveEvent extends AbstractEvent {

	public KeepAliveEvent(String account) {
		super(account);
	}

	@Override
	public boolean isKeepAlive() {
		return true;
	}
}
