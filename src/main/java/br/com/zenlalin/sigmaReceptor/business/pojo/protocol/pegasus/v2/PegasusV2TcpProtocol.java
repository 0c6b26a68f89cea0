/*
 * Runs one TCP connection from a Pegasus V2 module: it reads framed packets, authenticates the
 * module by its identifier, stores alarm events and signal data, and exchanges commands and files
 * with the module. Each read starts at processInput, which either hands the raw bytes to the
 * file-upload receiver or parses a packet and dispatches on its type. A command is sent in several
 * steps: sendCommand stores lastCommand and sends a single 0x80 byte, the module answers with a
 * command confirmation, processCommandPegasus writes the framed command, and the module then ACKs
 * or NACKs it. The fields lastCommand, fileId, filename and the two file-transfer objects carry
 * this state between reads, so the order of these steps matters.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.delegate.PegasusDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandBufferEntry;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SPacketType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SContactIdEvent;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SGsmSignalLevel;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModuleId;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SSimCardOperatorName;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.PegasusV2S2MPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.PegasusV2Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.download.PegasusV2S2MSendFile;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command.upload.PegasusV2S2MReceiveFile;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PegasusV2TcpProtocol extends TcpProtocol {

	/**
	 * Shared by every connection instance.
	 */
	static Logger LOGGER = org.apache.logging.log4j.LogManager.getLogger();

	/**
	 * Module identifier taken from the last ID data area; it is used in messages, failure records
	 * and file names.
	 */
	String id;
	/**
	 * Centrals found for the module's identifier; null until authentication succeeds, and most
	 * handlers skip their work while it is null.
	 */
	List<Central> centrals;
	/**
	 * The leading zero makes this an octal literal, so the value is 6.
	 */
	static byte ACK = 0006;
	static byte NACK = 15;
	public static final int ID = 16;
	public static final int COMMAND_CONFIRMATION = 4;
	/**
	 * Pending command as a hex string, optionally followed by ";" and a file id; it stays set
	 * until an ACK or NACK clears it.
	 */
	private String lastCommand;
	private final PegasusDelegate pegasusDelegate = new PegasusDelegate();
	private final ReceptorFacade receptorFacade = new ReceptorFacade();
	/**
	 * Non-null only while a file is being sent to the module block by block.
	 */
	private PegasusV2S2MSendFile pegasusV2S2MSendFile;
	/**
	 * Non-null only while a file is being received from the module.
	 */
	private PegasusV2S2MReceiveFile pegasusV2S2MReceiveFile;
	/**
	 * Id of the stored file to send; processCommandPegasus takes it from the part of lastCommand
	 * after ";".
	 */
	private Long fileId;
	/**
	 * Name decoded from an upload command, used when the received file is saved.
	 */
	private String filename;
	SigmaSettingsFacade settingsFacade = new SigmaSettingsFacade();

	public PegasusV2TcpProtocol(final TcpReceptor receptor) {
		super(receptor);
	}

	public PegasusV2TcpProtocol() {
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {

		// Marks the centrals as connected on every read, before anything is parsed.
		updateConnectionStatus();
		// While a file upload from the module is in progress, the incoming
		// bytes are file blocks instead of regular packets.
		if (isLastCommandUpload()) {
			handleReceiveFile();
			return;
		}

		final PegasusV2M2SPacket packet = readInput();

		// The packet type decides how the connection state moves forward; an unknown type only
		// shows a message.
		switch (packet.getType()) {
		case ACK:
			// An ACK belongs to a file transfer when one is in progress or when a command carrying
			// a file id is pending, which is how the first ACK after a send-file command starts
			// the transfer.
			if (pegasusV2S2MSendFile != null || (fileId != null && lastCommand != null)) {
				handleSendFile();
			} else {
				handleCommandAck();
			}
			break;
		case NACK:
			handleCommandNack();
			break;
		case DATA_PACKET:
			parseDataAreas(packet);
			// Pegasus events need an authenticated central, which parseDataAreas may just have set
			// from an ID area in the same packet.
			if (getCentral() != null) {
				generatePegasusEvents(packet);
			}
			break;
		case COMMAND_CONFIRMATION:
			handleCommand();
			break;
		case DUPLICATE:
			handleDuplicate(packet);
			break;
		default:
			showUnknownPacketMessage();
			break;
		}

	}

	/**
	 * Resends nothing for a duplicate: if the duplicate's number equals the current block index,
	 * the index moves forward and the next block goes out. The number is little-endian in data
	 * bytes 1 and 2; for example bytes 0x05 and 0x00 become "00" + "05", which parses as 5.
	 */
	private void handleDuplicate(PegasusV2M2SPacket packet) throws IOException {
		if (pegasusV2S2MSendFile != null) {
			String msb = StringUtils.leftPad(Integer.toHexString(packet.getData()[2] & 0xFF), 2, '0');
			String lsb = StringUtils.leftPad(Integer.toHexString(packet.getData()[1] & 0xFF), 2, '0');
			int packetNumber = Integer.parseInt(msb + lsb, 16);
			if (packetNumber == pegasusV2S2MSendFile.getCurrentIndex()) {
				pegasusV2S2MSendFile.setCurrentIndex(pegasusV2S2MSendFile.getCurrentIndex() + 1);
				handleSendFile();
			}

		}
	}

	/**
	 * Handles every data area in order, so an ID area that comes before an event in the same
	 * packet authenticates the module first. Null entries are only logged, and one ACK answers the
	 * whole packet.
	 */
	private void parseDataAreas(PegasusV2M2SPacket packet) {
		for (PegasusV2DataArea dataArea : packet.getDataAreas()) {
			if (dataArea != null) {
				switch (dataArea.getType()) {
				case EVENT:
					handleEvent(dataArea);
					break;
				case MESSAGE:
					showMessage(dataArea);
					break;
				case ID:
					authenticate(((PegasusV2M2SModuleId) dataArea).getId());
					break;
				case GPRS_SIGNAL_LEVEL:
					updateGprsSignalLevel(((PegasusV2M2SGsmSignalLevel) dataArea).getSignalLevel());
					break;

				default:
					break;
				}
			} else {
				LOGGER.debug("Pegasus V2 unknown data area type");
			}
		}
		sendAck();
	}

	/**
	 * Builds the events for this customer from its Pegasus settings, stores each one, and keeps
	 * the stored associations in step: a restoral removes an association, any other event saves or
	 * updates it with the receptor's current date. Any failure is wrapped in
	 * InvalidEventException.
	 */
	private void generatePegasusEvents(PegasusV2M2SPacket packet) throws InvalidEventException {
		try {
			PegasusEventGenerationInfo pegasusEventsInfo = getPegasusEvents();
			List<Pegasus> listPegasusToHandle = packet.getPegasusEventsToBeGenerated(pegasusEventsInfo);
			for (Pegasus pegasus : listPegasusToHandle) {
				Event event = getEventFromPegasus(pegasus);
				insertEvent(event);

				if (event.isRestoral()) {
					pegasusDelegate.deleteAssoc(pegasus, getCentral().getIdCustomer().intValue());
				} else {
					pegasusDelegate.saveOrUpdateAssoc(pegasus, getCentral().getIdCustomer().intValue(), getCurrentDate());
				}

			}
		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}

	/**
	 * Runs on an ACK that is not part of a file transfer; the connection status is refreshed even
	 * when no command is pending.
	 */
	public void handleCommandAck() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			Central central = getCentral();
			central.setStatusConexaoGPRS(1);
			facade.updateConnectionStatus(central, false);
			
			if (lastCommand != null) {
				// Only the hex part before ";" names the command; a file id after it is ignored
				// here.
				String aux = lastCommand.contains(";") ? lastCommand.split(";")[0] : lastCommand;
				final PegasusV2Command command = PegasusV2Command.getFromCommand(Utils.hexToByteArray(aux));
				if (command != null)
					getReceptor().getToUpdateInterface().addMessageResponsePegasusV2(getCentral().toString(), command.toString(), "ACK ");
				// Clearing the pending command and deleting the buffered commands of every central
				// on this module keeps the same command from being sent again.
				lastCommand = null;
				facade.deleteCommand(centrals);
				sendAck();
			}
		} catch (Exception e) {
			LOGGER.error("PEPRO09: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * The first ACK loads the file from the command buffer and deletes the buffered commands; each
	 * later ACK confirms the block just sent. When no blocks remain, all transfer state is cleared
	 * so later ACKs go back to handleCommandAck.
	 */
	private void handleSendFile() throws IOException {
		if (pegasusV2S2MSendFile == null) {
			LOGGER.debug("ACK received, starting sending file");
			pegasusV2S2MSendFile = new PegasusV2S2MSendFile(getFileFromBuffer());
			GPRSFacade facade = FacadePool.getInstance().borrowGPRSFacade();
			try {
				facade.deleteCommand(centrals);
			} finally {
				FacadePool.getInstance().returnFacade(facade);
			}
		} else {
			LOGGER.debug("ACK received, block was ok");
			pegasusV2S2MSendFile.ack();
		}

		if (pegasusV2S2MSendFile.hasMoreBlocks()) {
			LOGGER.debug("Has more blocks, sending byte content...");
			pegasusV2S2MSendFile.sendBlock(getSocket().getOutputStream());
		} else {
			LOGGER.debug("Entire file sent, cleaning up resources.");
			pegasusV2S2MSendFile = null;
			lastCommand = null;
			fileId = null;
			sendAck();
			getReceptor().getToUpdateInterface().addMessage(I18NUtils.getString(I18N_A_M.FILE_SENT_TO_PEGASUS_NX, id));
		}
	}

	/**
	 * Returns null if the file cannot be read; the error is only logged.
	 */
	private byte[] getFileFromBuffer() {
		IDAOCommand dao = null;
		byte[] file = null;
		try (Connection con = DataBaseConnectionPool.getConnection();) {
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			file = dao.getFile(fileId);
		} catch (Exception e) {
			LOGGER.error("PegasusProtocol.sendFileChunk: " + LogUtils.getExceptionMessage(e));
		} finally {
			DAOPool.getInstance().returnDAO(dao);
		}
		return file;
	}

	/**
	 * Reads one upload block straight from the socket, since in upload mode the module sends
	 * blocks instead of framed packets. The first call expects a single ACK byte for the upload
	 * command and throws if another byte arrives. Each block is a 3-byte header, a body whose
	 * length is in header byte 2, and a 2-byte checksum. The block is acknowledged or rejected
	 * according to the receiver's check, and the file is saved once complete.
	 */
	public void handleReceiveFile() throws IOException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (pegasusV2S2MReceiveFile == null) {
				byte[] body = new byte[1];
				readFromSocket(body);
				// Clearing the command here leaves upload mode tied only to
				// pegasusV2S2MReceiveFile from now on.
				lastCommand = null;
				if (body[0] == ACK) {
					pegasusV2S2MReceiveFile = new PegasusV2S2MReceiveFile();
					facade.deleteCommand(centrals);
				} else {
					throw new IllegalStateException(String.format("Expected ACK (%d), received %d", ACK, body[0]));
				}
			}

			byte[] header = new byte[3];
			readFromSocket(header);
			int blockLength = getUploadBlockLength(header) + 2;// hex checksum
																// has 2 bytes.
			byte[] body = getPackageBody(blockLength);
			byte[] data = ArrayUtils.addAll(header, body);

			if (PegasusV2M2SPacketType.ACK.equals(pegasusV2S2MReceiveFile.receiveBlock(data))) {
				sendAck(); // block received, ask for the next one.
			} else {
				sendNack();
			}

			if (pegasusV2S2MReceiveFile.isEntireFileReceived()) {
				sendAck();
				if (filename != null) {

					// The name joins a yyyyMMddHHmmss timestamp, the account, the module id and
					// the requested file name under the PegasusNx folder.
					String finalFilename = String.format("PegasusNx\\%1$tY%1$tm%1$td%1$tH%1$tM%1$tS_Account_%2$s_ModuleID_%3$s_%4$s", Calendar.getInstance().getTime(), getCentral().toString(), id, filename);

					File file = new File(finalFilename);
					File directory = new File(file.getParent());
					// The requested name comes from the command, so the canonical path is checked
					// to keep the saved file inside PegasusNx.
					if (!isInsideDirectory(new File("PegasusNx"), file)) {
						LOGGER.error("Unable to save Pegasus Nx received file outside of its directory: " + filename);
					} else if (directory.exists() || directory.mkdirs()) {
						pegasusV2S2MReceiveFile.createFile(file);
						getReceptor().getToUpdateInterface().addMessage(I18NUtils.getString(I18N_N_Z.RECEIVED_PEGASUS_NX_FILE_SAVED_AS, id, file.getAbsolutePath()));
					} else {
						LOGGER.error("Unable to create directory for Pegasus Nx received files.");
					}
				} else {
					LOGGER.error("unable to save file. The file name was not set by the sent command.");
				}

				// Resetting the receiver ends upload mode, so the next read is parsed as a regular
				// packet.
				pegasusV2S2MReceiveFile = null;
			} else {
				LOGGER.debug("wait for next block");
			}

		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Compares canonical paths and appends a separator to the base, so "PegasusNx2" does not count
	 * as inside "PegasusNx".
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Gives the unsigned value of header byte 2: the byte is printed as two hex digits and parsed
	 * back, so 0x10 gives 16 and 0xFF gives 255.
	 */
	private int getUploadBlockLength(byte[] header) throws NumberFormatException {
		return Integer.valueOf(String.format("%02d", Integer.parseInt(String.format("%02X", header[2]), 16)));
	}

	/**
	 * Deletes the buffered commands before anything else, so a rejected command is not retried,
	 * and aborts any file send in progress.
	 */
	public void handleCommandNack() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.deleteCommand(centrals);
			if (lastCommand != null) {
				String aux = lastCommand.contains(";") ? lastCommand.split(";")[0] : lastCommand;
				final PegasusV2Command command = PegasusV2Command.getFromCommand(Utils.hexToByteArray(aux));
				if (command != null) {
					getReceptor().getToUpdateInterface().addMessageResponsePegasusV2(getCentral().toString(), command.toString(), "NACK ");

				}
				lastCommand = null;
				fileId = null;
				if (pegasusV2S2MSendFile != null) {
					LOGGER.error("NACK received while sending file to module!");
					pegasusV2S2MSendFile = null;
				}
			}
		} catch (Exception e) {
			LOGGER.error("PEPRO09: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	private void showUnknownPacketMessage() {
		getReceptor().getToUpdateInterface().addMessage(I18NUtils.getString(I18N_N_Z.UNRECOGNIZED_PACKET));
	}

	/**
	 * Shows every message area; an operator-name area also updates the operator type of the
	 * centrals.
	 */
	private void showMessage(final PegasusV2DataArea dataArea) {
		getReceptor().getToUpdateInterface().addMessage(id + ": " + dataArea.toString());
		if (dataArea instanceof PegasusV2M2SSimCardOperatorName) {
			String operatorName = ((PegasusV2M2SSimCardOperatorName) dataArea).getOperatorName();
			handleTipoOperadora(centrals, operatorName);
		}
	}

	/**
	 * Looks up the centrals registered for this identifier within the receptor's company. A match
	 * authenticates the connection; no match records an authentication failure. The work is
	 * committed on the same connection before the message is shown, and any error is only logged.
	 */
	private void authenticate(final String id) {
		IDAOCentral dao = null;
		Connection con = null;
		GPRSFacade gprsFacade = null;
		try {

			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			this.id = id;
			LOGGER.debug("Pegasus v2 identifier: " + id);
			final List<Central> centralsIMEI = dao.getCentralsByImei(id, getReceptor().getCompany().getId());
			String msg;
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				centrals = centralsIMEI;
				msg = authenticate(centralsIMEI, con);
			} else {
				msg = insertAuthenticationFailure(gprsFacade);
			}
			con.commit();
			addInterfaceMessage(msg);
		} catch (Exception e) {
			LOGGER.error("PEPRO01: " + LogUtils.getExceptionMessage(e));
		} finally {

			releaseResources(gprsFacade, con, dao);
		}
	}

	/**
	 * Tolerates null arguments for the facade and connection; a failure while closing the
	 * connection is ignored.
	 */
	private void releaseResources(GPRSFacade gprsFacade, Connection con, IDAOCentral dao) {
		if (gprsFacade != null) {
			FacadePool.getInstance().returnFacade(gprsFacade);
		}

		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
			}
		}

		DAOPool.getInstance().returnDAO(dao);
	}

	/**
	 * The first central becomes the main one for this connection. The notified set is cleared
	 * first so every central gets its identification record again on each authentication.
	 */
	private String authenticate(final List<Central> centralsIMEI, final Connection con) throws ProcessEventException, Exception {
		centrals = centralsIMEI;
		setCentral(centrals.get(0));
		clearNotifiedCentrals();
		setPartitionsAsAuthenticated(centralsIMEI, con);
		setIdentified(true);
		final String msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ARG, id);
		LOGGER.info("PegasusProtocol: ID aceito: " + id);
		return msg;
	}

	/**
	 * Sends connected status, with flag true, for each central of the module; it does nothing
	 * before authentication.
	 */
	private void updateConnectionStatus() {
		if (centrals != null) {
			GPRSFacade facade = null;
			try {
				facade = FacadePool.getInstance().borrowGPRSFacade();
				for (final Central c : centrals) {
					c.setStatusConexaoGPRS(1);
					facade.updateConnectionStatus(c, true);
				}
			} catch (Exception e) {
				LOGGER.error(LogUtils.getExceptionMessage(e));
			} finally {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	/**
	 * Each central gets the connection's communication mean, and gets a "TRUE" identification
	 * record only if it has not been notified on this connection yet.
	 */
	private void setPartitionsAsAuthenticated(final List<Central> centralsIMEI, final Connection con) throws ProcessEventException {
		for (final Central c : centralsIMEI) {
			c.setCommunicationMean(getMeioComunicacao());
			if (!isNotified(c.getId())) {
				addNotifiedCentral(c.getId());
				final GPRSReceptedData dataIdent = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
				processIdentification(dataIdent, con);
			}
		}
	}

	/**
	 * Stores a failure for an unknown identifier with no account, then registers it with the
	 * socket listener under the returned id.
	 */
	private String insertAuthenticationFailure(final GPRSFacade gprsFacade) {
		final GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), id, new Integer(1), getReceptor());
		final Long idAutenticationFailure = gprsFacade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
		failure.setId(idAutenticationFailure);
		TcpSocketListener.insertFailure(getSocket(), failure);
		return I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, id);
	}

	private void sendAck() {
		sendByteResponse(ACK);
	}

	private void sendNack() {
		sendByteResponse(NACK);
	}

	/**
	 * Protocol identifier, also stored with buffered commands in generateCommand.
	 */
	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void closeReader() {
		try {
			getSocket().getInputStream().close();
		} catch (IOException e) {
		}

	}

	/**
	 * Reads one framed packet: a 4-byte header whose bytes 2 and 3 give the body length, then that
	 * many body bytes. An IOException passes through unchanged so the caller sees a closed socket;
	 * any other error becomes InvalidEventException.
	 */
	public PegasusV2M2SPacket readInput() throws IOException, InvalidEventException {
		try {
			final byte[] header = new byte[4];
			readFromSocket(header);

			final int length = getPacketLength(header);

			final byte[] data;

			// A zero length means the packet is the header alone.
			if (length == 0) {
				data = header;
			} else {
				final byte[] body = getPackageBody(length);
				data = ArrayUtils.addAll(header, body);
			}

			LOGGER.debug("Recebido Pegasus V2:Socket= " + getSocket() + " " + ArrayUtils.toString(data) + " " + Utils.toHexString(data));
			return new PegasusV2M2SPacket(data);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}

	/**
	 * Upload mode lasts while a receive is in progress, or while the pending command is an upload
	 * command that has not been answered yet.
	 */
	private boolean isLastCommandUpload() {
		if (pegasusV2S2MReceiveFile != null) {
			return true;
		} else if(lastCommand != null){
			String aux = lastCommand.contains(";") ? lastCommand.split(";")[0] : lastCommand;
			final PegasusV2Command command = PegasusV2Command.getFromCommand(Utils.hexToByteArray(aux));
			return isUploadFileCommand(aux);
		}
		return false;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked for; the array is always
	 * filled completely or an IOException is thrown.
	 */
	private int readFromSocket(byte[] header) throws IOException {
		int bytesRead = 0;
		while (bytesRead < header.length) {
			final int read = getSocket().getInputStream().read(header, bytesRead, header.length - bytesRead);

			if (read == -1) {
				throw new IOException("Socket closed ");
			}
			bytesRead += read;
		}
		return bytesRead;
	}

	private byte[] getPackageBody(final int length) throws IOException {
		final byte[] body = new byte[length];
		readFromSocket(body);
		return body;
	}

	/**
	 * Little-endian 16-bit value: header[2]=0x0A and header[3]=0x01 give 0x010A, which is 266.
	 */
	private int getPacketLength(final byte[] header) throws NumberFormatException {

		final int length = (header[3] & 0xFF) << 8 | (header[2] & 0xFF);
		return length;
	}

	/**
	 * Replaces every 'A' with '0' in the account and, when present, the aux, partition and event
	 * code. The event is stored only if a central for its account and this company is in the
	 * authenticated list; otherwise a failure is recorded.
	 */
	private void handleEvent(final PegasusV2DataArea dataArea) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			final Event event = ((PegasusV2M2SContactIdEvent) dataArea).getEvent();
			event.setAccount(event.getAccount().replaceAll("A", "0"));
			if (event.getAux() != null) {
				event.setAux(event.getAux().replaceAll("A", "0"));
			}
			if (event.getPartition() != null) {
				event.setPartition(event.getPartition().replaceAll("A", "0"));
			}
			if (event.getEventCode() != null) {
				event.setEventCode(event.getEventCode().replaceAll("A", "0"));
			}
			final Central central = new Central(event.getAccount(), getReceptor().getCompany().getId());
			setEvent(event);
			if (centrals != null && centrals.contains(central)) {
				insertEvent(event);
				final String msg = I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, getEvent().toLegendedString());
				addInterfaceMessage(msg);
			} else {
				insertAuthenticationFailureForEvent(facade);
			}
		} catch (InvalidEventException e) {
			LOGGER.error("PEPRO02: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Packs account, code, partition and aux into one message, which processEvent splits by fixed
	 * positions.
	 */
	private void insertEvent(final Event event) throws InvalidEventException {
		try {
			GPRSReceptedData d = new GPRSReceptedData(event.getAccount(), getCentral().getIdCompany(), event.getAccount() + event.getEventCode() + event.getPartition() + event.getAux(), 14,
					getReceptor().getPort(), getId());
			d.setReceptorName(getReceptor().getName());
			processEvent(d);
		} catch (SQLException | InvalidEventException e) {
			throw new InvalidEventException(e);
		}
	}

	/**
	 * Before authentication the event is only reported; after it, an account outside the list
	 * creates a failure record that includes the expected central ids.
	 */
	private void insertAuthenticationFailureForEvent(final GPRSFacade facade) {
		String msg = null;
		if (centrals == null) {
			msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, getEvent().toLegendedString());
		} else {
			final GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), id, new Integer(3), getReceptor());
			final Long idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
			failure.setId(idAutenticationFailure);
			msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(), getIdsCentrals());
			TcpSocketListener.insertFailure(getSocket(), failure);
		}
		addInterfaceMessage(msg);
		LOGGER.info(msg);
	}

	@Override
	public void processCommand(final GPRSReceptedData data) throws ProcessEventException {
		try {
			Central c = new Central(data.getIdCentral(), data.getIdCompany());
			((PegasusV2TcpProtocol) getCentralProtocol(c)).sendCommand(data.getMessage());
		} catch (Exception e) {
			LOGGER.error("PEPRO10: " + LogUtils.getExceptionMessage(e));
			throw new ProcessEventException(e);
		}
	}

	/**
	 * Reads the first two hex bytes in reverse order: a command starting "0380" gives "8003".
	 * Strings of 8 characters or fewer never match.
	 */
	private boolean isUploadFileCommand(String command) {
		if (command != null && command.length() > 8) {
			String commandIdentifier = command.substring(2, 4) + command.substring(0, 2);
			return commandIdentifier.equals("8003");
		}
		return false;
	}

	/**
	 * Decodes the hex characters from index 6 onward into the file name.
	 */
	public void setFilename(String command) {
		this.filename = new String(Utils.hexToByteArray(command.substring(6)));
	}

	/**
	 * Joins the central ids with commas, for example "1234" and "5678" give "1234,5678"; it
	 * returns "" when not authenticated.
	 */
	public String getIdsCentrals() {
		String s = "";
		if (centrals != null) {
			for (Central c : centrals) {
				s += c.getId() + ",";
			}
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	@Override
	public void processEvent(final GPRSReceptedData data) throws SQLException, InvalidEventException {
		ReceptedDataFacade facade = null;
		try {
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(data.getMessage().substring(10, 13));
			rd.setPartition(data.getMessage().substring(8, 10));
			rd.setEvent(data.getMessage().substring(4, 8));
			rd.setIdCompany(data.getIdCompany());
			rd.setReceptorName(data.getReceptorName());
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("PEPRO04: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateCommand(final Central central, final GPRSCommand gprsCommand) throws Exception {
		GPRSFacade facade = null;
		try {

			facade = FacadePool.getInstance().borrowGPRSFacade();

			final List<Central> list = facade.getCentralsSameImei(central.getId(), central.getIdCompany());
			Central connectedCentral = null;
			for (final Central c : list) {
				if (TcpSocketListener.isConnected(c)) {
					connectedCentral = c;
				}
			}
			if (connectedCentral == null) {
				connectedCentral = central;
			}
			CommandBufferEntry command = new CommandBufferEntry(gprsCommand, connectedCentral.getId(), ID, connectedCentral.getIdCompany(), connectedCentral.getIdCustomer());
			facade.insertCommand(command);
		} catch (Exception e) {
			LOGGER.error("PEPRO09: " + LogUtils.getExceptionMessage(e));
			throw new Exception(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void processCommandPegasus(final GPRSReceptedData data) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			final List<Central> list = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			PegasusV2TcpProtocol prot = null;
			for (final Central c : list) {
				if (getCentralProtocol(c) != null) {
					prot = (PegasusV2TcpProtocol) getCentralProtocol(c);
					break;
				}
			}
			if (prot != null && prot.lastCommand != null) {
				try {
					final PegasusV2S2MPacket packet = new PegasusV2S2MPacket();
					
					if (prot.lastCommand.contains(";")) {
						prot.fileId = Long.parseLong(prot.lastCommand.split(";")[1]);
						prot.lastCommand = prot.lastCommand.split(";")[0];
					}
					
					final byte[] bytes = packet.getPacket(Utils.hexToByteArray(prot.lastCommand));
					
					LOGGER.debug("Enviando comando : " + data.getMessage() + " bytes: " + ArrayUtils.toString(bytes));
					prot.getSocket().getOutputStream().write(bytes);

				} catch (Exception e) {
					LOGGER.error("PEPRO11: " + LogUtils.getExceptionMessage(e));
				}
			}
		} catch (Exception e) {
			LOGGER.error("PEPRO11: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Only asks the module for permission to send; the command itself goes out once the module's
	 * confirmation packet arrives.
	 */
	private void sendCommand(final String message) {
		lastCommand = message;
		if (isUploadFileCommand(message)) {
			setFilename(message);
		}
		LOGGER.debug("Solicitando envio de comando (0x80)");
		sendByteResponse(new Integer(128).byteValue());
	}

	/**
	 * Called on the module's confirmation; it builds the request from the main central and sends
	 * the pending command.
	 */
	private void handleCommand() {
		GPRSFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			GPRSReceptedData data = new GPRSReceptedData(getCentral().getId(), getCentral().getIdCompany(), null, 15, Config.getDefaultPort(), getId());

			processCommandPegasus(data);

		} catch (Exception e) {
			LOGGER.error("PEPRO12:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}

	}

	/**
	 * Stores the command as received data for the central instead of writing to the socket. Errors
	 * are only logged, and both facades are returned.
	 */
	public void sendCommandToGprsReception(final String idCentral, final String command, final Long idCompany) {
		if (pegasusV2S2MReceiveFile != null) {
			String aux = command.contains(";") ? command.split(";")[0] : command;
			final PegasusV2Command commandType = PegasusV2Command.getFromCommand(Utils.hexToByteArray(aux));
		}
		GPRSFacade facade = null;
		CentralFacade centralFacade = null;
		try {

			final GPRSReceptedData data = new GPRSReceptedData(idCentral, idCompany, command, 8, Config.getDefaultPort(), getId());

			facade = FacadePool.getInstance().borrowGPRSFacade();
			centralFacade = FacadePool.getInstance().borrowCentralFacade();
			final Central central = centralFacade.getCentralByIdAndCompany(idCentral, idCompany);
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			LOGGER.error("PEPRO09: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
			FacadePool.getInstance().returnFacade(centralFacade);
		}
	}

	/**
	 * Uses the customer's own minimum signal when its Pegasus settings are active, otherwise the
	 * global setting. The same flag selects which Pegasus entries are listed.
	 */
	private PegasusEventGenerationInfo getPegasusEvents() throws Exception {

		int sinalMinimo;
		final CentralPegasusInfo cpi = pegasusDelegate.getPegasusInfo(getCentral().getIdCustomer().intValue());
		if (cpi.isPegasusAtivo()) {
			sinalMinimo = cpi.getPegasusSinalMinimo();
		} else {
			sinalMinimo = settingsFacade.get().getPegasusSinalMinimo();
		}

		final Map<Integer, Pegasus> map = pegasusDelegate.list(getCentral().getIdCustomer().intValue(), cpi.isPegasusAtivo());

		return new PegasusEventGenerationInfo(map, sinalMinimo);

	}

	private Date getCurrentDate() throws Exception {
		return receptorFacade.getCurrentDate();
	}

	/**
	 * Builds the event for the main central and its partition, with aux fixed to "001".
	 */
	private Event getEventFromPegasus(final Pegasus pegasus) {
		final Event event = new Event();
		event.setAccount(getCentral().getId());
		event.setEventCode(pegasus.getEventCodeWithQualifier());
		event.setAux("001");
		event.setPartition(getCentral().getPartition());
		return event;
	}

	/**
	 * Applies to every central of the module; it is skipped before authentication or when no level
	 * was sent.
	 */
	private void updateGprsSignalLevel(final Integer signalLevel) {
		if (centrals != null) {
			GPRSFacade facade = null;
			try {
				facade = FacadePool.getInstance().borrowGPRSFacade();
				if (signalLevel != null)
					facade.updateSignLevel(getCentralsIds(centrals), signalLevel.intValue());
			} catch (Exception e) {
				LOGGER.error("updateGprsSignalLevel: " + LogUtils.getExceptionMessage(e));
			} finally {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}
}
