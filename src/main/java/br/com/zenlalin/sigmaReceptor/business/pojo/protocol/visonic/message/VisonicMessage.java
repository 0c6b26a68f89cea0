/*
 * Holds the tokens and framing helpers shared by the reply messages: quoted reply identifiers,
 * receiver number, separators, LF/CR delimiters, an encryption handler per instance and a byte
 * buffer that addBytes grows.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicEncryptionHandler;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public abstract class VisonicMessage {
	public static final String DEFAULT_RECEIVER_NUMBER = "R0";
	public static final String ACK_ID = "\"*ACK\"";
	public static final String PLAIN_ACK_ID = "\"ACK\"";
	public static final String DUH_ID = "\"DUH\"";
	public static final String NACK_ID = "\"NAK\"";
	public static final int LF = (char) 0x0A;
	public static final int CR = (char) 0x0D;
	public static final String SHARP = "#";
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	VisonicEncryptionHandler encryptionHandler = new VisonicEncryptionHandler();
	/**
	 * Starts with LF, so frames built through addBytes already carry the leading delimiter.
	 */
	byte[] bytes = new byte[] { LF };

	public byte[] getCrc(byte[] bytes) {
		// Formats the crc16 value as four uppercase hex digits, the same width as the length
		// field.
		String crc = String.format("%04X", Utils.crc16(bytes));
		return crc.getBytes();
	}

	void addBytes(byte[] bytes) {
		this.bytes = ArrayUtils.addAll(this.bytes, bytes);
	}

	void addBytes(String string) {
		bytes = ArrayUtils.addAll(bytes, string.getBytes());
	}
}
