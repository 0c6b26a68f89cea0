package br.com.zenlalin.protocols.redecamp;

// Stand-in for the maker's Redecamp library: written from this program's calls.
/** The receiver's answer to every Redecamp datagram (see EventParser). */
public final class ACK {

	public static final byte VALUE = 0x06;

	private ACK() {
	}

	public static byte[] getInstance() {
		return new byte[] { VALUE };
	}
}
