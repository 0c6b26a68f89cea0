/*
 * Serves one TCP connection from a panel: readInput sizes each packet by its first byte,
 * processInput passes it through translateToHexa, and processInputHandleResponse dispatches on
 * that header to the identification, keep-alive, event, status, date, download and relay handlers.
 * An accepted identification packet loads the centrals registered for the panel's IMEI into
 * centrals. Later keep-alives, events and status replies are checked against that list and written
 * to the database through facades borrowed from FacadePool and returned in finally blocks. The
 * generate methods store command text through insertData. processCommand sends a command message
 * to the socket with the most recent communication among the centrals that share the IMEI.
 * Multi-step commands are tracked in a static map of queue states keyed by customer id and shared
 * by all instances, so the instance that reads the reply can advance the queue.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.CommandAndValidatorBuilderToQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.JFLV3ZoneInhibitedQueueValidator;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PPAReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLActiveType;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLOperatorType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.ThreadContext;

public class JFLActive20Protocol extends JFLProtocol {

    /**
     * Protocol id returned by getId and passed into every GPRSReceptedData this class builds.
     */
    public static final int ID = 7;
    /**
     * Centrals registered for the panel's IMEI. It stays null until handleIMEI finds at least one,
     * and it is loaded even when the packet's account then fails to match. addMessageResponse
     * reads element 0, so it must be non-empty there.
     */
    private List<Central> centrals = null;
    /**
     * Last signal level taken from a status or GPRS-info reply and written by updateSignLevel.
     */
    Byte nivelSinal;
    /**
     * Communication path, GPRS or ETHERNET, set from the identification packet or a status reply;
     * a status reply showing neither link connected sets it to an empty string.
     */
    String meioComunicacao;
    /**
     * Set by getSimcardNumber and read by buildGprsInfoMessage, so the call order inside
     * handleGprsInfoBytes matters.
     */
    private String simCard;
    /**
     * Passed into each new authentication failure for this connection and replaced with the value
     * updateGPRSAutenticationFailures returns, so repeated refusals carry that id forward.
     */
    public Long idAutenticationFailure = null;
    /**
     * version and model come from chars 26 and 27 of the identification packet and choose the
     * battery threshold in getBatteryString.
     */
    int version;
    private int model;
    private JFLActiveType activeType = null;
    /**
     * Header bytes that open each packet from the panel; getNumBytesPackage maps them to packet
     * lengths and processInputHandleResponse dispatches on them.
     */
    protected static final char KEEP_ALIVE = 0x40;
    protected static final char IMEI_HEADER = 0x21;
    /**
     * Single byte sent after every identification packet that passes the noise filter, whether the
     * IMEI and account are accepted or refused.
     */
    private static final byte IMEI_VALIDATION_OK = 0x2B;
    protected static final char EVENT_HEADER = 0x24;
    protected static final char DOWNLOAD_COMMAND_ERROR = 0x44;
    private static final char COMMAND_OK = 0x33;
    /**
     * Compared as a two-character prefix of the input in handleDownload, not as a header byte.
     */
    private static final String COMMAND_ERROR = "D5";
    private static final char COMMAND_DATE_OK = 0x43;
    private static final char COMMAND_DATE_ERROR = 0x41;
    protected static final char COMMAND_GPRS_INFO = 0x93;
    protected static final char ACTIVE_32_COMMAND_RESPONSE = 0x50;
    private static final char COMMAND_JFL_PROGRAMMER_STATUS = 0x38;
    private static final char COMMAND_JFL_PROGRAMMER_EVENT_BUFFER = 0x45;
    private static final String GPRS = "GPRS";
    private static final String ETHERNET = "ETHERNET";
    private static final String NO_IMEI = "\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff\u00ff";

    /**
     * Sent as the second character of every keep-alive and event acknowledgment; it is 0 until
     * handleIMEI finds centrals and computes it from their periods.
     */
    private char keepAlivePeriod = 0;

    MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();

    /**
     * Static, so every instance shares it. A queue created by the instance that sent a command can
     * be advanced by whichever instance reads the reply for the same customer id.
     */
    private static final Map<Long, QueueCommandState> stateCommandQueue = new ConcurrentHashMap<Long, QueueCommandState>();

    /**
     * Built in every constructor with this instance's builder, so queued commands are encoded by
     * this instance's prepareByteArrayCommand.
     */
    private final QueueManager queueManager;

    /**
     * Besides building the queue manager, attaches a new PPAReceptor; the other two constructors
     * leave the receptor to the superclass.
     */
    public JFLActive20Protocol() {
	super();
	queueManager = new QueueManager(this, builderCommandToQueue());
	setReceptor(new PPAReceptor());
    }

    public JFLActive20Protocol(TcpReceptor rec) {
	super(rec);
	queueManager = new QueueManager(this, builderCommandToQueue());
    }

    public JFLActive20Protocol(TcpReceptor rec, Socket socket) {
	super(rec, socket);
	queueManager = new QueueManager(this, builderCommandToQueue());
    }

    @Override
    public Integer getId() {
	return ID;
    }

    /**
     * Returns the full packet length, header byte included, for a known header, or -1 so that
     * readInput drains the unframed bytes instead. For example, an EVENT_HEADER packet is 16
     * bytes: the header plus 15 more read by readPackageBytes.
     */
    public int getNumBytesPackage(char header) {
	switch (header) {
	case KEEP_ALIVE:
	    return 1;
	case IMEI_HEADER:
	    return 30;
	case EVENT_HEADER:
	    return 16;
	case DOWNLOAD_COMMAND_ERROR:
	    return 1;
	case COMMAND_GPRS_INFO:
	    return 6;
	case ACTIVE_32_COMMAND_RESPONSE:
	    return 68;
	}
	return -1;
    }

    /**
     * Reads exactly one packet. A known header yields the header char plus the remaining bytes
     * decoded as ISO-8859-1, so each char carries one byte value from 0 to 255. An unknown header
     * yields uppercase hex of the header and of whatever follows. IOException passes through
     * unchanged so callers see a closed socket; any other exception is logged and becomes
     * InvalidEventException.
     */
    public String readInput() throws IOException, InvalidEventException {
	String data = "";
	try {
	    int cint = getSocket().getInputStream().read();

	    // read() returns -1 at end of stream, so a closed socket surfaces as IOException instead
	    // of a bogus header.
	    if (cint < 0) {
		throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
	    }

	    char c = (char) cint;

	    int numBytesPackage = getNumBytesPackage(c);

	    if (numBytesPackage < 0) {

		// %02X prints two uppercase digits per byte. A negative byte such as (byte)0xAB prints as
		// AB, not as a sign-extended value.
		data += String.format("%02X ", cint);

		byte[] buffer = new byte[10];

		int read = 10;

		// A full 10-byte read means more bytes may be waiting; the first short read ends the loop.
		while (read == 10) {
		    read = getSocket().getInputStream().read(buffer);
		    if (read < 0) {
			throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
		    }
		    // Only the bytes read in this round are appended; the rest of the buffer may still
		    // hold bytes from the previous round.
		    byte[] copy = Arrays.copyOfRange(buffer, 0, read);
		    for (byte b : copy) {
			data += String.format("%02X ", b);
		    }
		}

		// Drops the separators the format added, so header 0x7F followed by 0x01 becomes 7F01.
		data = data.replaceAll(" ", "");

	    } else {
		data += c;
		// The header char is already in data, so one byte fewer than the packet length is read.
		byte[] bytes = new byte[numBytesPackage - 1];
		readPackageBytes(bytes);
		data += new String(bytes, "ISO8859-1");
	    }

	    return data;
	} catch (IOException e) {
	    throw e;
	} catch (Exception e) {
	    logger.error(LogUtils.getExceptionMessage(e));
	    throw new InvalidEventException();
	}
    }

    /**
     * InputStream.read may return fewer bytes than asked for, so the loop advances offset until
     * the array is full; -1 from a closed socket becomes IOException.
     */
    private void readPackageBytes(byte[] bytes) throws IOException {
	int offset = 0;
	while (offset < bytes.length) {
	    int n = getSocket().getInputStream().read(bytes, offset, bytes.length - offset);
	    if (n < 0) {
		throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
	    }
	    offset += n;
	}
    }

    @Override
    public void processInput() throws InvalidEventException, IOException {
	String input = readInput();
	input = translateToHexa(input);

	// An input whose translated form starts with 11 is dropped before the last-communication date
	// is stamped, before any answer is sent and before any logging.
	if (input.startsWith("11")) {
	    return;
	}

	// Stamped before dispatch; getLastSocketReceptorUsedAtCommunication compares this date to
	// choose the socket that later commands use.
	getSocketReceptor().setLastCommunicationDate(new Date());

	// Built from the input before dispatch, so the debug line shows what was received even when a
	// handler rewrites its own copy.
	String log = createInputLogMessage(input);

	processInputHandleResponse(input);

	logger.debug(input + "(" + log + ")");
    }

    /**
     * Key into stateCommandQueue: the central's customer id, or 0 without a central, so every
     * connection lacking a central shares key 0.
     */
    private Long getIdForQueue(Central cent) {
	return cent != null ? cent.getIdCustomer().longValue() : 0L;
    }

    /**
     * Returns true when the reply needs normal handling, that is when no queue is registered for
     * the socket receptor's central or when queueManager reports the queue finished. A false
     * result makes processInputHandleResponse skip handleCommand and the relay while the queue is
     * still running.
     */
    public boolean processQueue(String hexResponse) {

	Central cent = null;
	if (getSocketReceptor() != null) {
	    cent = getSocketReceptor().getTCPProtocol().getCentral();
	}

	QueueCommandState queue = stateCommandQueue.get(getIdForQueue(cent));

	if (queue != null) {

	    logger.debug("Queue process (" + hexResponse + ")");

	    boolean finished = queueManager.processQueueCommandState(queue, hexResponse);

	    return finished;
	}

	return true;
    }

    private void processInputHandleResponse(String input) throws IOException {
	char header = getHeader(input);

	switch (header) {
	case KEEP_ALIVE:
	    handleKeepAlive();
	    break;
	case IMEI_HEADER:
	    handleIMEI(input);
	    break;
	case EVENT_HEADER:
	    handleEvent(input);
	    break;
	case COMMAND_OK:
	    // Status replies first feed any pending queue; only an absent or finished queue lets
	    // handleCommand parse the status and the relay pass it on.
	    boolean finished = processQueue(input);
	    if (finished) {
		handleCommand(input);
		handleResponseToJFLProgrammer(input);
	    }
	    break;
	// Date replies bypass the queue and are always relayed.
	case COMMAND_DATE_OK:
	    handleCommandDateOk();
	    handleResponseToJFLProgrammer(input);
	    break;
	case COMMAND_DATE_ERROR:
	    handleCommandDateError();
	    handleResponseToJFLProgrammer(input);
	    break;
	case COMMAND_GPRS_INFO:
	    handleCommandGPRSInfo(input);
	    break;
	case ACTIVE_32_COMMAND_RESPONSE:
	    input = Utils.toHexString(input.getBytes("ISO8859-1")); // parsed, queued and relayed as hex, as the other answers
	    finished = processQueue(input);
	    if (finished) {
		handleCommand(input);
		handleResponseToJFLProgrammer(input);
	    }
	    break;
	case DOWNLOAD_COMMAND_ERROR:
	    handleDownload(input);
	    break;
	case COMMAND_JFL_PROGRAMMER_STATUS:
	case COMMAND_JFL_PROGRAMMER_EVENT_BUFFER:
	    handleResponseToJFLProgrammer(input);
	    break;
	default:
	    // Any unknown header goes to handleTrash together with the keep-alive header as a string.
	    handleTrash(input, Character.toString(KEEP_ALIVE));
	    break;
	}
    }

    /**
     * Lists each byte as a signed decimal separated by ", " and drops the trailing separator. For
     * example, bytes 0x40 and 0x14 give "64, 20", and a byte of 0xC8 prints as -56. Empty input
     * yields an empty string.
     */
    private String createInputLogMessage(String input) throws UnsupportedEncodingException {
	String log = "";

	for (byte b : input.getBytes("ISO8859-1")) {
	    log = log + String.valueOf(b) + ", ";
	}

	if (log.length() > 1) {
	    log = log.substring(0, log.length() - 2);
	}

	return log;
    }

    /**
     * Passes the reply text unchanged to writeActiveToJFLProgrammer.
     */
    @Override
    public void handleResponseToJFLProgrammer(String response) {
	writeActiveToJFLProgrammer(response);
    }

    /**
     * Input starting with COMMAND_ERROR stores an error reply for the central. Anything else
     * counts as an accepted download and only goes to the interface, naming getCentral's id.
     */
    public void handleDownload(String input) {
	if (input.startsWith(COMMAND_ERROR)) {
	    addMessageResponse(I18NUtils.getString(I18N_A_M.AN_ERROR_OCCURRED_IN_THE_COMMAND_SENT));
	} else {
	    addInterfaceMessage(I18NUtils.getString(I18N_A_M.DOWNLOAD_REQUEST_ACCEPTED_ACCOUNT_ARG, getCentral().getId()));
	}
    }

    /**
     * Identification packet layout by char index: 0 header, 1-15 IMEI, 16-21 MAC, 22-23 account,
     * 26 version, 27 model, 28 carrier code, 29 communication flags. The identity built from IMEI
     * and MAC is looked up among the company's centrals, and the account must match one of them
     * before the connection counts as identified. Refusals are recorded and reported to
     * TcpSocketListener.insertFailure. Any exception is logged and rethrown as IOException, and
     * the facade is returned in every case.
     */
    public void handleIMEI(String input) throws IOException {
	GPRSFacade facade = null;
	try {
	    facade = getBorrowGPRSFacadeFromFacadePool();

	    IMEI = input.substring(1, 16);

	    if (!IMEI.matches("[0-9]+") && !IMEI.equals(NO_IMEI)) {

		String invalidImeimessage = "JFL: Pacote de identificação com ruído. Filtro ativado: " + this.IMEI;

		logger.error(invalidImeimessage);
		getReceptor().getToUpdateInterface().addMessage(invalidImeimessage);
		getSocket().close();

		return;
	    }

	    String macHexa = "";

	    String macString = input.substring(16, 22);

	    byte[] mac = macString.getBytes("ISO8859-1");

	    // Integer.toHexString sign-extends negative bytes, so only the last two digits are kept,
	    // and a single digit gets a leading zero. Example: 0x0A gives a, then 0A; (byte)0xC3 gives
	    // ffffffc3, then C3.
	    for (byte b : mac) {
		String s = Integer.toHexString(b);
		if (s.length() == 1) {
		    s = "0" + s;
		} else if (s.length() > 2) {
		    s = s.substring(s.length() - 2, s.length());
		}
		macHexa += s.toUpperCase();
	    }

	    // Without an IMEI the MAC address identifies the panel; otherwise it is appended when present
	    if (IMEI.contains("\u00ff")) {
		IMEI = macHexa;
	    } else if (!macString.contains("\u00ff")) {
		IMEI += macHexa;
	    }

	    // Thread name and log context take the identity before the lookup below, which may still
	    // shorten it.
	    getSocketReceptor().setName(buildThreadName(IMEI));

	    ThreadContext.put("panel_identifier", buildThreadName(IMEI));

	    byte[] acc = input.substring(22, 24).getBytes("ISO8859-1");

	    // toHexString followed by a base-16 parse returns the char's code unchanged; for example,
	    // char 0x15 gives "15", which parses to 21.
	    version = Integer.valueOf(Integer.toHexString(input.charAt(26)), 16);

	    model = Integer.valueOf(Integer.toHexString(input.charAt(27)), 16);

	    this.activeType = JFLActiveType.getActiveType(model);

	    int operadora = Integer.valueOf(Integer.toHexString(input.charAt(28)), 16);

	    JFLOperatorType operatorType = JFLOperatorType.getOperatorType(operadora);

	    String clientAccount = "";

	    // Same two-digit hex rendering as the MAC; account bytes 0x12 and 0x34 give account 1234.
	    for (byte b : acc) {
		String s = Integer.toHexString(b);

		if (s.length() == 1) {
		    s = "0" + s;
		} else if (s.length() > 2) {
		    s = s.substring(s.length() - 2, s.length());
		}

		clientAccount += s.toUpperCase();
	    }

	    byte response = IMEI_VALIDATION_OK;

	    List<Central> centralsIMEI = facade.getCentralsByImei(this.IMEI, getReceptor().getCompany().getId());

	    // When the combined IMEI and MAC identity is unknown, the bare 15-digit IMEI is tried and
	    // kept if it matches. A MAC-only identity has 12 characters and gets no retry.
	    if (centralsIMEI.isEmpty() && this.IMEI.length() > 15) {
		String imeiOnly = this.IMEI.substring(0, 15);
		centralsIMEI = facade.getCentralsByImei(imeiOnly, getReceptor().getCompany().getId());
		if (!centralsIMEI.isEmpty()) {
		    this.IMEI = imeiOnly;
		}
	    }

	    String msg;

	    if (centralsIMEI != null && centralsIMEI.size() > 0) {

		centrals = centralsIMEI;

		// Computed only when centrals are found; until then keep-alive answers carry 0.
		keepAlivePeriod = (char) getKeepAlivePeriod();

		// Probe built from the packet's account and the receptor's company; List.contains finds it
		// through Central.equals.
		Central central = new Central();
		central.setId(clientAccount);
		central.setIdCompany(getReceptor().getCompany().getId());

		if (centrals.contains(central)) {

		    setCentral(central);

		    // The notified set is cleared first, so each distinct central id is updated and
		    // announced once per identification packet, even if the list repeats an id.
		    clearNotifiedCentrals();

		    for (Central c : centrals) {

			if (c.equals(central)) {
			    // The probe has no customer id of its own, so it takes the one from the matching
			    // stored central.
			    central.setIdCustomer(c.getIdCustomer());
			}

			if (!isNotified(c.getId())) {

			    facade.updatePanelVersionAndModel(activeType == null ? null : activeType.getName(), Integer.toHexString(version), c.getIdCustomer());
			    setOperatorType(operatorType, facade, c);

			    addNotifiedCentral(c.getId());

			    GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());

			    processIdentification(data);
			}
		    }

		    setIdentified(true);

		    msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_IMEI_ACCOUNT_ARGS, this.IMEI, central.getId());

		    // Byte 29 carries the communication-path flags; only an authenticated panel updates
		    // them.
		    handleCommunicationMean(input.getBytes("ISO8859-1")[29]);

		    logger.debug("Cliente autenticado com sucesso:  Conta: " + central.getId());
		} else {
		    // The IMEI is known but the account is not among its centrals. A failure is recorded,
		    // and the message names the first registered account.
		    GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), this.IMEI, Integer.valueOf(3), getReceptor());
		    failure.setId(idAutenticationFailure);

		    idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());

		    msg = I18NUtils.getString(I18N_A_M.IDENTIFICATION_REFUSED_DIFFERENT_ACCOUNT_ARGS, clientAccount, centrals.get(0).getId());

		    TcpSocketListener.insertFailure(getSocket(), failure);
		}
	    } else {
		// No central has this identity at all, so the failure is recorded with a different code
		// than the account mismatch above.
		GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount, getReceptor().getCompany().getId(), this.IMEI, Integer.valueOf(1), getReceptor());
		failure.setId(idAutenticationFailure);

		idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());

		msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, this.IMEI);

		TcpSocketListener.insertFailure(getSocket(), failure);
	    }

	    // Sent for accepted and refused panels alike once the noise filter has passed.
	    sendByteResponse(response);

	    logger.info(msg);
	    addInterfaceMessage(msg);

	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".handleIMEI: " + LogUtils.getExceptionMessage(e));
	    throw new IOException(e);
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

    }

    private void setOperatorType(JFLOperatorType operatorType, GPRSFacade facade, Central c) throws Exception {
	// Writes the carrier only when the panel reported one; the NAO_ENCONTRADA code is just logged.
	if (JFLOperatorType.NAO_ENCONTRADA.getOperatorType() != operatorType.getOperatorType()) {
	    facade.updateCarrierOperator(c.getIdCustomer(), operatorType.getSigmaName());
	} else {
	    logger.debug("Central: " + c.getId() + " - JFL Panel could not identify the cell carrier");
	}
    }

    /**
     * Always answers with KEEP_ALIVE followed by keepAlivePeriod as a char; a period of 4 sends
     * 0x40 then 0x04. Only an identified connection then marks each distinct central connected and
     * posts interface messages. Errors are logged and not thrown, so a database failure does not
     * end the connection.
     */
    public void handleKeepAlive() {

	GPRSFacade facade = null;

	try {

	    facade = getBorrowGPRSFacadeFromFacadePool();

	    String response = KEEP_ALIVE + "" + keepAlivePeriod;

	    sendResponse(response);

	    if (isIdentified()) {

		clearNotifiedCentrals();

		for (Central central : centrals) {

		    if (!isNotified(central.getId())) {

			addNotifiedCentral(central.getId());

			central.setStatusConexaoGPRS(1);
			central.setLastGPRSReception(null);
			facade.updateConnectionStatus(central, true);
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, getCentral().getId()));
			addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, getCentral()));
		    }
		}
	    }

	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".handleKeepAlive: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

    }

    /**
     * Parses an event packet, checks its account against the loaded centrals, stores it and
     * acknowledges with the same two chars as a keep-alive. The acknowledgment is sent only after
     * processEvent returns, so an exception there is logged and leaves the event unacknowledged. A
     * refused event is still acknowledged by handleRefusedEvent.
     */
    public void handleEvent(String input) {

	GPRSFacade facade = null;

	Central central = null;

	try {

	    facade = getBorrowGPRSFacadeFromFacadePool();

	    // Rewritten before getEvent, so the stored event code carries the substituted letter.
	    String treatedInput = treatInput(input);
	    String response = Character.toString(KEEP_ALIVE) + Character.toString(keepAlivePeriod);

	    setEvent(getEvent(treatedInput));

	    central = populateEventAccount();

	    // centrals is null when no identification packet on this connection found any central.
	    if (centrals == null || !centrals.contains(central)) {
		handleRefusedEvent(response, facade);
		return;
	    }

	    // Because centrals is loaded even after an account mismatch, an event whose account
	    // matches can still identify the connection here.
	    populateUnidentifiedCentral(central);

	    Central centralByPartition = getCentralByPartition(centrals, central);

	    GPRSReceptedData data = null;

	    // When getCentralByPartition finds no stored central for this probe, the record is built
	    // from the event's account and the first central's company.
	    if (centralByPartition == null) {
		data = new GPRSReceptedData(getEvent().getAccount(), centrals.get(0).getIdCompany(), treatedInput, 17, getReceptor().getPort(), getId());
	    } else {
		data = new GPRSReceptedData(centralByPartition, treatedInput, 17, getReceptor().getPort(), getId());
	    }

	    data.setReceptorName(getReceptor().getName());

	    processEvent(data);

	    sendResponse(response);
	    addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, getEvent().toLegendedString()));
	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".handleEvent: " + LogUtils.getExceptionMessage(e));
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

    }

    /**
     * Does nothing once identified. Otherwise it repeats handleIMEI's identification steps for the
     * event's account, without updating version, model or carrier.
     */
    private void populateUnidentifiedCentral(Central central) throws ProcessEventException {
	if (!isIdentified()) {

	    setCentral(central);

	    clearNotifiedCentrals();

	    for (Central c : centrals) {

		if (c.equals(central)) {
		    central.setIdCustomer(c.getIdCustomer());
		}

		if (!isNotified(c.getId())) {

		    addNotifiedCentral(c.getId());

		    GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());

		    processIdentification(data);
		}
	    }

	    setIdentified(true);

	    logger.debug(I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG, central.getId()));
	}
    }

    /**
     * Probe central built from the event's account and the receptor's company, with the partition
     * passed through Utils.completeWithZeros to length 3.
     */
    private Central populateEventAccount() {
	Central central = new Central();
	central.setId(getEvent().getAccount());
	central.setIdCompany(getReceptor().getCompany().getId());
	central.setPartition(Utils.completeWithZeros(getEvent().getPartition(), 3));
	return central;
    }

    /**
     * The panel is acknowledged even for a refused event. Before identification, a mismatched
     * account is recorded as an authentication failure with the same code handleIMEI uses for an
     * account mismatch; after identification it is only reported.
     */
    private void handleRefusedEvent(String response, GPRSFacade facade) {
	sendResponse(response);

	String msg = null;

	if (centrals == null) {
	    msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, getEvent().toLegendedString());
	} else {
	    if (!isIdentified()) {
		GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getEvent().getAccount(), getReceptor().getCompany().getId(), IMEI, Integer.valueOf(3), getReceptor());
		failure.setId(idAutenticationFailure);

		idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());

		msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(), idsCentralsToString(centrals));

		TcpSocketListener.insertFailure(getSocket(), failure);
	    } else {
		msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_DIFFERENT_ACCOUNT_ARGS, getEvent().getAccount(), idsCentralsToString(centrals));
	    }
	    logger.info(msg);
	    addInterfaceMessage(msg);
	}
    }

    /**
     * Char offsets: account 1-4, event code 5-8, partition 9-10, aux 11-13. For treated chars 1-13
     * of 1234E13001005 the result is account 1234, code E130, partition 01 and aux 005. Input too
     * short leaves the fields set so far and the rest unset, since the exception is only logged.
     */
    private Event getEvent(String input) throws InvalidEventException {

	Event event = null;

	try {
	    event = new Event();
	    event.setAccount(input.substring(1, 5));
	    event.setEventCode(input.substring(5, 9));
	    event.setPartition(input.substring(9, 11));
	    event.setAux(input.substring(11, 14));
	} catch (Exception ex) {
	    logger.error(getClassNameForLogs() + ".getEvent: " + LogUtils.getExceptionMessage(ex));
	}

	return event;
    }

    private char getHeader(String input) {
	return input.charAt(0);
    }

    /**
     * Char 5 is the first char of the event code: 1 becomes E and 3 becomes R through
     * substituiCharPosicao, and any other char is kept. For example, code 1130 becomes E130.
     */
    private String treatInput(String input) {
	switch (input.charAt(5)) {
	case '1':
	    input = substituiCharPosicao(input, 5, 'E');
	    break;
	case '3':
	    input = substituiCharPosicao(input, 5, 'R');
	    break;
	}
	return input;
    }

    @Override
    public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
	ReceptedDataFacade facade = null;

	try {
	    // Every central of the IMEI is marked connected before the event row is written.
	    updateConnectionStatusForConnectedCentrals();
	    ReceptedData rd = new ReceptedData();
	    rd.setData(data.getData());
	    rd.setIdCentral(data.getIdCentral());
	    rd.setPort(data.getPort());
	    rd.setIdReceptor(Config.getDefaultReceptorType());
	    rd.setAux(data.getMessage().substring(11, 14));
	    rd.setIdCompany(data.getIdCompany());
	    rd.setEvent(data.getMessage().substring(5, 9));
	    rd.setPartition(data.getMessage().substring(9, 11));
	    rd.setReceptorName(data.getReceptorName());
	    rd.setIdCustomer(data.getIdCustomer());

	    facade = FacadePool.getInstance().borrowReceptedDataFacade();
	    facade.insertReceptedData(rd);
	} catch (SQLException e) {
	    logger.error(getClassNameForLogs() + ".processEvent 1: " + LogUtils.getExceptionMessage(e));
	    throw e;
	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".processEvent 2: " + LogUtils.getExceptionMessage(e));
	    throw new InvalidEventException();
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}
    }

    /**
     * Unlike handleKeepAlive, adds to the notified set without clearing it and updates every
     * central in the list. Errors, including a null centrals list, are logged and swallowed.
     */
    private void updateConnectionStatusForConnectedCentrals() throws Exception {

	GPRSFacade facade = null;

	try {
	    facade = getBorrowGPRSFacadeFromFacadePool();

	    for (Central c : centrals) {

		addNotifiedCentral(c.getId());

		c.setStatusConexaoGPRS(1);
		c.setLastGPRSReception(null);

		facade.updateConnectionStatus(c, true);
	    }

	} catch (Exception e) {

	    logger.error(LogUtils.getExceptionMessage(e));

	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

    }

    @Override
    public void closeReader() {
	// An IOException on close is swallowed, so callers never see it.
	try {
	    getSocket().getInputStream().close();
	} catch (IOException e) {
	}
    }

    // Smallest keep alive failure period among the centrals, minus one, never below 1
    private short getKeepAlivePeriod() {
	// Starting at 21 means no centrals, or only periods above 20, yield 20. Example: periods 10
	// and 5 give 4, and a minimum of 1 or less gives 1. handleIMEI narrows the result to a char
	// for the wire.
	short min = 21;

	if (centrals != null) {
	    for (Central c : centrals) {
		if (c.getKeepAliveFailurePeriod() < min) {
		    min = c.getKeepAliveFailurePeriod();
		}
	    }
	}

	if (min > 1) {
	    return (short) (min-1);
	} else {
	    return 1;
	}

    }

    @Override
    public void generateJFLActive20DateCommand(Central central, Calendar cal) throws Exception {

	String cmd = "B3CADB";

	if (cal.get(Calendar.SECOND) < 10) {
	    cmd += "0" + cal.get(Calendar.SECOND);

	} else {
	    cmd += "" + cal.get(Calendar.SECOND);
	}

	if (cal.get(Calendar.MINUTE) < 10) {
	    cmd += "0" + cal.get(Calendar.MINUTE);
	} else {
	    cmd += "" + cal.get(Calendar.MINUTE);
	}

	if (cal.get(Calendar.HOUR_OF_DAY) < 10) {
	    cmd += "0" + cal.get(Calendar.HOUR_OF_DAY);
	} else {
	    cmd += "" + cal.get(Calendar.HOUR_OF_DAY);
	}

	if (cal.get(Calendar.DAY_OF_MONTH) < 10) {
	    cmd += "0" + cal.get(Calendar.DAY_OF_MONTH);
	} else {
	    cmd += "" + cal.get(Calendar.DAY_OF_MONTH);
	}
	// Calendar.MONTH counts from 0, hence the +1.
	if (cal.get(Calendar.MONTH) + 1 < 10) {
	    cmd += "0" + (cal.get(Calendar.MONTH) + 1);
	} else {
	    cmd += "" + (cal.get(Calendar.MONTH) + 1);
	}
	// substring(2) keeps the last two digits of a four-digit year.
	cmd += String.valueOf(cal.get(Calendar.YEAR)).substring(2);
	insertData(central, cmd);
    }

    @Override
    public void generateJFLActive20Command(Central central, String tipo, String cmd1, String cmd2, String cmd3, String cmd4) throws Exception {
	String cmd = buildCommand(tipo, cmd1, cmd2, cmd3, cmd4);
	insertData(central, cmd + Utils.xor(cmd));
    }

    /**
     * Left-pads tipo and cmd1 to cmd3 with zeros to two characters. Longer values are kept whole,
     * and cmd4 is appended as given. Example: tipo 1, cmd1 A, cmd2 00, cmd3 5, cmd4 FF give
     * B336010A0005FF.
     */
    public String buildCommand(String tipo, String cmd1, String cmd2, String cmd3, String cmd4) {
	while (tipo.length() < 2) {
	    tipo = "0" + tipo;
	}

	while (cmd1.length() < 2) {
	    cmd1 = "0" + cmd1;
	}

	while (cmd2.length() < 2) {
	    cmd2 = "0" + cmd2;
	}

	while (cmd3.length() < 2) {
	    cmd3 = "0" + cmd3;
	}

	String cmd = "B336" + tipo + cmd1 + cmd2 + cmd3 + cmd4;

	return cmd;
    }

    @Override
    public void generateJFLActive20InfoCommand(Central central) throws Exception {
	// Fixed info request; the Utils.xor checksum is appended before storing.
	String cmd = "B3930000000000";
	insertData(central, cmd + Utils.xor(cmd));
    }

    @Override
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {

	GPRSFacade facade = null;

	try {
	    facade = getBorrowGPRSFacadeFromFacadePool();
	    List<Socket> sockets = getListSocketByCentralId(facade, data);

	    if (!sockets.isEmpty()) {

		SocketReceptor lastCommunicationSocket = getLastSocketReceptorUsedAtCommunication(sockets);

		if (lastCommunicationSocket != null) {

		    // setSocket redirects this instance's later writes, including a queue's first command,
		    // to the chosen connection.
		    setSocket(lastCommunicationSocket.getSocket());

		    String cmd = data.getMessage();

		    if (isQueueOfCommandsToExecute(cmd)) {
			Central centralForQueue = lastCommunicationSocket.getTCPProtocol().getCentral();
			createCommandQueueAndSendFirstCommand(data, centralForQueue);
		    } else {
			byte[] byteArray = prepareByteArrayCommand(cmd);
			sendByteResponse(byteArray);
		    }

		}

	    }
	} catch (Exception e) {
	    throw new ProcessEventException(e);
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

    }

    protected GPRSFacade getBorrowGPRSFacadeFromFacadePool() {
	return FacadePool.getInstance().borrowGPRSFacade();
    }

    /**
     * Converts hex text to bytes two digits at a time, so B336 gives (byte)0xB3 and (byte)0x36.
     * The text must have even length and contain only hex digits, or substring or Integer.valueOf
     * throws. Date commands first get 36 zeros (18 bytes) and a Utils.xor checksum appended.
     */
    private byte[] prepareByteArrayCommand(String cmd) throws NumberFormatException {
	if (cmd.startsWith("B3CADB")) {
	    cmd += "000000000000000000000000000000000000";
	    cmd += Utils.xor(cmd);
	}

	byte[] byteArray = new byte[cmd.length() / 2];

	for (int i = 0; i < cmd.length(); i += 2) {
	    byteArray[i / 2] = Integer.valueOf(cmd.substring(i, i + 2), 16).byteValue();
	}
	return byteArray;
    }

    /**
     * Keeps the receptor with the newest last-communication date; on a tie the earlier socket in
     * the list wins because after is strict.
     */
    private SocketReceptor getLastSocketReceptorUsedAtCommunication(List<Socket> sockets) {

	SocketReceptor lastCommunicationSocket = null;

	for (Socket socket : sockets) {

	    SocketReceptor socketReceptor = getSocketReceptorBySocket(socket);

	    if (lastCommunicationSocket == null || socketReceptor.getLastCommunicationDate().after(lastCommunicationSocket.getLastCommunicationDate())) {

		lastCommunicationSocket = socketReceptor;
	    }

	}

	return lastCommunicationSocket;
    }

    protected SocketReceptor getSocketReceptorBySocket(Socket socket) {
	SocketReceptor socketReceptor = TcpSocketListener.getSocketReceptorBySocket(socket);
	return socketReceptor;
    }

    /**
     * Collects the open sockets of every central sharing the IMEI; a central without a socket list
     * is skipped.
     */
    protected List<Socket> getListSocketByCentralId(GPRSFacade facade, GPRSReceptedData data) {
	List<Central> list = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());

	List<Socket> sockets = new ArrayList<Socket>();

	for (Central c : list) {
	    List<Socket> s = getSocketListByIdCentral(c);

	    if (s != null) {
		sockets.addAll(s);
	    }

	}
	return sockets;
    }

    protected List<Socket> getSocketListByIdCentral(Central c) {
	List<Socket> s = TcpSocketListener.getSocketsByIdCentral(c);
	return s;
    }

    /**
     * Parses a status reply held as hex text into two-digit fields from offset 2 on: zone state,
     * bypass, st, pb, ot, four permission bytes, battery, signal, time and date, partition
     * accounts and zone enable. Bit fields are reversed after Utils.hexToBinary so index 0 is the
     * last digit of its output. The rendered text is stored through addMessageResponse, and the
     * communication path, signal level and partition and PGM states are written to the database.
     */
    void handleCommand(String input) {

	String zn1 = reverse(Utils.hexToBinary(input.substring(2, 4)));
	String zn2 = reverse(Utils.hexToBinary(input.substring(4, 6)));
	String zn3 = reverse(Utils.hexToBinary(input.substring(6, 8)));
	String bp1 = reverse(Utils.hexToBinary(input.substring(8, 10)));
	String bp2 = reverse(Utils.hexToBinary(input.substring(10, 12)));
	String bp3 = reverse(Utils.hexToBinary(input.substring(12, 14)));
	String st = reverse(Utils.hexToBinary(input.substring(14, 16)));
	String pb = reverse(Utils.hexToBinary(input.substring(16, 18)));
	String ot = reverse(Utils.hexToBinary(input.substring(18, 20)));
	String pm1 = reverse(Utils.hexToBinary(input.substring(20, 22)));
	String pm2 = reverse(Utils.hexToBinary(input.substring(22, 24)));
	String pm3 = reverse(Utils.hexToBinary(input.substring(24, 26)));
	String pm4 = reverse(Utils.hexToBinary(input.substring(26, 28)));
	String bt = input.substring(28, 30);
	String sn = input.substring(30, 32);
	String ss = input.substring(32, 34);
	String mi = input.substring(34, 36);
	String hh = input.substring(36, 38);
	String dd = input.substring(38, 40);
	String me = input.substring(40, 42);
	String aa = input.substring(42, 44);
	String ca1 = input.substring(44, 46);
	String ca2 = input.substring(46, 48);
	String cb1 = input.substring(48, 50);
	String cb2 = input.substring(50, 52);
	String zz1 = reverse(Utils.hexToBinary(input.substring(52, 54)));
	String zz2 = reverse(Utils.hexToBinary(input.substring(54, 56)));
	String zz3 = reverse(Utils.hexToBinary(input.substring(56, 58)));
	
	String comm = "";
	boolean batteryError = false;

	StringBuilder sb = new StringBuilder();

	String[] zonas = new String[20];
	for (int i = 0; i < zonas.length; i++) {
	    zonas[i] = I18NUtils.getString(I18N_N_Z.ZONE) + " " + (i < 9 ? "0" + (i + 1) : (i + 1)) + ": ";
	}

	// Two whole reversed bytes plus four flags of the third give 20 flags when hexToBinary returns
	// eight digits, one per entry of zonas.
	char[] zn = (zn1 + zn2 + zn3.substring(0, 4)).toCharArray();
	for (int i = 0; i < zn.length; i++) {
	    zonas[i] += (zn[i] == '0' ? I18NUtils.getString(I18N_A_M.CLOSED_FEMALE) : I18NUtils.getString(I18N_N_Z.OPEN_FEMALE));
	}

	char[] bp = (bp1 + bp2 + bp3.substring(0, 4)).toCharArray();
	for (int i = 0; i < bp.length; i++) {
	    zonas[i] += " | " + (bp[i] == '0' ? I18NUtils.getString(I18N_N_Z.NOT_INHIBITED) : I18NUtils.getString(I18N_A_M.INHIBITED));
	}

	// Inhibit permissions come from pm2 to pm4; pm1 holds the partition B, buzzer and PGM
	// permission flags read further down.
	char[] pm = (pm2 + pm3 + pm4.substring(0, 4)).toCharArray();
	for (int i = 0; i < pm.length; i++) {
	    zonas[i] += " | " + (pm[i] == '0' ? I18NUtils.getString(I18N_N_Z.WITHOUT_PERMISSION_TO_INHIBIT) : I18NUtils.getString(I18N_N_Z.PERMISSION_TO_INHIBIT));
	}

	char[] zz = (zz1 + zz2 + zz3.substring(0, 4)).toCharArray();
	for (int i = 0; i < zz.length; i++) {
	    zonas[i] += " | " + (zz[i] == '0' ? I18NUtils.getString(I18N_A_M.DISABLED_FEMALE_2) : I18NUtils.getString(I18N_A_M.ENABLED_FEMALE_2));
	}

	List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();

	sb.append(I18NUtils.getString(I18N_N_Z.PARTITION_A)).append(": ");
	// The stay flag is checked before the armed flag, so a partition with both flags set is
	// reported as disarmed stay with state 0.
	if ('1' == st.charAt(1)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(" Stay");
	    partitionsStatus.add(new PartitionStatus(1, 0));
	} else if ('0' == st.charAt(0)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISARMED));
	    partitionsStatus.add(new PartitionStatus(1, 0));
	} else {
	    sb.append(I18NUtils.getString(I18N_A_M.ARMED));
	    partitionsStatus.add(new PartitionStatus(1, 1));
	}
	sb.append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PARTITION_B)).append(": ");
	if ('1' == st.charAt(3)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISARMED)).append(" Stay");
	    partitionsStatus.add(new PartitionStatus(2, 0));
	} else if ('0' == st.charAt(2)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISARMED));
	    partitionsStatus.add(new PartitionStatus(2, 0));
	} else {
	    sb.append(I18NUtils.getString(I18N_A_M.ARMED));
	    partitionsStatus.add(new PartitionStatus(2, 1));
	}
	
	List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
	sb.append("\n");
	// Flags 4 to 7 of st are PGM 1 to 4, each rendered as text and queued as a PgmStatus of 0 or
	// 1.
	sb.append(I18NUtils.getString(I18N_N_Z.PGM)).append("1: ").append('0' == st.charAt(4) ? I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER)).append("\n");
	
	pgmStatus.add(new PgmStatus(1, st.charAt(4) == '0' ? 0 : 1));
	
	sb.append(I18NUtils.getString(I18N_N_Z.PGM)).append("2: ").append('0' == st.charAt(5) ? I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER)).append("\n");
	
	pgmStatus.add(new PgmStatus(2, st.charAt(5) == '0' ? 0 : 1));
	
	sb.append(I18NUtils.getString(I18N_N_Z.PGM)).append("3: ").append('0' == st.charAt(6) ? I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER)).append("\n");
	
	pgmStatus.add(new PgmStatus(3, st.charAt(6) == '0' ? 0 : 1));
	
	sb.append(I18NUtils.getString(I18N_N_Z.PGM)).append("4: ").append('0' == st.charAt(7) ? I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER)).append("\n");
	
	pgmStatus.add(new PgmStatus(4, st.charAt(7) == '0' ? 0 : 1));
	
	sb.append(I18NUtils.getString(I18N_A_M.AC_NETWORK)).append(": ").append('0' == pb.charAt(0) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.BATTERY)).append(": ");
	if ('0' == pb.charAt(1)) {
	    sb.append(I18NUtils.getString(I18N_N_Z.OK));
	} else {
	    sb.append(I18NUtils.getString(I18N_A_M.ERROR));
	    batteryError = true;
	}
	sb.append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.BUZZER)).append(": ").append('0' == pb.charAt(2) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.KEYBOARD)).append(": ").append('0' == pb.charAt(3) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.SENSORS)).append(": ").append('0' == pb.charAt(4) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PHONE_LINE_COLON)).append(" ").append('0' == pb.charAt(5) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(GPRS)).append(": ").append('0' == pb.charAt(6) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString("Ethernet")).append(": ").append('0' == pb.charAt(7) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");

	sb.append(I18NUtils.getString(I18N_A_M.AUXILIARY_OUTPUT)).append(": ").append('0' == ot.charAt(0) ? I18NUtils.getString(I18N_A_M.DISABLED_FEMALE) : I18NUtils.getString(I18N_A_M.ENABLED_FEMALE)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.SMS)).append(": ").append('0' == ot.charAt(1) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");
	sb.append(I18NUtils.getString(GPRS)).append(": ");
	// comm ends as GPRS when that link is connected, as ETHERNET only when GPRS is down and
	// Ethernet is connected, and empty when neither is.
	if ('0' == ot.charAt(2)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISCONNECTED_2));
	} else {
	    sb.append(I18NUtils.getString(I18N_A_M.CONNECTED));
	    comm = GPRS;
	}
	sb.append("\n");
	sb.append(I18NUtils.getString("Ethernet")).append(": ");
	if ('0' == ot.charAt(3)) {
	    sb.append(I18NUtils.getString(I18N_A_M.DISCONNECTED_2));
	} else {
	    sb.append(I18NUtils.getString(I18N_A_M.CONNECTED));
	    if (comm.isEmpty()) {
		comm = ETHERNET;
	    }
	}
	sb.append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.BUZZER)).append(" A: ").append('0' == ot.charAt(4) ? I18NUtils.getString(I18N_A_M.DISABLED_FEMALE) : I18NUtils.getString(I18N_A_M.ENABLED_FEMALE)).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.BUZZER)).append(" B: ").append('0' == ot.charAt(5) ? I18NUtils.getString(I18N_A_M.DISABLED_FEMALE) : I18NUtils.getString(I18N_A_M.ENABLED_FEMALE)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PASSWORD)).append(": ").append('0' == ot.charAt(6) ? "4 " : "6 ").append(I18NUtils.getString(I18N_A_M.DIGITS)).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.MOBILE_MODULE)).append(": ").append('0' == ot.charAt(7) ? I18NUtils.getString(I18N_N_Z.OK) : I18NUtils.getString(I18N_A_M.ERROR)).append("\n");

	sb.append(I18NUtils.getString(I18N_N_Z.PERMISSION_TO_ARM_AND_DISARM_PARTITION_B)).append(": ").append('0' == pm1.charAt(0) ? I18NUtils.getString(I18N_N_Z.NOT_ALLOWED) : I18NUtils.getString(I18N_A_M.ALLOWED)).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.BUZZER)).append(" B: ").append('0' == pm1.charAt(1) ? I18NUtils.getString(I18N_A_M.DISABLED_FEMALE_2) : I18NUtils.getString(I18N_A_M.ENABLED_FEMALE_2)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PERMISSION_TO_SWITCH_ON_AND_OFF_PGM)).append("1: ").append('0' == pm1.charAt(4) ? I18NUtils.getString(I18N_N_Z.NOT_ALLOWED) : I18NUtils.getString(I18N_A_M.ALLOWED)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PERMISSION_TO_SWITCH_ON_AND_OFF_PGM)).append("2: ").append('0' == pm1.charAt(5) ? I18NUtils.getString(I18N_N_Z.NOT_ALLOWED) : I18NUtils.getString(I18N_A_M.ALLOWED)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PERMISSION_TO_SWITCH_ON_AND_OFF_PGM)).append("3: ").append('0' == pm1.charAt(6) ? I18NUtils.getString(I18N_N_Z.NOT_ALLOWED) : I18NUtils.getString(I18N_A_M.ALLOWED)).append("\n");
	sb.append(I18NUtils.getString(I18N_N_Z.PERMISSION_TO_SWITCH_ON_AND_OFF_PGM)).append("4: ").append('0' == pm1.charAt(7) ? I18NUtils.getString(I18N_N_Z.NOT_ALLOWED) : I18NUtils.getString(I18N_A_M.ALLOWED)).append("\n");
	// With the battery flag in error the level shows --; otherwise bt is parsed as hex and passed
	// to getBatteryString.
	sb.append(I18NUtils.getString(I18N_N_Z.SIGNAL_LEVEL_OF_THE_BATTERY)).append(": ").append(batteryError ? "--" : getBatteryString(Integer.valueOf(bt, 16))).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON)).append(" ").append(sn).append("\n");
	Calendar cal = Calendar.getInstance();
	// Date fields are parsed as decimal, so each pair must be digits. The year is 2000 + aa, and
	// the month is shifted to Calendar's zero base.
	cal.set(2000 + Integer.valueOf(aa), Integer.valueOf(me) - 1, Integer.valueOf(dd), Integer.valueOf(hh), Integer.valueOf(mi), Integer.valueOf(ss));
	sb.append(I18NUtils.getString(I18N_A_M.DATE_COLON)).append(" ").append(new SimpleDateFormat(I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT)).format(cal.getTime())).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.ACCOUNT_OF_THE_PARTITION)).append(" A: ").append(ca1).append(ca2).append("\n");
	sb.append(I18NUtils.getString(I18N_A_M.ACCOUNT_OF_THE_PARTITION)).append(" B: ").append(cb1).append(cb2);

	StringBuilder msg = new StringBuilder();
	for (int i = 0; i < zonas.length; i++) {
	    msg.append(zonas[i]).append("\n");
	}
	msg.append(sb);
	
	
	this.meioComunicacao = comm;
	updateCommunicationMean();

	// sn is parsed as a decimal byte, so a field such as 1A throws NumberFormatException before
	// any response is stored.
	nivelSinal = Byte.valueOf(sn);
	updateSignLevel();

	// Partition states feed the ARM, DISARM and STATUS responses and PGM states the three PGM
	// responses; both are stored through mySecurityFacade.
	MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(centrals, partitionsStatus, new MySecurityCommandType[]{MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS}, ReceptorType.JFL_ACTIVE20);
	
	mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	
	 MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.
		getInstancePgmStatus(getCentrals(), pgmStatus, new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE}, ReceptorType.JFL_ACTIVE20);

	mySecurityFacade.updateMySecurityResponse(mySecurityPgmResponse);
	
	// The rendered text is stored last, after the database and response updates above.
	addMessageResponse(msg.toString());
    }

    private void handleCommandDateOk() {
	addMessageResponse(I18NUtils.getString(I18N_A_M.DATE_AND_TIME_CHANGED_SUCCESSFULLY));
    }

    private void handleCommandDateError() {
	addMessageResponse(I18NUtils.getString(I18N_N_Z.THERE_WAS_AN_ERROR_SENDING_DATE_AND_TIME));
    }

    protected void handleCommandGPRSInfo(String data) {
	StringBuilder msg = handleGprsInfoBytes(data);
	addMessageResponse(msg.toString());
    }

    /**
     * Char 2 is the signal, char 3 the carrier code and byte 4 the SIM and IP flags. The signal's
     * hex digits are shown as text and then parsed as a decimal byte, so 0x15 shows 15 and stores
     * 15. Byte 4 padded to eight binary digits reads 00000010 for 0x02, so index 6 selects IP 2
     * and index 5 selects SIM CARD 1.
     */
    protected StringBuilder handleGprsInfoBytes(String data) throws NumberFormatException {
	String signal = Integer.toHexString(data.charAt(2));

	String operator = getOperatorName(data);

	String byte5 = Integer.toBinaryString(data.getBytes()[4]);

	while (byte5.length() < 8) {
	    byte5 = "0" + byte5;
	}

	String ip = byte5.charAt(6) == '0' ? "IP 1" : "IP 2";

	// Must run before buildGprsInfoMessage, which reads the simCard field it sets.
	getSimcardNumber(byte5);

	StringBuilder msg = buildGprsInfoMessage(signal, operator, ip);

	nivelSinal = Byte.valueOf(signal);

	updateSignLevel();
	return msg;
    }

    protected StringBuilder buildGprsInfoMessage(String signal, String operator, String ip) {
	StringBuilder msg = new StringBuilder(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON)).append(" ").append(signal).append("\n");
	msg.append(I18NUtils.getString(I18N_N_Z.OPERATOR_FEMALE_COLON)).append(" ").append(operator).append("\n");
	msg.append(I18NUtils.getString(I18N_A_M.IP_COLON)).append(" ").append(ip).append("\n");
	msg.append("SIM CARD: ").append(simCard);
	return msg;
    }

    protected void getSimcardNumber(String byte5) {
	if (byte5.charAt(5) == '0') {
	    simCard = "SIM CARD 1";
	} else {
	    simCard = "SIM CARD 2";
	}
    }

    /**
     * Integer.valueOf(char) widens to the char's code. Codes 0 to 5 pick fixed carrier names, 6
     * and 7 pick localized strings, and any other code stays ???.
     */
    protected String getOperatorName(String data) {
	String operator = "???";
	switch (Integer.valueOf(data.charAt(3))) {
	case 0:
	    operator = "VIVO";
	    break;
	case 1:
	    operator = "BRASIL TELECOM";
	    break;
	case 2:
	    operator = "CLARO";
	    break;
	case 3:
	    operator = "OI";
	    break;
	case 4:
	    operator = "TIM";
	    break;
	case 5:
	    operator = "TELEMIG";
	    break;
	case 6:
	    operator = I18NUtils.getString(I18N_N_Z.NOT_FOUND_FEMALE);
	    break;
	case 7:
	    operator = I18NUtils.getString(I18N_A_M.CUSTOM_OPERATOR_FEMALE);
	    break;
	}
	return operator;
    }

    /**
     * Prefixes the text with the current time and with the company, account and partition of the
     * first central, then stores it as a GPRSResponse for that central's customer. centrals must
     * be loaded and non-empty. Database errors are logged, not rethrown.
     */
    void addMessageResponse(String msg) {
	StringBuilder header = new StringBuilder();
	header.append(DateUtils.nowToString());
	header.append(" - ").append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
	header.append(this.centrals.get(0).getIdCompany());
	header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
	header.append(this.centrals.get(0).getId());
	header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
	header.append(this.centrals.get(0).getPartition());
	header.append("\n");

	GPRSResponse response = new GPRSResponse();
	response.setCdCliente(this.centrals.get(0).getIdCustomer().intValue());
	response.setMensagem(header.toString() + msg);
	response.setTipoReceptora(getReceptor().getType().getValue());

	GPRSFacade gprsFacade = null;

	try {
	    gprsFacade = getBorrowGPRSFacadeFromFacadePool();
	    gprsFacade.insertGPRSResponse(response);
	} catch (Exception ex) {
	    logger.error("JFLActive20Protocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
	} finally {
	    FacadePool.getInstance().returnFacade(gprsFacade);
	}
    }

    /**
     * Stores the command text for the central with the default port. The facade is returned
     * whatever happens, and any failure is rethrown to the generate method's caller.
     */
    private GPRSReceptedData insertData(Central central, String message) throws Exception {
	GPRSReceptedData data = null;
	GPRSFacade facade = null;

	try {
	    data = new GPRSReceptedData(central.getId(), central.getIdCompany(), message, 8, Config.getDefaultPort(), getId());
	    facade = getBorrowGPRSFacadeFromFacadePool();
	    facade.insertGPRSReceptedData(data, central);
	} catch (Exception e) {
	    throw e;
	} finally {
	    FacadePool.getInstance().returnFacade(facade);
	}

	return data;
    }

    /**
     * Writes meioComunicacao for every central of the IMEI; failures are only logged.
     */
    void updateCommunicationMean() {
	GPRSFacade facade = null;

	try {
	    facade = getBorrowGPRSFacadeFromFacadePool();
	    facade.updateCommunicationMean(getCentralsIds(centrals), this.meioComunicacao);
	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".updateCommunicationMean: " + LogUtils.getExceptionMessage(e));
	} finally {
	    if (facade != null) {
		FacadePool.getInstance().returnFacade(facade);
	    }
	}
    }

    /**
     * Callers set nivelSinal first; a null value fails inside the try and is only logged.
     */
    void updateSignLevel() {
	GPRSFacade facade = null;

	try {
	    facade = getBorrowGPRSFacadeFromFacadePool();
	    facade.updateSignLevel(getCentralsIds(centrals), this.nivelSinal.intValue());
	} catch (Exception e) {
	    logger.error(getClassNameForLogs() + ".updateSignLevel: " + LogUtils.getExceptionMessage(e));
	} finally {
	    if (facade != null) {
		FacadePool.getInstance().returnFacade(facade);
	    }
	}
    }

    private String reverse(String s) {
	return new StringBuilder(s).reverse().toString();
    }

    /**
     * Returns 0% only when level equals the value tied to the panel's version and model, and 100%
     * for any other level, version or model. Example: version 5, model 0x12 and level 304 give 0%,
     * while level 305 gives 100%. In version 5, models 0x1A to 0x1F reach no branch that can
     * return 0%.
     */
    private String getBatteryString(int level) {

	switch (version) {
	case 0:
	case 4:

	    if (model >= 0x10 && level == 309) {
		return "0%";
	    }

	    break;
	case 5:

	    if (model >= 0x10 && model <= 0x14) {
		if (level == 304) {
		    return "0%";
		}

		break;
	    } else if (model >= 0x15 && model <= 0x19) {

		if (level == 68) {
		    return "0%";
		}

		break;
	    }
	    if (model >= 0x20 && level == 327) {
		return "0%";
	    }

	    break;
	case 6:
	    if (model >= 0x10 && model <= 0x14) {
		if (level == 304) {
		    return "0%";
		}

		break;
	    } else if (model >= 0x15) {

		if (level == 68) {
		    return "0%";
		}
		break;
	    }

	    break;
	case 30:
	    if (model >= 0x10 && level == 327) {
		return "0%";
	    }

	    break;
	}
	return "100%";
    }

    @Override
    public String getMeioComunicacao() {
	return meioComunicacao;
    }

    @Override
    public Byte getNivelSinal() {
	return nivelSinal;
    }

    public List<Central> getCentrals() {
	return centrals;
    }

    protected String getClassNameForLogs() {
	return getClass().getSimpleName();
    }

    /**
     * Char 5 of Utils.byteToBinary's output set to 1 selects GPRS; any other value selects
     * ETHERNET.
     */
    private void handleCommunicationMean(byte status) {
	String binaryStatus = Utils.byteToBinary(status);

	meioComunicacao = binaryStatus.charAt(5) == '1' ? GPRS : ETHERNET;

	updateCommunicationMean();

    }

    /**
     * The brackets form a character class, so the test passes when the message holds any single
     * one of its characters, such as {. Decimal digits and uppercase hex digits are not in it, so
     * uppercase hex command strings take the direct-send branch.
     */
    public boolean isQueueOfCommandsToExecute(String data) {
	return data != null && data.matches(".*[{.*label.*commandString.*}].*");
    }

    /**
     * Only an INHIBT_ARM_ZONE queue is handled. Each requested zone is marked worked when the
     * panel reports it inhibited, and the queue is then removed; other queue types stay
     * registered.
     */
    protected void processResponseFromQueueCommand(List<GPRSZone> zones, Central centralForQueue) {

	QueueCommandState manager = stateCommandQueue.get(getIdForQueue(centralForQueue));

	if (manager == null) {
	    return;
	}

	if (MySecurityCommandType.INHIBT_ARM_ZONE.equals(manager.getMainCommandType())) {

	    for (GPRSZone zone : zones) {

		if (manager.hasZone(zone.getNumber())) {

		    if (zone.isInhibited()) {
			zone.setWorked(Boolean.TRUE);
		    } else {
			zone.setWorked(Boolean.FALSE);
		    }
		}
	    }

	    stateCommandQueue.remove(getIdForQueue(centralForQueue));
	}

    }

    /**
     * Exposes the static map itself, so changes made through it reach every instance.
     */
    protected Map<Long, QueueCommandState> getStateCommandQueue() {
	return stateCommandQueue;
    }

    /**
     * The state is registered under the customer id before the first command goes out, so a reply
     * that arrives at once is found by processQueue.
     */
    private void createCommandQueueAndSendFirstCommand(GPRSReceptedData data, Central centralForQueue) throws Exception {
	QueueCommandState manager = queueManager.createQueueCommandStateWithCommands(convertMessageToListCommand(data));
	stateCommandQueue.put(getIdForQueue(centralForQueue), manager);

	QueueCommand commandRunning = manager.nextCommandFromQueue();

	super.sendByteResponse(commandRunning.getCommand());
    }

    /**
     * ObjectMapper.readValue throws an IOException subclass when the message is not JSON matching
     * CommandVO.
     */
    protected CommandVO convertMessageToListCommand(GPRSReceptedData data) throws IOException {
	return new ObjectMapper().readValue(data.getMessage(), CommandVO.class);
    }

    /**
     * Tells the queue manager to encode each step with the same hex conversion as direct sends.
     * Only a command labelled INHIBT_ARM_ZONE gets a JFLV3ZoneInhibitedQueueValidator over the
     * requested zones; any other label gets null.
     */
    public CommandAndValidatorBuilderToQueue builderCommandToQueue() {
	return new CommandAndValidatorBuilderToQueue() {
	    @Override
	    public byte[] prepareDataForProcessCommand(String cmd) throws NumberFormatException {
		return prepareByteArrayCommand(cmd);
	    }

	    @Override
	    public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(Command command, CommandVO commandVO) {

		int[] zones = commandVO.getZones();
		ValidatorToNextQueueCommand validator = null;

		if (MySecurityCommandType.INHIBT_ARM_ZONE.name().equals(command.getLabel())) {
		    validator = new JFLV3ZoneInhibitedQueueValidator(zones);
		}

		return validator;
	    }
	};
    }

    /**
     * Lets subclasses advance a queue the same way processQueue does.
     */
    protected boolean processQueueCommand(QueueCommandState queue, String input) {
	return queueManager.processQueueCommandState(queue, input);
    }

}
