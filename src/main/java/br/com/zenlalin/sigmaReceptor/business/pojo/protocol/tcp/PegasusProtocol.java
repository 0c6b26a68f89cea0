/*
 * Reads length-framed binary packets from an alarm panel's TCP socket and turns them into stored
 * events, connection status and command replies. processInput reads one packet through readInput
 * and dispatches on its first byte to identification, event, command, ACK, NACK, keep-alive or
 * unrecognized-data handlers, then refreshes the last GPRS communication. Identification fills
 * centrals, the accounts sharing the reported IMEI, and later handlers accept events only for
 * those accounts. Commands are queued by generateCommand, announced to the panel by sendCommand,
 * and written when a COMMAND header arrives; a file download then advances one 256-byte chunk per
 * ACK through lastCommand, currentFile, chunksSent and lastChunk.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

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
import br.com.zenlalin.sigmaReceptor.business.pojo.PegasusCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.EventProtocol;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.ThreadContext;

public class PegasusProtocol extends TcpProtocol {
	private String IMEI;
	/**
	 * Accounts bound to this connection by the last accepted IMEI; stays null until identification
	 * succeeds, and handlers use that null to tell an unidentified connection.
	 */
	private List<Central> centrals;
	/**
	 * Id returned by the previous authentication-failure update; it is set on each new failure and
	 * replaced by the result, so repeated failures on this connection pass the earlier id back in.
	 */
	public Long idAutenticationFailure = null;
	public static final int ID = 4;
	
	private static final byte IDENTIFICATION_2007 = 0x11;
	private static final byte IDENTIFICATION = 0x01;
	private static final byte EVENT_2007 = 0x12;
	private static final byte EVENT = 0x02;
	private static final byte COMMAND = 0x04;
	private static final byte ACK = 0x06;
	private static final byte NACK = 0x15;

	/**
	 * Command waiting for or being answered by the panel; while its type is 8 or 9, isDownloading
	 * reports true and ACKs advance the file transfer.
	 */
	private PegasusCommand lastCommand;
	Byte nivelSinal;
	/**
	 * Raw communication-medium byte from the identification packet; getMeioComunicacao maps it to
	 * a label and handleCommunicationViaGPRS tests it for 0x01 or 0x04.
	 */
	private int meioComunicacao;

	/**
	 * File bytes being downloaded, loaded lazily from the command buffer by sendFileChunk; cleared
	 * with chunksSent and lastChunk when the transfer ends or is refused.
	 */
	private byte[] currentFile;
	private int chunksSent = 0;
	private boolean lastChunk = false;
	final PegasusDelegate pegasusDelegate = new PegasusDelegate();

	private ReceptorFacade receptorFacade = new ReceptorFacade();

	public PegasusProtocol(TcpReceptor receptor) {
		super(receptor);
	}
	
	public PegasusProtocol() {
		super();
	}

	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void processInput() throws InvalidEventException, IOException {
		byte[] data = readInput();
		if (data != null) {
			String hexData = PegasusProtocol.convertByteArrayToHexString(data);
			logger.debug(hexData);
			// data[0] is the header byte whose value readInput also used to size the packet, so
			// each branch can rely on the length chosen there.
			switch (data[0]) {
			case PegasusProtocol.IDENTIFICATION_2007:
				handleIMEI(data);
				break;
			case PegasusProtocol.IDENTIFICATION:
				handleIMEI(data);
				break;
			case PegasusProtocol.EVENT_2007:
				handleEvent(data);
				break;
			case PegasusProtocol.EVENT:
				handleEvent(data);
				break;
			case PegasusProtocol.COMMAND:
				handleCommand();
				break;
			case PegasusProtocol.ACK:
				handleCommandAck();
				break;
			case PegasusProtocol.NACK:
				handleCommandNack();
				break;
			default:
				// Headers not listed above count as keep-alive when their lowest three bits read
				// 1, 0, 1 from the least significant end; for example 0x0D is "1101", reversed
				// "1011", which starts with "101".
				String s = Integer.toBinaryString(data[0]);
				if (s.length() >= 3
						&& new StringBuffer(s).reverse().substring(0, 3)
								.equals("101")) {
					logger.debug("KEEP ALIVE");
					handleKeepAlive(data);
				}else {
					logger.debug("NAO RECONHECIDO");
					handleTrash(data);
				}
			}
			// A cada pacote recebido, atualiza a última comunicação via GPRS
			// das centrais.
			handleCommunicationViaGPRS(data);
		}
	}

	public void handleCommandAck() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.updateConnectionStatus(getCentral(), false);
			if (lastCommand != null) {
				getReceptor().getToUpdateInterface().addMessageResponsePegasus(getCentral().getId(),
						String.valueOf((lastCommand.getCommandType() + 1)),
						"ACK");
				// The ACK either ends the exchange (no download, or the final chunk was just sent)
				// or asks for the next chunk; lastCommand is cleared here only when a file was
				// being sent.
				if (!isDownloading() || (isDownloading() && lastChunk)) {
					if (currentFile != null ) {
						lastChunk = false;
						currentFile = null;
						chunksSent = 0;
						lastCommand = null;
					}
					sendByteResponse(ACK);
					// Removes the buffered commands of every central on this connection once the
					// panel has acknowledged.
					facade.deleteCommand(centrals);
				} else if (isDownloading()) {
					// Records the attempt time on the buffered command before the next chunk goes
					// out, when the command came from the buffer.
					if (lastCommand.getBufferCommandId() != null)
						facade.updateLastTryDate(lastCommand
								.getBufferCommandId());
					sendFileChunk();
				}
			} else {
				sendByteResponse(ACK);
			}
		} catch (Exception e) {
			logger.error("PEPRO09: " + e.getMessage());
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Reports the refusal to the interface, drops any partial download and the buffered commands
	 * for these centrals, and forgets lastCommand, so a later ACK is answered with a plain ACK.
	 */
	public void handleCommandNack() {

		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			notifyCommandExecutionFailure(this.lastCommand);
			lastChunk = false;
			currentFile = null;
			chunksSent = 0;
			facade.deleteCommand(centrals);
			lastCommand = null;

		} catch (Exception e) {
			logger.error("PEPRO09: " + e.getMessage());
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateCommand(Central central, GPRSCommand gprsCommand)
			throws Exception {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> list = facade.getCentralsSameImei(central.getId(),
					central.getIdCompany());
			Central connectedCentral = null;
			// Several accounts may share one IMEI; the last of them with an open socket receives
			// the command, falling back to the requested central when none is connected.
			for (Central c : list) {
				if (TcpSocketListener.isConnected(c))
					connectedCentral = c;
			}
			if (connectedCentral == null)
				connectedCentral = central;
			// Commands that carry file bytes get the file metadata appended so the panel can check
			// the download.
			if (gprsCommand.getBytes() != null)
				this.addFileInfoToCommand(gprsCommand);
			CommandBufferEntry command = new CommandBufferEntry(gprsCommand,
					connectedCentral.getId(), PegasusProtocol.ID,
					connectedCentral.getIdCompany(),
					connectedCentral.getIdCustomer());
			facade.insertCommand(command);
		} catch (Exception e) {
			logger.error("PEPRO09: " + LogUtils.getExceptionMessage(e));
			throw new Exception(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}

	}

	private void addFileInfoToCommand(GPRSCommand gprsCommand) {
		// Appends ";name;length;crc", for example command "X", file "m.bin" of length 600 and CRC
		// 1234 give "X;m.bin;600;1234".
		String fileInfo = ";" + gprsCommand.getModuleFileName() + ";";
		fileInfo += gprsCommand.getFile().length() + ";";
		int crc16 = Utils.calculateCRC16(gprsCommand.getBytes());
		fileInfo += crc16;
		gprsCommand.setCommand(gprsCommand.getCommand() + fileInfo);
	}

	/**
	 * Stores a command as GPRS received data for the central looked up by id and company, tagged
	 * with this protocol's ID and the default port.
	 */
	public void sendCommandToGprsReception(String idCentral,
			String command, Long idCompany) {
		GPRSFacade facade = null;
		CentralFacade centralFacade = null;
		try {
			GPRSReceptedData data = new GPRSReceptedData(idCentral,
					idCompany, command, 8,
					Config.getDefaultPort(), PegasusProtocol.ID);
			facade = FacadePool.getInstance().borrowGPRSFacade();
			centralFacade = FacadePool.getInstance().borrowCentralFacade();
			facade.insertGPRSReceptedData(data, centralFacade.getCentralByIdAndCompany(idCentral, idCompany));

		} catch (Exception e) {
			logger.error("PEPRO09: " + LogUtils.getExceptionMessage(e));

		} finally {
			FacadePool.getInstance().returnFacade(facade);
			FacadePool.getInstance().returnFacade(centralFacade);
		}
	}

	@Override
	public void processCommand(GPRSReceptedData data)
			throws ProcessEventException {
		try {
			// Becomes null when the message has no ';' after its first character; the command is
			// then delivered to the protocol instance of the central the data names, not
			// necessarily this one.
			PegasusCommand pc = this.stringToPegasusCommand(data.getMessage());
			Central c = new Central(data.getIdCentral(), data.getIdCompany());
			((PegasusProtocol) this.getCentralProtocol(c))
					.sendCommand(pc);
		} catch (Exception e) {
			logger.error("PEPRO10: " + LogUtils.getExceptionMessage(e));
			throw new ProcessEventException(e);
		}

	}

	/**
	 * Loads the bytes of the buffered file command into currentFile; on failure it only logs,
	 * leaving currentFile null for the caller.
	 */
	private void getFileFromBuffer() {
		Connection con = null;
		IDAOCommand dao = null;
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCommand(con);
			currentFile = dao.getFile(this.lastCommand.getBufferCommandId());
			if (currentFile == null)
				throw new Exception("cannot get file from database");
		} catch (Exception e) {
			logger.error("PegasusProtocol.sendFileChunk: " + LogUtils.getExceptionMessage(e));
		} finally {
			DAOPool.getInstance().returnDAO(dao);
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {

			}
		}
	}

	private PegasusCommand stringToPegasusCommand(String message) {
		PegasusCommand pc = null;
		if (message != null)
			if (message.indexOf(";") > 0)
				pc = new PegasusCommand(message);
		return pc;
	}

	/**
	 * Sending is two-step: the command is only stored here and the byte 0x80 (128) is written; its
	 * bytes go out later in processCommandPegasus, when a COMMAND header arrives.
	 */
	public void sendCommand(PegasusCommand pc) {
		this.lastCommand = pc;
		logger.debug("Solicitando envio de comando (0x80)");
		sendByteResponse(new Integer(128).byteValue());
	}

	@Override
	public void processCommandPegasus(GPRSReceptedData data) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<Central> list = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
			PegasusProtocol prot = null;

			// The socket may belong to another account sharing the IMEI, so the first central with
			// a live protocol instance is used and that instance's lastCommand is written to its
			// socket.
			for (Central c : list) {
				if (getCentralProtocol(c) != null) {
					prot = (PegasusProtocol) getCentralProtocol(c);
					break;
				}
			}
			if (prot != null && prot.lastCommand != null) {

				try {
					logger.debug("Enviando comando : " + prot.lastCommand.getCommandString() + " bytes: " 
													+ showBytes(prot.lastCommand.getCommandBytes()));
					prot.getSocket().getOutputStream()
							.write(prot.lastCommand.getCommandBytes());
				} catch (Exception e) {
					logger.error("PEPRO11: " + LogUtils.getExceptionMessage(e));
				}
			}
		} catch (Exception e) {
			logger.error("PEPRO11: " + LogUtils.getExceptionMessage(e));
		} 
		finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Each call writes the next 256-byte slice and flags the last one; a 600-byte file goes out as
	 * bytes 0–255, 256–511, then 512–599 with lastChunk set, and a 512-byte file ends on the
	 * second chunk because end >= length.
	 */
	public void sendFileChunk() throws Exception {
		if (currentFile == null)
			getFileFromBuffer();
		// chunksSent is the only cursor, so it must be reset whenever currentFile is cleared or a
		// new transfer would start mid-file.
		int start = chunksSent * 256;
		int end = start + 256;
		if (end >= currentFile.length){
			end = currentFile.length;
			lastChunk = true;
		}
		byte[] data = new byte[end - start];
		System.arraycopy(currentFile, start, data, 0, data.length);
		this.getSocket().getOutputStream().write(data);
		chunksSent++;
	}

	public boolean isDownloading() {
		return lastCommand != null
				&& (lastCommand.getCommandType() == 8 || lastCommand
						.getCommandType() == 9);
	}

	private String showBytes(byte[] bytes) {
		String s ="";
		for (byte b : bytes)
			s+=b+" ";
		return s;
		
	}

	/**
	 * For an identified connection, marks each central not yet notified as connected, answering
	 * ACK and logging for each; then stores the signal level from byte 2 and evaluates the status
	 * bits. An unidentified connection only gets an ACK.
	 */
	public void handleKeepAlive(byte[] data) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			if (this.isIdentified()){
				// Clearing first means every keep-alive notifies each central again; the notified
				// set only prevents duplicates within one pass.
				clearNotifiedCentrals();
				for (Central c : this.centrals) {
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());
						c.setStatusConexaoGPRS(1);
						c.setLastGPRSReception(null);
						facade.updateConnectionStatus(c, true);
						sendByteResponse((byte) ACK);
						addInterfaceMessage(I18NUtils.getString(
								I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, getCentral()));
						addInterfaceMessage(I18NUtils.getString(
								I18N_A_M.ACK_SENT_ACCOUNT_ARG, getCentral()));
					}
				}
				// Errors while storing the signal level are ignored so that status-bit processing
				// below still runs.
				nivelSinal = data[2];
				try {
					if (nivelSinal != null)
						facade.updateSignLevel(
								getCentralsIds(centrals),
								nivelSinal.intValue());
				} catch (Exception e) {

				}
				this.handleKeepAliveEvents(data);
			}
			else 
				sendByteResponse((byte) ACK);
		} catch (Exception e) {
			logger.error("PEPRO08: " + LogUtils.getExceptionMessage(e));

		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Builds the IMEI from bytes 1 to 10 as decimal values, padding values below 10 with a leading
	 * zero; bytes 3 and 52 give "0352". Any failure is rethrown as IOException to the caller of
	 * processInput.
	 */
	private void handleIMEI(byte[] data) throws IOException {
		IDAOCentral dao = null;
		Connection con = null;
		GPRSFacade gprsFacade = null;
		try {
			IMEI = "";
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);

			for (int i = 1; i < 11; i++) {
				if (data[i] < 10)
					IMEI += "0";
				IMEI += data[i];
			}
			// Byte 12 of the 17-byte identification packet carries the communication medium
			// decoded by getMeioComunicacao.
			meioComunicacao = data[12];
			getSocketReceptor().setName(buildThreadName(IMEI));
			ThreadContext.put("panel_identifier", buildThreadName(IMEI));
			// An empty or null result refuses the IMEI and records an authentication failure;
			// either way the panel is answered with ACK after the commit.
			List<Central> centralsIMEI = dao.getCentralsByImei(IMEI, getReceptor().getCompany()
					.getId());
			String msg = I18NUtils.getString(
					I18N_A_M.IMEI_ACCEPTED_ARG, IMEI);
			if (centralsIMEI != null && centralsIMEI.size() > 0) {
				centrals = centralsIMEI;
				// The first account becomes the current central used by ACK, command and
				// keep-alive handling.
				setCentral(centrals.get(0));
				this.clearNotifiedCentrals();
				for (Central c : centralsIMEI) {
					c.setCommunicationMean(getMeioComunicacao());
					if (!isNotified(c.getId())) {
						addNotifiedCentral(c.getId());
						// Each matched account gets an identification record with message "TRUE",
						// processed on the same connection so the commit below covers all of them.
						GPRSReceptedData dataIdent = new GPRSReceptedData(c.getId(),c.getIdCompany(),"TRUE",0,getReceptor().getPort(),getId());
						this.processIdentification(dataIdent, con);
					}
				}
				this.setIdentified(true);
				msg = I18NUtils.getString(
						I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ARG,
						IMEI);
				logger.info("PegasusProtocol: IMEI aceito: " + IMEI);
			} else {
				GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
						null, getReceptor().getCompany().getId(), IMEI,
						1, getReceptor());
				failure.setId(idAutenticationFailure);
				idAutenticationFailure = gprsFacade
						.updateGPRSAutenticationFailures(failure,
								getReceptor().getToUpdateInterface());
				msg = I18NUtils.getString(
						I18N_A_M.IMEI_REFUSED_ARG,
						IMEI);
				TcpSocketListener.insertFailure(getSocket(), failure);
			}
			con.commit();
			sendByteResponse((byte) ACK);
			addInterfaceMessage(msg);
		} catch (Exception e) {
			logger.error("PEPRO01: " + LogUtils.getExceptionMessage(e));
			throw new IOException(e);
		} 
		finally {
			if (gprsFacade != null)
				FacadePool.getInstance().returnFacade(gprsFacade);
			if (con != null)
				try {
					con.close();
				} catch (SQLException e) {
				}
			DAOPool.getInstance().returnDAO(dao);
		}

	}

	/**
	 * Joins the central ids with commas and drops the trailing comma, so ids 10 and 11 give
	 * "10,11"; without centrals the result is "".
	 */
	public String getIdsCentrals() {
		String s = "";
		if (this.centrals != null) {
			for (Central c : this.centrals)
				s += c.getId() + ",";
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	/**
	 * Copies the customer id from the known central equal to the given one; the given central is
	 * left unchanged when none matches.
	 */
	public void findIdCustomer(Central central) {
		for (Central c : centrals) {
			if (central.equals(c))
				central.setIdCustomer(c.getIdCustomer());
		}
	}

	/**
	 * Takes hex characters 12 to 26 (bytes 6 to 13), turns every 'A' into '0', and marks character
	 * 6 as 'E' for '1' or 'R' for '3'. For "123418113001005" this yields account "1234", event
	 * "E130", partition "01", aux "005".
	 */
	private void handleEvent(byte[] data) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			String event = "";
			event = PegasusProtocol.convertByteArrayToHexString(data).substring(12, 27);
			event = event.replaceAll("A", "0");
			logger.debug("Evento convertido: " + event);
			switch (event.charAt(6)) {
			case '1':
				event = substituiCharPosicao(event, 6, 'E');
				break;
			case '3':
				event = substituiCharPosicao(event, 6, 'R');
				break;
			default:
				break;
			}
			setEvent(this.getEventFromInput(event));
			String msg = "";
			Central central = new Central(getEvent().getAccount(), getReceptor()
					.getCompany().getId());

			// Events are accepted only for accounts bound at identification; others are refused
			// but still answered with ACK.
			if (centrals != null && centrals.contains(central)) {
				GPRSReceptedData d = new GPRSReceptedData(getEvent()
						.getAccount(), getCentral().getIdCompany(), event,
						14, getReceptor().getPort(),
						getId());
				d.setReceptorName(getReceptor().getName());
				this.processEvent(d);
				msg = I18NUtils.getString(
						I18N_A_M.EVENT_RECEIVED_ARG, getEvent()
								.toLegendedString());
				sendByteResponse((byte) ACK);
				addInterfaceMessage(msg);	
				
				String byte2 = Utils.byteToBinary(data[2]);
				// Character 7 of the binary form of byte 2 additionally triggers the violation
				// event for the Pegasus entry with key 17, once until it is restored.
				if (byte2.charAt(7) == '1') {
					Date date = getCurrentDate();
					Pegasus pegasus = new PegasusDelegate().get(
							17, getCentral()
									.getIdCustomer().intValue());
					if (this.toGenerateViolation(pegasus))
						this.generateEvent(pegasus,
								getCentral(), date, true);
				}

			} else {
				// Without identification only a message is produced; with identification a
				// different account is recorded as an authentication failure of type 3.
				if (centrals == null) {
					msg = I18NUtils.getString(
							I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG,
							getEvent().toLegendedString());
				} else {
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
							getEvent().getAccount(), getReceptor().getCompany()
									.getId(), IMEI,
							3, getReceptor());
					failure.setId(idAutenticationFailure);
					idAutenticationFailure = facade
							.updateGPRSAutenticationFailures(failure,
									getReceptor().getToUpdateInterface());
					msg = I18NUtils.getString(
							I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(), this.getIdsCentrals());
					TcpSocketListener.insertFailure(getSocket(), failure);
				}
				sendByteResponse((byte) ACK);
				addInterfaceMessage(msg);
				logger.info(msg);
			}

		} catch (Exception e) {
			logger.error("PEPRO02: " + LogUtils.getExceptionMessage(e));

		} 
		finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Reached when the panel sends a COMMAND header; builds a request for the current central and
	 * lets processCommandPegasus write the pending command bytes.
	 */
	private void handleCommand() {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			GPRSReceptedData data = new GPRSReceptedData(getCentral()
					.getId(), getCentral().getIdCompany(), null,
					15, Config.getDefaultPort(),
					PegasusProtocol.ID);

			this.processCommandPegasus(data);
		} catch (Exception e) {
			logger.error("PEPRO12:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null)
				FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Stores the whole packet in hex as unrecognized data and still answers ACK.
	 */
	public void handleTrash(byte[] data){
		ReceptedDataFacade facade = null;
		try{
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			String input =  PegasusProtocol.convertByteArrayToHexString(data);
			ReceptedData rd = new ReceptedData();
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setPort(getReceptor().getPort());
			rd.setNotRecognized(input);
			facade.insertRefusedData(rd);
			sendByteResponse((byte) ACK);
		} catch (Exception e) {
			logger.error("PRPRO06: "  + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		
	}
	
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException,	InvalidEventException {
		ReceptedDataFacade facade = null;
		try {
			this.processKeepAlive(data);
			
			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			// Uses the fixed layout of the event string built by handleEvent: event code at 6–9,
			// partition at 10–11, aux at 12–14.
			rd.setAux(data.getMessage().substring(12, 15));
			rd.setPartition(data.getMessage().substring(10, 12));
			rd.setEvent(data.getMessage().substring(6, 10));
			rd.setIdCompany(data.getIdCompany());
			rd.setReceptorName(data.getReceptorName());
			rd.setProtocol(EventProtocol.CONTACT_ID.getProtocolId());
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			throw e;

		} catch (Exception e) {
			logger.error("PEPRO04: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Reads one header byte, sizes the packet with getNumBytesPackage and reads the rest in full;
	 * end of stream raises IOException. Unknown headers get a 10-byte buffer filled by a single
	 * read, which may fill only part of it.
	 */
	public byte[] readInput() throws IOException, InvalidEventException {
		byte data[] = null;
		int cint = 0;
		try {
			int n = -1;
			cint = getSocket().getInputStream().read();
			if (cint < 0) {
				throw new IOException(
						I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			} else {

				n = getNumBytesPackage(cint);
				if (n > 0) {
					data = new byte[n];
					data[0] = (byte) (cint);
					// readFully blocks until all n - 1 remaining bytes arrive, so handlers can
					// index up to n - 1 safely.
					new DataInputStream(getSocket().getInputStream()).readFully(data, 1, n - 1);
					
				} else {
					data = new byte[10];
					data[0] = (byte) (cint);
					getSocket().getInputStream().read(data, 1, 10 - 1);;
				}
				StringBuilder out = new StringBuilder();
				for (int i=0; i<data.length; i++)
					out.append(data[i]).append(" ");
			}
			return data;
		} catch (IOException e) {
			throw e;

		} catch (Exception e) {
			throw new InvalidEventException(e);
		}
	}

	/**
	 * ACK, NACK and COMMAND packets are one byte; identification, event and keep-alive packets are
	 * 17; any other header returns -1.
	 */
	private int getNumBytesPackage(int header) {
		int value = -1;
		switch (header) {
		case PegasusProtocol.ACK:
			value = 1;
			break;
		case PegasusProtocol.NACK:
			value = 1;
			break;
		case PegasusProtocol.COMMAND:
			value = 1;
			break;
		case PegasusProtocol.IDENTIFICATION:
			value = 17;
			break;
		case PegasusProtocol.IDENTIFICATION_2007:
			value = 17;
			break;
		case PegasusProtocol.EVENT_2007:
			value = 17;
			break;
		case PegasusProtocol.EVENT:
			value = 17;
			break;
		default:
			String s = Integer.toBinaryString(header);
			if (s.length() >= 3
					&& new StringBuffer(s).reverse().substring(0, 3).equals(
							"101"))
				value = 17;
		}

		return value;
	}

	/**
	 * Turns each byte into two uppercase hex digits, so {0x1F, 0xFF} gives "1FFF"; null or empty
	 * input returns null.
	 */
	public static String convertByteArrayToHexString(byte[] in) {
		String rslt = null;
		byte ch = 0x00;
		int i = 0;
		if (in == null || in.length <= 0)
			return null;
		String[] pseudo = {"0", "1", "2", "3", "4", "5", "6", "7", 
		"8", "9", "A", "B", "C", "D", "E", "F"};
		StringBuffer out = new StringBuffer(in.length * 2);
		while (i < in.length) {
			// First take the most significant 4 bits
			ch = (byte) (in[i] & 0xF0);
			// For a negative byte the shift works on the sign-extended int: 0xFF masks to (byte)
			// 0xF0 = -16, -16 >>> 4 cast back to byte is -1, and the & 0x0F below reduces it to
			// 15, a valid index.
			ch = (byte) (ch >>> 4);
			// Now convert the most significant 4 bits
			ch = (byte) (ch & 0x0F);
			out.append(pseudo[ch]);
			// Now the least significant 4 bits
			ch = (byte) (in[i] & 0x0F);
			out.append(pseudo[ch]);

			i++;
		}
		rslt = new String(out);
		
		return rslt;
	}

	@Override
	public void closeReader() {
		try {
			getSocket().getInputStream().close();
		} catch (IOException e) {
		}
	}

	/**
	 * Reads account from characters 0–3, event code from 6–9 and aux from 12–14 of the string
	 * built by handleEvent.
	 */
	public Event getEventFromInput(String input) {
		Event event = new Event();
		event.setAccount(input.substring(0, 4));
		event.setEventCode(input.substring(6, 10));
		event.setAux(input.substring(12, 15));
		return event;
	}


	/**
	 * The interface receives the command type plus one, or "?" when no command is pending.
	 */
	public void notifyCommandExecutionFailure(PegasusCommand pegasusCommand) {
		try {
			String idCommand = "?";
			if (pegasusCommand != null) {
					idCommand = String.valueOf((pegasusCommand.getCommandType() + 1));
			}
			getReceptor().getToUpdateInterface().addMessageResponsePegasus(
					getCentral().getId(),
					idCommand,
					"NACK");
		} catch (Exception e) {
			logger.error("PEPRO07: " + LogUtils.getExceptionMessage(e));
		}
	}

	@Override
	public String getMeioComunicacao() {
		switch (meioComunicacao) {
		case 0x01:
			return "GPRS";
		case 0x02:
			return "CSD";
		case 0x03:
			return "ETHERNET";
		case 0x04:
			return "CDMA";
		default:
			return "?";
		}
	}

	@Override
	public Byte getNivelSinal() {
		return nivelSinal;
	}

	/**
	 * Status comes from the first central's customer only; each test maps one bit or value of
	 * bytes 0 to 3 to a Pegasus entry by key, and some bits signal a violation when they are '0'.
	 * The minimum signal is the customer's own when its Pegasus settings are active, otherwise the
	 * global setting.
	 */
	private void handleKeepAliveEvents(byte[] data) {

		String byte0 = Utils.byteToBinary(data[0]);
		String byte1 = Utils.byteToBinary(data[1]);
		int byte2 = Integer.valueOf(data[2] & 0xFF); 
		int byte3 = Integer.valueOf(data[3] & 0xFF); 
		
		try {
			Central central = centrals.get(0);
			CentralPegasusInfo cpi = new PegasusDelegate().getPegasusInfo(central.getIdCustomer().intValue());
			Map<Integer, Pegasus> map = new PegasusDelegate().list(central.getIdCustomer().intValue(), cpi.isPegasusAtivo());
			Integer sinalMinimo;
			if (cpi.isPegasusAtivo())
				sinalMinimo = cpi.getPegasusSinalMinimo();
			else 
				sinalMinimo = new SigmaSettingsFacade().get().getPegasusSinalMinimo();
			
			this.handleEvent(byte0.charAt(0) == '0', map.get(3), central);
			this.handleEvent(byte0.charAt(2) == '1', map.get(6), central);
			this.handleEvent(byte0.charAt(4) == '1',map.get(7), central);
			this.handleEvent(byte1.charAt(1) == '1',map.get(16), central);
			this.handleEvent(byte1.charAt(2) == '1',map.get(15), central);
			this.handleEvent(byte1.charAt(3) == '1',map.get(14), central);
			this.handleEvent(byte1.charAt(4) == '1',map.get(13), central);
			this.handleEvent(byte1.charAt(5) == '1',map.get(4), central);
			this.handleEvent(byte1.charAt(6) == '0',map.get(12), central);
			this.handleEvent(byte1.charAt(7) == '1',map.get(10), central);
			this.handleEvent((byte2) < sinalMinimo,map.get(9), central);
			// Byte 3 scaled by 0.075 is compared with 9.0, so 119 (8.925) is a violation and 120
			// (9.0) is a restoration.
			this.handleEvent(byte3 * 0.075 < 9.0,map.get(11), central);
			
		} catch (Exception e) {
			logger.error("PEPRO13: " + LogUtils.getExceptionMessage(e));
		}

	}

	/**
	 * Writes an automatically generated received-data record whose event code is 'E' for violation
	 * or 'R' for restoration followed by the entry's event, with aux "001" and the central's
	 * partition.
	 */
	private void generateEvent(Pegasus pegasus, Central central, Date date, boolean isViolation)
			throws SQLException, InvalidEventException {
		ReceptedDataFacade facade = null;
		try {
			ReceptedData rd = new ReceptedData();
			rd.setData(date);
			rd.setIdCentral(central.getId());
			rd.setPort(getReceptor().getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux("001");
			rd.setPartition(central.getPartition());
			rd.setEvent((isViolation?"E":"R")+pegasus.getEvento());
			rd.setIdCompany(central.getIdCompany());
			rd.setReceptorName(I18NUtils
					.getString(I18N_A_M.AUTOMATIC_GENERATION));
			rd.setProtocol(EventProtocol.CONTACT_ID.getProtocolId());
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			logger.error("PEPRO14: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Makes violation and restoration edge-triggered: a violation fires only while the entry has
	 * no last-generation date and then stores one, and a restoration fires only while that date
	 * exists and then deletes it. A bit that stays set across keep-alives therefore creates one
	 * event.
	 */
	private void handleEvent(boolean violation, Pegasus pegasus, Central central)
			throws Exception {
		Date date = getCurrentDate();      
		if (violation) {           
			if (this.toGenerateViolation(pegasus)) {
				//Gera o evento de violação
				generateEvent(pegasus,central, date, true);
				//Atualiza o registro
				new PegasusDelegate().saveOrUpdateAssoc(pegasus, central.getIdCustomer().intValue(), date); 
			}
		}
		else {
			if (this.toGenerateRestoration(pegasus)) {
				//Gera o evento de restauração
				generateEvent(pegasus, central, date, false);
				//Exclui o registro
				new PegasusDelegate().deleteAssoc(pegasus, central.getIdCustomer().intValue());
			}
		}
	}

	/**
	 * An inactive entry never generates, whatever its stored state.
	 */
	private boolean toGenerateViolation(Pegasus pegasus){
		return pegasus.isAtivo() && 
			   pegasus.getDataUltimaGeracao() == null;
	}
	
	private boolean toGenerateRestoration(Pegasus pegasus){
		return pegasus.isAtivo() && 
			   pegasus.getDataUltimaGeracao() != null;
	}
	
	
	/**
	 * Restores the Pegasus entry with key 2 for every central when the medium byte is 0x01 or 0x04
	 * and a violation is stored for the first central's customer. The last GPRS communication is
	 * updated for identification headers or those media.
	 */
	private void handleCommunicationViaGPRS(byte[] data) {
		if (this.centrals != null) {
			IDAOCentral dao = null;
			Connection con = null;
			try {
				Pegasus gprsOffline = new PegasusDelegate().get(2, 
																centrals.get(0).getIdCustomer().intValue());
				if (toGenerateRestoration(gprsOffline) 
				 && (this.meioComunicacao == 0x01 || this.meioComunicacao == 0x04)) {
					Date date = getCurrentDate();
					for (Central c : centrals) {
						generateEvent(gprsOffline, c, date, false);
						pegasusDelegate.deleteAssoc(gprsOffline, c.getIdCustomer().intValue());
					}
				}

				con = DataBaseConnectionPool.getConnection();
				dao = DAOPool.getInstance().borrowDAOCentral(con);
				// Se for pacote de identificação ou comunicação GPRS/CDMA.
				if (data[0] == 0x01
						|| data[0] == 0x11
						|| this.meioComunicacao == 0x01
						|| this.meioComunicacao == 0x04)
					dao.updateLastCommunicationViaGPRS(this
							.getCentralsIds(centrals));
		
				con.commit();
				
			} catch (Exception e) {
				logger.error("PEPRO15: " + LogUtils.getExceptionMessage(e));
			} finally {
				if (con != null)
					try {
						con.close();
					} catch (SQLException e) {
					}
				DAOPool.getInstance().returnDAO(dao);
			}
		}
	}

	/**
	 * Prefers the date supplied by ReceptorFacade and falls back to the local clock when that call
	 * fails, so event dates do not depend on the lookup succeeding.
	 */
	private Date getCurrentDate() {      
		Date date;
		try {
			date = receptorFacade.getCurrentDate();
		} catch (Exception e) {
			logger.error("erro ao recuperar data/hora de inicialização. utilizando data da maquina atual: " + LogUtils.getExceptionMessage(e));
			date = new Date();
		}
		return date;
	}
}
