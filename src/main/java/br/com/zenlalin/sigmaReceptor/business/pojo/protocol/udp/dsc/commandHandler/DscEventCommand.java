package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;
import br.com.zenlalin.sigmaReceptor.util.ByteArrayUtils;
import br.com.zenlalin.util.I18NUtils;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Common code for  centrals events (CONTACT ID and SIA)
 * 
 */
public abstract class DscEventCommand extends DscCommand {

	/** The Constant LOGGER. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Instantiates a new dsc event command.
	 * 
	 * @param packet
	 *            the packet
	 */
	public DscEventCommand(DscFibroPacket packet) {
		super(packet);
	}

	/**
	 * Insert events into database.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	abstract void insertEvent() throws SQLException;

	/**
	 * Return the command response, depending on event.
	 * 
	 * @return the response command
	 */
	abstract Command getResponseCommand();

	/**
	 * Get the event object.
	 * 
	 * @return the event object.
	 */
	abstract ReceptedData getEvent();

	/**
	 * Executes the events processes. This process is common to the event
	 * commands.
	 * 
	 * @see br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler.DscCommand#execute
	 */
	@Override
	public void execute() {
		try {
			// The checksum is checked before the retransmission test, so corrupted packets never
			// reach the sequence tracking.
			if (isValidCheckSum()) {
				if (packetIsRetransmission()) {
					reportRetransmission();
				} else {
					// Restoring runs and commits before initialize opens the connection used for
					// the event itself.
					restoring();
					initialize();
					
					String msg;
					// When a sequence reset is due, no event is inserted and the sequence number
					// is not updated. Only the last reception time is committed.
					if (checkIfSequenceResetCommandShouldBeSent()) {
						sendSequenceResetCommand();
						msg = buildSequenceResetMessage();
						commit();
					} else {
						// The order is insert, commit, advance the sequence, then acknowledge. A
						// failure before the commit leaves the sequence state alone and sends no
						// response.
						insertEvent();
						commit();
						updateAccountSequenceNumberAndSource(getPacket());
						sendResponse(getResponseCommand());
						msg = buildMessage();
					}

					updateUserInterface(msg);
					
				}
			} else {
				reportChecksumFailure();
			}

		} catch (Exception e) {
			// Exceptions are only logged, and no response is sent to the transmitter.
			logError(e);
		} finally {
			// This always runs, even on paths where initialize acquired nothing.
			releaseResources();
		}
	}

	/**
	 * Report a retransmission in the log and in the user interface.
	 */
	private void reportRetransmission() {
		
		DscFibroReceptionPacket receivedPacket = (DscFibroReceptionPacket) getPacket();
		String hexa = ByteArrayUtils.convertBytesToHexString(receivedPacket.getReceivedData());
	
		LOGGER.info("DSC - Fibro: Retransmission discarted : " + hexa);	
	
		String msg = I18NUtils.getString(I18N_A_M.DSC_RETRANSMISSION, new Object[] { hexa });
		getUserInterface().addMessage(msg);
	}
	
	/**
	 * Builds the reception message string.
	 * This string contains only the event data.
	 * 
	 * @return the string
	 */
	private String buildReceptionMessage() {
		return I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG,
						new Object[] { getEvent().toLegendedString() });
	}	
	
	/**
	 * Builds the message that containing the 
	 * packet reception string and response message.
	 * 
	 * @return the string
	 */
	private String buildMessage() {
		
		String msg = buildReceptionMessage();
		msg += "\n" + buildResponseMessage(getResponseCommand());
		
		return msg;		
	}
}
