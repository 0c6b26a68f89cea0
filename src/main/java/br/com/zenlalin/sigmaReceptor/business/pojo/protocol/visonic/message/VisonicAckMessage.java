/*
 * Builds the acknowledgement frame for a received Visonic event, in encrypted or plain form
 * depending on the event's encryption flag. getBytes assembles a body from the event's fields. It
 * then wraps the body with a leading LF, a CRC and a length header, both computed over that body,
 * and a trailing CR.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicReceptedData;

import org.apache.commons.lang3.ArrayUtils;
import org.bouncycastle.crypto.CryptoException;

public class VisonicAckMessage extends VisonicMessage {

	private final VisonicReceptedData event;

	public VisonicAckMessage(VisonicReceptedData event) {
		this.event = event;
	}

	public byte[] getBytes() throws CryptoException {
		byte[] ack = (event.isEncrypted() ? ACK_ID : PLAIN_ACK_ID).getBytes();
		ack = ArrayUtils.addAll(ack, event.getSeq().getBytes());
		ack = ArrayUtils.addAll(ack, DEFAULT_RECEIVER_NUMBER.getBytes());
		ack = ArrayUtils.addAll(ack, event.getAccountPrefix().getBytes());
		ack = ArrayUtils.addAll(ack, SHARP.getBytes());
		ack = ArrayUtils.addAll(ack, event.getOriginalAccountId().getBytes());
		ack = ArrayUtils.addAll(ack, OPEN_BRACKET.getBytes());
		// Encrypted replies carry the encrypted "]_" plus timestamp block instead of the plain
		// closing bracket, so the CRC and length below already cover the ciphertext.
		ack = ArrayUtils.addAll(ack, event.isEncrypted() ? getEncryptedData() : CLOSE_BRACKET.getBytes());
		byte[] head = new byte[] { LF };
		head = ArrayUtils.addAll(head, getCrc(ack));
		// The length is the body's byte count as four uppercase hex digits; for example, a 34-byte
		// body gives "0022".
		byte[] len = String.format("%04X", ack.length).getBytes();
		head = ArrayUtils.addAll(head, len);
		ack = ArrayUtils.addAll(head, ack);
		ack = ArrayUtils.addAll(ack, new byte[] { CR });
		return ack;
	}


	private byte[] getEncryptedData() throws CryptoException {
		// The plaintext is the closing bracket, an underscore and the event's formatted timestamp,
		// passed to the inherited encryption handler.
		byte[] toBeEncryptedWithoutPad = (CLOSE_BRACKET + "_").getBytes();
		toBeEncryptedWithoutPad = ArrayUtils.addAll(toBeEncryptedWithoutPad, event.getFormattedTimestamp().getBytes());
		byte[] bytesEncrypted = encryptionHandler.encrypt(toBeEncryptedWithoutPad);
		return bytesEncrypted;
	}

}
