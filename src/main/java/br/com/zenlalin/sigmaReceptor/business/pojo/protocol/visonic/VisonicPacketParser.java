/*
 * Turns one DC-09 frame into a stored event and the list of matching centrals. processInput checks
 * the CRC, takes the data part (decrypting it for *ADM-CID), rejects a timestamp outside the drift
 * window, inserts the event and looks up the centrals, and each failing step throws. The event
 * stays in a field, so the reply methods answer the frame last given to processInput.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VisonicProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message.VisonicAckMessage;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message.VisonicEventMessage;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message.VisonicNackMessage;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.visonic.message.VisonicUnableAckMessage;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidCRCException;
import br.com.zenlalin.sigmaReceptor.util.exception.SiaIdNotSupportedException;
import br.com.zenlalin.sigmaReceptor.util.exception.TimestampNotSynchronizedException;
import br.com.zenlalin.util.I18NUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

/**
 * Reads the SIA DC-09 frames of a Visonic panel: LF crc 0LLL "id"seq Rr Lpppppp #acct [data] CR. The CRC
 * (CRC-16/ARC, 4 hex digits) covers "id" up to the CR. "*ADM-CID" carries the hex AES cipher text of
 * "pad|#acct|QXYZ GG CCC]_HH:MM:SS,MM-DD-YYYY" after the '['; "ADM-CID" carries "#acct|QXYZ GG CCC]_timestamp" in clear.
 * The event is stored in RECEPCAO; its acknowledgement is then getAck(), or getDuh()/getNack() after an exception.
 */
public class VisonicPacketParser {

	private static final String ENCRYPTED_EVENT_ID = "*ADM-CID";
	private static final String EVENT_ID = "ADM-CID";
	private static final String DATA_SEPARATOR = "|";
	/** DC-09 window: the panel's clock may be up to 20 s ahead of or 40 s behind the receiver's. */
	private static final long MAX_AHEAD_MILLIS = 20000;
	private static final long MAX_BEHIND_MILLIS = 40000;

	private final VisonicReceptor receptor;
	private final VisonicEncryptionHandler encryptionHandler = new VisonicEncryptionHandler();
	/**
	 * Replaced at the start of each processInput call, before any check can throw, so replies
	 * always echo the latest frame; one parser should handle one frame at a time.
	 */
	private VisonicReceptedData event;

	public VisonicPacketParser(VisonicReceptor receptor) {
		this.receptor = receptor;
	}

	public List<Central> processInput(String input)
			throws SiaIdNotSupportedException, InvalidCRCException, TimestampNotSynchronizedException, Exception {
		VisonicEventMessage message = new VisonicEventMessage(receptor);
		event = message.getEvent();
		// Position just past the data marker; with no marker indexOf gives -1, so the header part
		// becomes the empty string.
		int dataStart = input.indexOf(VisonicProtocol.CRYPTO_START) + 1;
		message.populateEventMessageWithUnencryptedData(input.substring(0, dataStart));

		// Trimming drops the LF and CR around the frame, so the first four characters are the CRC
		// and the data ends before the CR.
		String frame = input.trim();
		// From the first quote to the end, the span the CRC covers; a frame without a quote throws
		// StringIndexOutOfBoundsException.
		String body = frame.substring(frame.indexOf('"'));
		// Four upper-case, zero-padded hex digits: a CRC of 0x1A2 becomes "01A2", then compared
		// case-insensitively with the frame's first four characters.
		String crc = String.format("%04X", Utils.crc16(body.getBytes(StandardCharsets.ISO_8859_1)));
		if (!crc.equalsIgnoreCase(frame.substring(0, 4))) {
			throw new InvalidCRCException();
		}

		String id = body.substring(1, body.indexOf('"', 1));
		String data = frame.substring(frame.indexOf(VisonicProtocol.CRYPTO_START) + 1);
		if (ENCRYPTED_EVENT_ID.equals(id)) {
			event.setEncrypted(true);
			data = new String(encryptionHandler.decrypt(data.getBytes(StandardCharsets.US_ASCII)), StandardCharsets.ISO_8859_1);
		} else if (EVENT_ID.equals(id)) {
			// Prefixing the separator gives clear data the same "pad|" shape as decrypted data
			// with an empty pad, so one parser reads both.
			data = DATA_SEPARATOR + data;
		} else {
			throw new SiaIdNotSupportedException(id);
		}
		message.populateEventMessageWithEncryptedData(data);

		// Positive when the panel is ahead: 25 s ahead gives 25000, over the limit, and is
		// rejected; 30 s behind gives -30000, within -40000, and passes.
		long drift = event.getTimestamp().getTime() - System.currentTimeMillis();
		if (drift > MAX_AHEAD_MILLIS || drift < -MAX_BEHIND_MILLIS) {
			// The replies are built from event, which now holds the receiver's time; drift / 1000
			// truncates, so 25500 ms is reported as 25 s.
			event.setTimestamp(new Date());
			throw new TimestampNotSynchronizedException("DC-09 timestamp " + drift / 1000 + " s away from the receiver's clock");
		}

		event.setIdCompany(receptor.getCompanyId());
		event.setReceptorName(receptor.getName());
		// Returned in finally so the pool gets the facade back even when the insert throws.
		ReceptedDataFacade facade = FacadePool.getInstance().borrowReceptedDataFacade();
		try {
			facade.insertReceptedData(event);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		receptor.getToUpdateInterface().addMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS,
				new Object[] { event.getIdCentral(), "", event.getEvent(), event.getAux() }));

		GPRSFacade gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
		try {
			// Centrals with the event's central id in this receptor's company for the Visonic
			// type.
			return gprsFacade.getByCompanyIdAndReceptorType(event.getIdCentral(), receptor.getCompanyId(), ReceptorType.VISONIC);
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
	}

	public VisonicAckMessage getAck() {
		return new VisonicAckMessage(event);
	}

	public VisonicUnableAckMessage getDuh() {
		return new VisonicUnableAckMessage(event);
	}

	public VisonicNackMessage getNack() {
		return new VisonicNackMessage(event);
	}
}
