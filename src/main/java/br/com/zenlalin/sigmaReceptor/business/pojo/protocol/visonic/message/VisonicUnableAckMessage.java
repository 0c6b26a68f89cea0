/*
 * Builds the "DUH" reply frame, with the plain acknowledgement's body fields (sequence, receiver
 * number, account prefix, '#', original account id) and an empty "[]", and no encrypted or
 * timestamp part.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.VisonicReceptedData;

import org.apache.commons.lang3.ArrayUtils;

public class VisonicUnableAckMessage extends VisonicMessage {
	public static final int LENGTH = 34;	
	private VisonicReceptedData event;
	
	public VisonicUnableAckMessage(VisonicReceptedData event){
		this.event = event;
	}
	
	public byte[] getBytes(){
		byte[] duh = DUH_ID.getBytes();
		duh = ArrayUtils.addAll(duh, event.getSeq().getBytes());
		duh = ArrayUtils.addAll(duh, DEFAULT_RECEIVER_NUMBER.getBytes());
		duh = ArrayUtils.addAll(duh, event.getAccountPrefix().getBytes());
		duh = ArrayUtils.addAll(duh, SHARP.getBytes());
		duh = ArrayUtils.addAll(duh, event.getOriginalAccountId().getBytes());
		duh = ArrayUtils.addAll(duh, OPEN_BRACKET.getBytes());
		duh = ArrayUtils.addAll(duh, CLOSE_BRACKET.getBytes());
		// The header is LF, the body's CRC and its length in four hex digits, computed before the
		// header is prepended so that neither includes itself.
		byte[] head = new byte[]{LF};
		head = ArrayUtils.addAll(head, getCrc(duh));
		byte[] len = String.format("%04X", duh.length).getBytes();
		head = ArrayUtils.addAll(head, len);
		duh = ArrayUtils.addAll(head, duh);
		duh = ArrayUtils.addAll(duh, new byte[] { CR });
		return duh;
	}
	
}
