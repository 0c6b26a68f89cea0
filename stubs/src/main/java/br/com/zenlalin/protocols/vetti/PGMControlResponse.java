// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class PGMControlResponse extends PanelCommand {

	private final boolean status;

	PGMControlResponse(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}
}
