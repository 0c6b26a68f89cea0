// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

import br.com.zenlalin.protocols.utils.Utils;

import java.util.Arrays;

/** Panel's login: account (2 bytes), MAC (6 bytes), communication means (1 byte). */
public class ConnectionRequest extends PanelCommand {

	public enum CommunicationMean {
		ETHERNET("Ethernet"), GPRS("GPRS"), WIFI("Wi-Fi");

		private final String label;

		CommunicationMean(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private final String account;
	private final String mac;
	private final CommunicationMean communicationMean;

	ConnectionRequest(byte[] payload) {
		account = Utils.toHexString(Arrays.copyOfRange(payload, 0, 2));
		// the module is known by the last 3 bytes of its MAC (DBCENTRAL.IMEI)
		mac = Utils.toHexString(Arrays.copyOfRange(payload, 5, 8));
		communicationMean = CommunicationMean.values()[payload[8]];
	}

	public String getAccount() {
		return account;
	}

	public String getMac() {
		return mac;
	}

	public CommunicationMean getCommunicationMean() {
		return communicationMean;
	}
}
