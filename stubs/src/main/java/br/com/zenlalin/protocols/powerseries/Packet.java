package br.com.zenlalin.protocols.powerseries;

/* Stand-in for the maker's PowerSeries (DSC ITv2) library: written from this program's calls; wire format in PowerSeriesUtils. */
public class Packet {

	private final byte[] data;
	private final String key;
	private final boolean handshake;

	/** A datagram read without a key: only plain ones are accepted. */
	public Packet(byte[] data) {
		this(data, null, false);
	}

	/**
	 * @param data the received buffer (may be longer than the datagram)
	 * @param key hex key to decrypt with
	 * @param handshake true while the session opens: plain datagrams are accepted too
	 */
	public Packet(byte[] data, String key, boolean handshake) {
		this.data = data;
		this.key = key;
		this.handshake = handshake;
	}

	public byte[] getData() {
		return data;
	}

	public String getKey() {
		return key;
	}

	public boolean isHandshake() {
		return handshake;
	}
}
