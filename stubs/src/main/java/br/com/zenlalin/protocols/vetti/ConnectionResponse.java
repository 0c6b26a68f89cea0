// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

public class ConnectionResponse extends ServerCommand {

	private static final ConnectionResponse OK_RESPONSE = new ConnectionResponse(OK);
	private static final ConnectionResponse ERROR_RESPONSE = new ConnectionResponse(REFUSED);

	private final int status;

	private ConnectionResponse(int status) {
		this.status = status;
	}

	public static ConnectionResponse getInstanceOk() {
		return OK_RESPONSE;
	}

	public static ConnectionResponse getInstanceError() {
		return ERROR_RESPONSE;
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.CONNECTION, (byte) status);
	}
}
