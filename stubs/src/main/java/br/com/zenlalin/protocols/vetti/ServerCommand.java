// Stand-in for the maker's Vetti protocol library: written from its callers in this program.
package br.com.zenlalin.protocols.vetti;

/** A frame sent to the panel; the layout is written down in CommandParser. */
public abstract class ServerCommand {

	static final int LEAD = 0x01;
	static final int OK = 0x80;
	static final int REFUSED = 0x00;

	public abstract byte[] getBytes();

	/** lead, length, type, payload, CRC-8. */
	static byte[] frame(int type, byte... payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = LEAD;
		frame[1] = (byte) (frame.length - 1);
		frame[2] = (byte) type;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = crc8(frame);
		return frame;
	}

	/** CRC-8, polynomial 0x07, initial value 0, over every byte but the lead and the CRC itself. */
	static byte crc8(byte[] frame) {
		int crc = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			crc ^= frame[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
			}
		}
		return (byte) crc;
	}
}
