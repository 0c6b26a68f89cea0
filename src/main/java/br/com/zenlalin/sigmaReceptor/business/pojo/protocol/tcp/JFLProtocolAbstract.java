/*
 * Handles the TCP link with JFL alarm panels: it reads length-prefixed binary frames, dispatches
 * them on their type byte, and writes back checksummed replies. A connection frame authenticates
 * the panel by IMEI and/or MAC against the database and loads the matching centrals. Later event
 * frames are stored only for those accounts, and keep-alives refresh their connection status. The
 * centrals list, the identified flag and the sequence number taken from each frame are shared
 * state that later handlers rely on. Frame bytes the class does not recognise are passed on to an
 * attached programmer socket, and subclasses supply the keep-alive and status handling.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerJFLSocket;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLOperatorType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.ArrayUtils;

public abstract class JFLProtocolAbstract extends TcpProtocol implements ProtocolWithProgrammerInterface {

	private ProgrammerJFLSocket jflSocket;

	/**
	 * Frame type codes, read from the second byte of each frame payload in processInput;
	 * CONNECTION, EVENT and KEEP_ALIVE are also written as the type byte of the replies.
	 */
	protected static final byte CONNECTION = 0x2A;
	protected static final byte EVENT = 0x24;
	protected static final byte KEEP_ALIVE = 0x40;
	protected static final byte KEEP_ALIVE_PROGRAMMER = 0x4c;
	protected static final byte STATUS_COMMAND_BYTE = (byte) 0x93;
	protected static final byte PGM_ACTIVATE_COMMAND_BYTE = (byte) 0x50;
	protected static final byte PGM_DEACTIVATE_COMMAND_BYTE = (byte) 0x51;
	protected static final String STATUS_COMMAND = "\u201c";
	protected static final String NO_IMEI = "\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff";
	/**
	 * Model byte values found at offset 39 of the connection payload.
	 */
	protected static final byte MODEL_ACTIVE_100_BUS = (byte) 0xA4;
	protected static final byte MODEL_M300_PLUS = (byte) 0x4B;
	protected static final byte MODEL_ACTIVE_V5 = (byte) 0x7B;
	protected static final byte MODEL_ACTIVE_32_DUO = (byte) 0xA0;
	protected BufferedReader br_2;
	/**
	 * Centrals matched at connection time; stays null until a connection frame authenticates,
	 * which handleEvent uses to tell an unauthenticated client apart from a wrong account.
	 */
	protected List<Central> centrals;
	public String imei;
	/**
	 * Id of the failure record from the previous rejection on this link; it is set on the next
	 * failure so the facade can reuse that record.
	 */
	public Long idAutenticationFailure;

	private String panelVersion = null;
	private String panelModel = null;
	private String numeroSerialPainel = null;

	private String IMEI = "";
	/**
	 * Sequence byte of the last received frame, echoed in event acknowledgements.
	 */
	private byte sequenceNumber = 0;

	public JFLProtocolAbstract() {
		super();
	}

	public JFLProtocolAbstract(TcpReceptor receptor) {
		super(receptor);
	}

	public JFLProtocolAbstract(TcpReceptor receptor, Socket socket) throws IOException {
		super(receptor, socket);
	}

	protected abstract void handleStatusResponse(byte[] data);

	protected abstract void handleKeepAlive();

	@Override
	public void processInput() throws InvalidEventException, IOException {
		byte[] data = this.readInput();

		// The payload comes without the two header bytes, so index 0 is the panel's sequence
		// counter and index 1 the frame type.
		logger.debug("Packet count received: " + data[0]);
		// Stored before dispatch so that getEventByteArrayResponse echoes the sequence of the
		// frame being answered.
		setSequenceNumber(data[0]);
		switch (data[1]) {
			case CONNECTION: {
				handleConnection(data);
				break;
			}
			case EVENT: {
				handleEvent(data);
				break;
			}
			case KEEP_ALIVE: {
				handleKeepAlive();
				break;
			}
			case STATUS_COMMAND_BYTE: {
				handleStatusResponse(data);
				break;
			}
			case PGM_ACTIVATE_COMMAND_BYTE: {
				handlePgmStatusResponse(data);
				break;
			}
			case PGM_DEACTIVATE_COMMAND_BYTE: {
				handlePgmStatusResponse(data);
				break;
			}
			default: {
				logger.debug("Unknown data received.");
				if (this.getProgrammerSocket() != null) {
					this.getProgrammerSocket().receiveBytesFromPanel(data);
				}
			}
		}
	}

	/**
	 * Reads one frame: two header bytes, where the second is the total frame length, then length
	 * minus 2 payload bytes. Only the payload is returned. Example: header 7B 30 gives 0x30 = 48,
	 * so 46 more bytes are read.
	 */
	public byte[] readInput() throws IOException, InvalidEventException {
		try {
			String logData = "";
			byte[] buffer = new byte[2];
			int numBytesRead = this.readFully(buffer);
			logData += DatatypeConverter.printHexBinary(buffer);
			if (numBytesRead > -1) {
				// The length byte is signed, so any value above 0x7F gives a negative size. The
				// resulting exception is caught below and turned into InvalidEventException.
				buffer = new byte[buffer[1] - 2];
				numBytesRead = this.readFully(buffer);
				if (numBytesRead > -1) {
					logData += DatatypeConverter.printHexBinary(buffer);
					logger.debug("Bytes(HEX) Recebidos JFL (via " + this.getSocket() + ", " + ")" + ": "
							+ logData);
					return buffer;
				} else {
					throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
				}
			} else {
				throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Any non-IO failure while reading or sizing the frame becomes InvalidEventException;
			// IO errors pass through unchanged.
			throw new InvalidEventException(e);
		}
	}

	/**
	 * Blocks until the buffer is full, because one read may return fewer bytes. End of stream
	 * gives -1 even if part of the buffer was already filled, and callers treat that as a closed
	 * socket.
	 */
	private int readFully(byte[] buffer) throws IOException {
		int total = 0;
		while (total < buffer.length) {
			int n = this.getSocket().getInputStream().read(buffer, total, buffer.length - total);
			if (n < 0) {
				return -1;
			}
			total += n;
		}
		return total;
	}

	/**
	 * Authenticates the panel from a connection payload. The 15-byte IMEI at offset 12 and the
	 * 11-byte MAC at offset 28 build a lookup key; on a match it sets the centrals, replies with
	 * the keep-alive time and records model, version, serial, link type and SIM operator.
	 * Otherwise it records an authentication failure and replies with a keep-alive of 1.
	 */
	protected void handleConnection(byte[] data) throws IOException {
		String response;
		String msg;
		GPRSFacade facade = null;
		try {

			String macHexa = "";

			facade = FacadePool.getInstance().borrowGPRSFacade();
			IMEI = getImei(data);
			// Accepts only an all-digit IMEI or the all-0xFF marker; anything else is treated as
			// noise, and the socket is closed below without a reply.
			if (IMEI.matches("[0-9]+") || IMEI.equals(NO_IMEI)) {
				String macString = Utils.toHexString(Arrays.copyOfRange(data, 28, 39));
				panelModel = this.getPanelModelToJflProgrammer(data);
				panelVersion = this.getPanelVersion(data);
				numeroSerialPainel = this.getNumeroSerialPainel(data);
				byte[] mac = Arrays.copyOfRange(data, 28, 39);
				// Integer.toHexString sign-extends negative bytes, so only the last two hex digits
				// are kept. Example: byte -86 gives "ffffffaa", which becomes "AA", and byte 5
				// gives "5", which is padded to "05".
				for (byte b : mac) {
					String s = Integer.toHexString(b);
					if (s.length() == 1) {
						s = "0" + s;
					} else if (s.length() > 2) {
						s = s.substring(s.length() - 2, s.length());
					}
					macHexa += s.toUpperCase();
				}
				macHexa = Utils.hexToDec(macHexa);
				// Panels without an IMEI are identified by the converted MAC alone; otherwise the
				// MAC is appended only when it is not blank or all FF.
				if (IMEI.contains("\u00ff")) {
					IMEI = macHexa;
				} else if (!macString.contains("\u00ff") && !macString.equals("FFFFFFFFFFFFFFFFFFFFFF")) {
					IMEI += macHexa;
				}

				List<Central> centralsIMEI = facade.getCentralsByImei(IMEI, getReceptor().getCompany().getId());

				// If the combined IMEI plus MAC key finds nothing, it retries with the first 15
				// characters, the bare IMEI, and keeps that shorter key when it matches.
				if (centralsIMEI != null && centralsIMEI.isEmpty() && IMEI.length() > 15) {
					String imeiOnly = IMEI.substring(0, 15);
					centralsIMEI = facade.getCentralsByImei(imeiOnly, getReceptor().getCompany().getId());
					if (!centralsIMEI.isEmpty())
						IMEI = imeiOnly;
				}

				if (centralsIMEI != null && centralsIMEI.size() > 0) {
					centrals = centralsIMEI;
					this.setCentral(centrals.get(0));
					response = this.handleKeepAliveTimeInResponse();
					processCommunicationMean(data);
					processSimCard(data);

					// The notified set is cleared first, so each distinct central id is updated
					// and identified once per connection, even if the list repeats an id.
					clearNotifiedCentrals();
					for (Central c : centrals) {
						if (!isNotified(c.getId())) {
							facade.updatePanelVersionAndModel(panelModel, panelVersion, c.getIdCustomer());
							facade.updatePanelSerialNumber(numeroSerialPainel, c.getIdCustomer());
							addNotifiedCentral(c.getId());
							GPRSReceptedData receptedData = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), this.getId());
							this.processIdentification(receptedData);
						}

					}


					setIdentified(true);
					msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_IMEI_ACCOUNT_ARGS,
							new Object[]{IMEI, idsCentralsToString(centrals)});
					logger.debug("Cliente autenticado com sucesso:  Conta(s): " + idsCentralsToString(centrals));
				} else {
					response = this.getConnectionResponse(true);
					GPRSAutenticationFailure failure = new GPRSAutenticationFailure(null, getReceptor().getCompany().getId(), IMEI,
							Integer.valueOf(1), this.getReceptor());
					// Carries the previous failure id so that repeated rejections on this link go
					// through the same record; failure type 1 marks an unknown IMEI.
					failure.setId(idAutenticationFailure);
					idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure,
							this.getReceptor().getToUpdateInterface());
					msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, new Object[]{IMEI});
					TcpSocketListener.insertFailure(this.getSocket(), failure);
				}
				this.sendByteResponse(response.getBytes(StandardCharsets.ISO_8859_1));
				logger.info(msg);
				this.addInterfaceMessage(msg);
			} else {
				String invalidImeimessage = "JFL: Pacote de identifica\u00e7\u00e3o com ru\u00eddo. Filtro ativado: " + IMEI;
				logger.error(invalidImeimessage);
				this.getReceptor().getToUpdateInterface().addMessage(invalidImeimessage);
				this.getSocket().close();
			}
		} catch (Exception e) {
			logger.error("JFLProtocolAbstract.handleIMEI: " + LogUtils.getExceptionMessage(e));
			// Any failure, including a database error, ends in IOException, and the pooled facade
			// is still returned in finally.
			throw new IOException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Maps the model byte at offset 39 to a programmer model: Active 100 Bus and Active V5 share
	 * one mapping, Active 32 Duo uses the JFL_ACTIVE_5 one, and unknown bytes use the default.
	 */
	private String getPanelModelToJflProgrammer(byte[] data) {
		byte model = Arrays.copyOfRange(data, 39, 40)[0];
		switch (model) {
			case MODEL_ACTIVE_100_BUS:
			case MODEL_ACTIVE_V5:
				return ReceptorType.JFL_ACTIVE100_BUS.getPanelModelToProgrammer();
			case MODEL_M300_PLUS:
				return ReceptorType.JFL_M300_PLUS.getPanelModelToProgrammer();
			case MODEL_ACTIVE_32_DUO:
				return ReceptorType.JFL_ACTIVE_5.getPanelModelToProgrammer();
			default:
				return ReceptorType.DEFAULT.getPanelModelToProgrammer();
		}

	}

	/**
	 * Reads three ASCII digits at offsets 40 to 42. Example: "520" gives "5.2", while "521" gives
	 * "5.2b1", since a non-zero third digit is added as a beta suffix.
	 */
	private String getPanelVersion(byte[] data) {
		String versionHex = new String(Arrays.copyOfRange(data, 40, 43));
		String versionNumeric = "" + versionHex.charAt(0) + "." + versionHex.charAt(1);
		if (versionHex.charAt(2) != '0') {
			versionNumeric += "b" + versionHex.charAt(2);
		}
		return versionNumeric;
	}

	/**
	 * The panel serial is the 10 bytes at offsets 2 to 11, decoded with the platform charset.
	 */
	private String getNumeroSerialPainel(byte[] data) {
		return new String(Arrays.copyOfRange(data, 2, 12));
	}

	/**
	 * Parses an event payload, stores it and acknowledges it when its account is among the
	 * centrals from the connection frame; otherwise it sends a refusal. Errors are only logged, so
	 * the link stays open after a bad event.
	 */
	protected void handleEvent(byte[] input) {
		GPRSFacade facade = null;

		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();

			// Fields are cut from this string at fixed character offsets: account 2 to 5, event
			// code 6 to 9, partition 10 and 11, aux 12 to 14.
			String treatedInput = new String(input);
			setEvent(getEvent((treatedInput)));

			Central central = new Central();
			central.setId(this.getEvent().getAccount());
			central.setIdCompany(getReceptor().getCompany().getId());

			// Membership is checked with Central.equals against a Central built from the event
			// account and the receptor's company.
			if (this.centrals != null && this.centrals.contains(central)) {
				// If the connection step did not mark the link identified, a valid event
				// identifies it here, making this account the current central.
				if (!this.isIdentified()) {
					this.setCentral(central);
					clearNotifiedCentrals();
					for (Central c : centrals) {
						if (!isNotified(c.getId())) {
							addNotifiedCentral(c.getId());
							GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0,
									getReceptor().getPort(), this.getId());
							this.processIdentification(data);
						}
					}
					setIdentified(true);
					logger.debug(I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG,
							new Object[]{central.getId()}));
				}

				GPRSReceptedData data = new GPRSReceptedData(this.getEvent().getAccount(),
						this.getReceptor().getCompany().getId(), treatedInput, 0x11, this.getReceptor().getPort(),
						this.getId());
				data.setReceptorName(this.getReceptor().getName());
				this.processEvent(data);
				DatatypeConverter.printHexBinary(this.getEventResponse(input, true));
				this.sendByteResponse(this.getEventResponse(input, true));

				this.addInterfaceMessage(
						I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, new Object[]{this.getEvent().toLegendedString()}));
			} else {
				this.sendByteResponse(this.getEventResponse(input, false));
				String msg;
				// A null centrals list means no connection frame has been accepted on this link.
				if (this.centrals == null) {
					msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, new Object[]{this.getEvent().toLegendedString()});
					this.addInterfaceMessage(msg);
				} else {
					if (!this.isIdentified()) {
						// Failure type 3 records an event from an account outside the
						// authenticated centrals while the link is still unidentified.
						GPRSAutenticationFailure failure = new GPRSAutenticationFailure(this.getEvent().getAccount(),
								this.getReceptor().getCompany().getId(), this.imei, Integer.valueOf(3), this.getReceptor());
						failure.setId(idAutenticationFailure);
						idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure,
								this.getReceptor().getToUpdateInterface());
						msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
								new Object[]{this.getEvent().getAccount(), idsCentralsToString(centrals)});
						TcpSocketListener.insertFailure(this.getSocket(), failure);
					} else {
						msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS,
								new Object[]{this.getEvent().getAccount(), idsCentralsToString(centrals)});
					}
					logger.info(msg);
					this.addInterfaceMessage(msg);
				}
			}
		} catch (Exception e) {
			logger.error("JFLProtocolAbstract.handleEvent: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Refreshes the keep-alive state, then stores the event with partition and aux taken at the
	 * same offsets as getEvent and the event code normalised by handleEventCodeReceived. SQL
	 * errors are rethrown as they are, and any other error becomes InvalidEventException.
	 */
	@Override
	public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
		ReceptedDataFacade facade = null;

		try {
			this.processKeepAlive(data);

			ReceptedData rd = new ReceptedData();
			rd.setData(data.getData());
			rd.setIdCentral(data.getIdCentral());
			rd.setPort(data.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setAux(data.getMessage().substring(12, 15));
			rd.setIdCompany(data.getIdCompany());
			rd.setEvent(handleEventCodeReceived(data.getMessage()));
			rd.setPartition(data.getMessage().substring(10, 12));
			rd.setReceptorName(data.getReceptorName());

			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			facade.insertReceptedData(rd);
		} catch (SQLException e) {
			logger.error("JFLProtocolAbstract.processEvent 1: " + LogUtils.getExceptionMessage(e));
			throw e;
		} catch (Exception e) {
			logger.error("JFLProtocolAbstract.processEvent 2: " + LogUtils.getExceptionMessage(e));
			throw new InvalidEventException();
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * Returns a new array one byte longer with the element at the end; the input array is not
	 * modified.
	 */
	public byte[] append(byte[] arr, byte element) {
		int N = arr.length;
		arr = Arrays.copyOf(arr, N + 1);
		arr[N] = element;
		return arr;
	}

	/**
	 * The acknowledgement is the 9-byte body plus one checksum byte, 10 bytes in all, which
	 * matches the 0x0A length written in the header.
	 */
	public byte[] getEventResponse(byte[] data, boolean accepted) {
		byte[] array = this.getEventByteArrayResponse(accepted, data);
		return append(array, Utils.checksum(array));
	}

	/**
	 * The body is start byte 0x7B, length 0x0A, the echoed sequence number, the EVENT type and a
	 * 1/0 accept flag, followed by the four counter bytes taken from the received event.
	 */
	public byte[] getEventByteArrayResponse(boolean accepted, byte[] data) {
		byte[] byteResponse = new byte[5];

		byteResponse[0] = (byte) 0x7B;
		byteResponse[1] = (byte) 0x0A;
		byteResponse[2] = this.getSequenceNumber();
		byteResponse[3] = EVENT;
		byteResponse[4] = accepted ? (byte) 0x01 : (byte) 0x00;


		return ArrayUtils.addAll(byteResponse, this.getEventContador(data));
	}

	/**
	 * The event counter is payload bytes 15 to 18, just after the aux field, and it is returned to
	 * the panel so it can match the acknowledgement.
	 */
	public byte[] getEventContador(byte[] data) {
		byte[] contador = Arrays.copyOfRange(data, 15, 19);
		return contador;
	}

	private Event getEvent(String input) throws InvalidEventException {
		Event e = null;
		try {
			e = new Event();
			e.setAccount(input.substring(0x02, 0x06));
			e.setEventCode(handleEventCodeReceived(input));
			e.setPartition(input.substring(0x0A, 0x0C));
			e.setAux(input.substring(0x0C, 0x0F));
			return e;
		} catch (Exception ex) {
			logger.error("JFLM300ETHProtocol.getEvent: " + LogUtils.getExceptionMessage(ex));
			throw new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, new Object[]{input}));
		}
	}

	/**
	 * The event code is characters 6 to 9; a leading '1' becomes "E" and a leading '3' becomes
	 * "R", so "1130" gives "E130" and "3401" gives "R401". Any other code is returned unchanged.
	 */
	public static String handleEventCodeReceived(String input) {
		String eventCode = input.substring(0x06, 0x0A);
		if (eventCode.charAt(0) == '1') {
			return "E" + eventCode.substring(1, eventCode.length());
		} else if (eventCode.charAt(0) == '3') {
			return "R" + eventCode.substring(1, eventCode.length());
		} else
			return eventCode;
	}

	/**
	 * Borrows a new facade and returns it, so the caller owns it and must give it back to the
	 * pool. The keep-alive reply is sent before the connection status of each identified central
	 * is updated, and centrals must be set whenever the link is identified.
	 */
	protected GPRSFacade handleGenericKeepAlive(GPRSFacade facade) throws Exception {
		facade = FacadePool.getInstance().borrowGPRSFacade();
		this.sendByteResponse(this.getKeepAliveResponse());
		if (isIdentified()) {
			clearNotifiedCentrals();
			for (Central c : centrals) {
				if (!isNotified(c.getId())) {
					addNotifiedCentral(c.getId());
					c.setStatusConexaoGPRS(1);
					c.setLastGPRSReception(null);
					facade.updateConnectionStatus(c, true);
					addInterfaceMessage(
							I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, new Object[]{idsCentralsToString(centrals)}));
					addInterfaceMessage(
							I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[]{idsCentralsToString(centrals)}));
				}
			}
		}
		return facade;
	}

	/**
	 * Stores a text reply for the first central, headed by time, company, account and partition;
	 * centrals must be non-empty.
	 */
	protected void addMessageResponse(String msg) {
		StringBuilder header = new StringBuilder();
		header.append(DateUtils.nowToString());
		header.append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
		header.append(centrals.get(0).getIdCompany());
		header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
		header.append(centrals.get(0).getId());
		header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
		header.append(centrals.get(0).getPartition());
		header.append("\n");

		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(centrals.get(0).getIdCustomer().intValue());
		response.setMensagem(header.toString() + msg);
		response.setTipoReceptora(this.getReceptor().getType().getValue());

		GPRSFacade gprsFacade = null;
		try {
			gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
			gprsFacade.insertGPRSResponse(response);
		} catch (Exception ex) {
			logger.error("JFLProtocolAbstract.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
		} finally {
			FacadePool.getInstance().returnFacade(gprsFacade);
		}
	}

	/**
	 * Byte 45 of the connection payload gives the link type: 0 means GPRS and 1 means Ethernet,
	 * and any other value passes an empty string on.
	 */
	public void processCommunicationMean(byte[] data) {
		String communicationMean= "";
		switch (data[45]) {
			case 0x00:
				communicationMean = "GPRS";
				break;
			case 0x01:
				communicationMean = "Ethernet";
				break;
		}
		updateCommunicationMean(centrals, communicationMean);
	}

	protected void updateSignLevel(int nivelSinal) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.updateSignLevel(getCentralsIds(centrals), nivelSinal);
		} catch (Exception e) {
			logger.error("JFLActive20Protocol.updateSignLevel: " + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}

	/**
	 * Byte 46 selects the SIM operator; an unknown code passes null as the operator name.
	 */
	private void processSimCard(byte[] data) {
		JFLOperatorType operatorType = JFLOperatorType.getOperatorType(data[46]);
		handleTipoOperadora(centrals, operatorType != null ? operatorType.getSigmaName() : null);
	}

	public String getImei(byte[] data) {
		// ISO-8859-1 maps each byte to exactly one char, which keeps 0xFF bytes comparable with
		// NO_IMEI.
		return new String(Arrays.copyOfRange(data, 12, 27), StandardCharsets.ISO_8859_1);
	}

	public String handleKeepAliveTimeInResponse() {
		byte[] byteArray = this.getConnectionResponseByteArray(this.getLastKeepAliveConfigurationInAccounts(), true);
		return new String(byteArray, StandardCharsets.ISO_8859_1);
	}

	/**
	 * The loop keeps only the last central's failure period. The reply advertises one less than
	 * that, with a floor of 1. Example: 5 gives 4, 0 or 1 gives 1, and 200 becomes negative in the
	 * byte cast and so gives 1.
	 */
	private byte getLastKeepAliveConfigurationInAccounts() {
		byte keepAliveTime = 1;
		if (centrals != null) {
			for (Central c : centrals) {
				keepAliveTime = (byte) (c.getKeepAliveFailurePeriod());
			}
		}
		return keepAliveTime > 1 ? --keepAliveTime : 1;
	}

	private String getConnectionResponse(boolean isAccepted) {
		byte[] byteResponse = this.getConnectionResponseByteArray((byte) 0x01, isAccepted);
		return new String(byteResponse, StandardCharsets.ISO_8859_1);
	}

	@Override
	public void closeReader() {
		if (br_2 != null) {
			try {
				br_2.close();
			} catch (IOException e) {
				logger.error("JFLM300ETHProtocol.closeReader: " + LogUtils.getExceptionMessage(e));
			}
		}
	}

	/**
	 * Builds a 7-byte connection reply: start byte, length 7, sequence 0, CONNECTION type, accept
	 * flag and keep-alive time. The checksum is computed while the last byte is still zero and is
	 * then stored in it.
	 */
	public byte[] getConnectionResponseByteArray(byte keepAliveTime, boolean isAccepted) {
		byte[] byteResponse = new byte[7];

		byteResponse[0] = (byte) 0x7B;
		byteResponse[1] = (byte) 0x07;
		byteResponse[2] = (byte) 0x00;
		byteResponse[3] = CONNECTION;
		byteResponse[4] = (isAccepted) ? (byte) 0x01 : (byte) 0x00;
		byteResponse[5] = keepAliveTime;
		byteResponse[6] = Utils.checksum(byteResponse);

		return byteResponse;
	}

	/**
	 * Builds a 6-byte keep-alive reply with sequence byte 1 and the same keep-alive time as the
	 * connection reply, with the checksum in the last byte.
	 */
	private byte[] getKeepAliveResponse() {
		byte[] byteResponse = new byte[6];

		byteResponse[0] = (byte) 0x7B;
		byteResponse[1] = (byte) 0x6;
		byteResponse[2] = 0x01;
		byteResponse[3] = KEEP_ALIVE;
		byteResponse[4] = this.getLastKeepAliveConfigurationInAccounts();
		byteResponse[5] = Utils.checksum(byteResponse);

		return byteResponse;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void incrementSequenceNumber() {
		this.sequenceNumber++;
	}

	/**
	 * Forwards PGM command replies to the programmer session when one is attached.
	 */
	public void handlePgmStatusResponse(byte[] data) {
		if (this.getProgrammerSocket() != null) {
			this.getProgrammerSocket().receiveBytesFromPanel(data);
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Only a ProgrammerJFLSocket can be attached; any other implementation fails the cast.
	 */
	@Override
	public void setProgrammerSocket(ProgrammerSocketInterface programmerSocket) {
		this.jflSocket = (ProgrammerJFLSocket) programmerSocket;
	}

	@Override
	public ProgrammerJFLSocket getProgrammerSocket() {
		return this.jflSocket;
	}

	/**
	 * Writes the programmer's bytes to the panel as they are, with no framing or checksum added.
	 */
	@Override
	public void sendToPanel(byte[] bytesToPanel) {
		this.sendByteResponse(bytesToPanel);
	}

}
