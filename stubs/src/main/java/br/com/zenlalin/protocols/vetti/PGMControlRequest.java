// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** PGM number (1-8) and state (1 on, 0 off). */
public class PGMControlRequest extends ServerCommand {

	private final byte pgmNumber;
	private final byte state;

	public PGMControlRequest(byte pgmNumber, byte state) {
		this.pgmNumber = pgmNumber;
		this.state = state;
	}

	@Override
	public byte[] getBytes() {
		return frame(CommandParser.PGM, pgmNumber, state);
	}
}
