/*
 * Builds the negative acknowledgement frame for an event, whose body is the NAK id, sequence,
 * receiver number, account prefix, "[]_" and the formatted timestamp.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicReceptedData;

import org.apache.commons.lang3.ArrayUtils;

public class VisonicNackMessage extends VisonicMessage{
	private final VisonicReceptedData event;
	public static final int LENGTH = 44;
	public static final String LENGTH_PACKET = "0025";

	public VisonicNackMessage(VisonicReceptedData event) {
		this.event = event;
	}

	public byte[] getBytes() {
		byte[] nack = NACK_ID.getBytes();
		nack = ArrayUtils.addAll(nack, event.getSeq().getBytes());
		nack = ArrayUtils.addAll(nack, DEFAULT_RECEIVER_NUMBER.getBytes());
		nack = ArrayUtils.addAll(nack, event.getAccountPrefix().getBytes());
		nack = ArrayUtils.addAll(nack, (OPEN_BRACKET + CLOSE_BRACKET + "_").getBytes());
		nack = ArrayUtils.addAll(nack, event.getFormattedTimestamp().getBytes());
		// Appends CRC, length, body and CR to the inherited buffer that already begins with LF,
		// giving the same layout as the ack frame.
		addBytes(getCrc(nack));
		addBytes(String.format("%04X", nack.length));
		addBytes(nack);
		addBytes(new byte[] { CR });
		return bytes;
	}
}
