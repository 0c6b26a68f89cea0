// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class LoginResponse extends PanelCommand {

	private final boolean logged;

	LoginResponse(boolean logged) {
		this.logged = logged;
	}

	public boolean isLogged() {
		return logged;
	}
}
