package br.com.zenlalin.protocols.linear;

/** Stand-in for the maker's Linear HCS library: a packet the receptor sends to the panel (framing in {@link Parser}). */
public abstract class ServerCommand {

	private final int code;
	private final byte[] data;

	protected ServerCommand(int code, byte... data) {
		this.code = code;
		this.data = data;
	}

	public byte[] getBytes() {
		return Parser.frame(code, data);
	}
}
