// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** The keep-alive byte 0xF7 sent back. */
public class KeepAliveResponse extends ServerCommand {

	private static final KeepAliveResponse INSTANCE = new KeepAliveResponse();

	public static KeepAliveResponse getInstance() {
		return INSTANCE;
	}

	@Override
	public byte[] getBytes() {
		return new byte[] { (byte) 0xF7 };
	}
}
