// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class ArmDisarmPartitionResponse extends PanelCommand {

	private final boolean status;

	ArmDisarmPartitionResponse(boolean status) {
		this.status = status;
	}

	public boolean isStatus() {
		return status;
	}
}
