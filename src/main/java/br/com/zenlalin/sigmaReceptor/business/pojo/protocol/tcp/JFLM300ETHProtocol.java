/*
 * Handles the TCP conversation with one panel connection. Raw socket bytes are read in 10-byte
 * chunks and turned into hex text, then into a character string, and the first byte picks a
 * handler: connection, event, keep-alive, clock request, command replies or programmer traffic. A
 * connection frame authenticates the panel by its MAC against stored centrals. It also fills the
 * shared centrals list, keep-alive period and version that the event, keep-alive and reply
 * handlers rely on, so that frame is expected first. Events are stored through pooled facades and
 * acknowledged with a keep-alive frame, while outgoing commands are B3-prefixed hex frames closed
 * by an XOR checksum that are either queued in the database or written to a panel's socket.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLOperatorType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Protocol implementation for the JFL M300 (Ethernet) receiver.
 */
public class JFLM300ETHProtocol extends JFLProtocol {

    /**
     * Shared by the PGM reply handling and sendMySecurityResponse to publish command results for
     * the current centrals.
     */
    MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
    
    /** Identifier of this protocol. */
    public static final int ID = 10;

    /**
     * First-byte codes of incoming frames, compared in processInput against the first byte of the
     * decoded string.
     */
    private static final byte CONNECTION = 0x21;
    private static final byte EVENT = 0x24;
    private static final byte KEEP_ALIVE = 0x40;
    /**
     * Same byte value as the 36 opcode of the download and PGM commands built below.
     */
    private static final byte RESPONSE_CMD_DOWNLOAD_PGM = 0x36;
    /**
     * -0x6D is the signed Java form of 0x93, the same byte as the 93 opcode of the status command
     * built in generateM300ETHCommand and buildCommand.
     */
    private static final byte RESPONSE_CMD_GPRS_INFO = -0x6D;
    /**
     * Single-byte reply sent after a connection frame, whether or not the MAC and account were
     * accepted.
     */
    private static final byte MAC_VALIDATION_OK = 0x2B;
    private static final byte UPDATE_DATE = 0x49;
    /**
     * -0x78 and -0x36 are the signed forms of 0x88 and 0xCA, so they can match a byte read from
     * the string.
     */
    private static final byte COMMAND_JFL_PROGRAMMER = -0x78;
    private static final byte COMMAND_JFL_PROGRAMMER_UPDATE = -0x36;

    /**
     * Separator and line break used to lay out the text of command replies.
     */
    protected static final String HIFEN = " - ";
    protected static final String BARRA_N = "\n";

    private BufferedReader reader;
    /**
     * Centrals registered for the connected MAC. It is null until a connection frame matches and
     * is replaced by a single central in updateMySecuityStatusCommand. Event, keep-alive and reply
     * handlers read it, and addMessageResponse uses its first entry.
     */
    private List<Central> centrals;
    
    /**
     * Hex form of the six MAC bytes from the last connection frame, also reused when recording
     * failures for events.
     */
    public String MAC;
    /**
     * Id returned by the last failure update, passed back on the next one so failures on this
     * connection refer to the same record id.
     */
    public Long idAutenticationFailure;

    /**
     * Second character of every keep-alive reply. It stays 0 until a connection frame with known
     * centrals sets it from getKeepAlivePeriod.
     */
    private char keepAlivePeriod = 0;
    private ReceptorFacade receptorFacade = new ReceptorFacade();
    /**
     * Panel version byte from the connection frame, written back as hex text by setOperatorType.
     */
    private int version;

    public JFLM300ETHProtocol() {

    }

    public JFLM300ETHProtocol(TcpReceptor receptor) {
        super(receptor);
    }

    /**
     * Reads one frame and dispatches on its first byte. The hex text becomes a string of one char
     * per byte via the platform charset before translateToHexa runs, and only the programmer
     * branch receives the untranslated hexData. Unmatched bytes go to handleTrash with a
     * keep-alive reply. The command-reply handlers catch nothing, so their exceptions reach the
     * caller.
     */
    @Override
    public void processInput() throws InvalidEventException, IOException {
        String hexData = readInput();
        String data = new String(Utils.hexToByteArray(hexData));
        data = translateToHexa(data);
        logger.debug("Bytes Recebidos JFLM300ETH (via " + getSocket() + ", " + IMEI + "): " + ArrayUtils.toString(data.getBytes()));
        logger.debug("Recebido JFLM300ETH (via " + getSocket() + ", " + IMEI + "): " + hexData);

        switch (data.getBytes()[0]) {
            case RESPONSE_CMD_GPRS_INFO:
                handleCommandGPRSInfo(data);
                break;

            case RESPONSE_CMD_DOWNLOAD_PGM:
                handleCommandDownloadPGM(data);
                break;

            case UPDATE_DATE:
                handleUpdateDate();
                break;

            case EVENT:
                this.handleEvent(data);
                break;

            case KEEP_ALIVE:
                this.handleKeepAlive();
                break;

            case CONNECTION:
                handleConnection(data);
                break;

            case COMMAND_JFL_PROGRAMMER:
            case COMMAND_JFL_PROGRAMMER_UPDATE:
                handleResponseToJFLProgrammer(hexData);
                break;

            default:
                handleTrash(data, getKeepAliveResponse());
        }
    }

    /**
     * Passes the raw hex text unchanged to the programmer connection.
     */
    @Override
    public void handleResponseToJFLProgrammer(String response) {
        writeActiveToJFLProgrammer(response);
    }

    @Override
    public Integer getId() {
        return ID;
    }

    /**
     * Stores one event frame as ReceptedData after the keep-alive bookkeeping in processKeepAlive.
     * SQL errors are rethrown unchanged, and anything else, such as a message that is too short,
     * becomes an InvalidEventException. The pooled facade is returned in every case.
     */
    @Override
    public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException {
        ReceptedDataFacade facade = null;
        try {
            processKeepAlive(data);

            ReceptedData rd = new ReceptedData();
            rd.setData(data.getData());
            rd.setIdCentral(data.getIdCentral());
            rd.setPort(data.getPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            // The message needs at least 14 chars: 11-13 hold aux, 5-8 the event code (whose first
            // char may already be E or R from treatInput) and 9-10 the partition.
            rd.setAux(data.getMessage().substring(11, 14));
            rd.setIdCompany(data.getIdCompany());
            rd.setEvent(data.getMessage().substring(5, 9));
            rd.setPartition(data.getMessage().substring(9, 11));
            rd.setReceptorName(data.getReceptorName());

            facade = FacadePool.getInstance().borrowReceptedDataFacade();
            facade.insertReceptedData(rd);
        } catch (SQLException e) {
            logger.error("JFLM300ETHProtocol.processEvent 1: " + LogUtils.getExceptionMessage(e));
            throw e;
        } catch (Exception e) {
            logger.error("JFLM300ETHProtocol.processEvent 2: " + LogUtils.getExceptionMessage(e));
            throw new InvalidEventException();
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    @Override
    public void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                logger.error("JFLM300ETHProtocol.closeReader: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Queues a command frame for a central rather than sending it. Commands 0, 1 and 2 add opcodes
     * 3601, 3602 and 3603, command 3 adds 9300, and any other value adds no opcode. Four zero
     * bytes and the checksum follow. For example, command 0 gives B3 36 01 00 00 00 00, the XOR
     * B3^36^01 is 84, and the stored text is B336010000000084.
     */
    @Override
    public void generateM300ETHCommand(Central central, int command) throws Exception {
        StringBuilder response = new StringBuilder("B3");
        switch (command) {
            case 0:
                response.append("3601");
                break;
            case 1:
                response.append("3602");
                break;
            case 2:
                response.append("3603");
                break;
            case 3:
                response.append("9300");
                break;
            default:
                break;
        }
        response.append("00000000");
        response.append(checksum(response.toString()));
        // Stored through insertData with message type 8 on the default port.
        insertData(central, response.toString());
    }

    /**
     * Sends a stored command to the first central sharing this central's IMEI that has a live
     * socket. That socket becomes this protocol's socket before the hex message is written as
     * bytes. If none is connected, nothing is sent and no error is raised, and any failure is
     * wrapped in ProcessEventException.
     */
    @Override
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            List<Central> centrais = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());

            Socket s = null;
            for (Central c : centrais) {
                s = TcpSocketListener.getSocketByIdCentral(c);
                if (s != null) {
                    break;
                }
            }

            if (s != null) {
                setSocket(s);
                sendByteResponse(Utils.hexToByteArray(data.getMessage()));
            }
        } catch (Exception e) {
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Authenticates a connection frame, where char offsets equal byte offsets: 16-21 hold the MAC,
     * 22-23 the account, 26 the version, 28 the operator code and 29 a flag byte. A known MAC
     * loads its centrals and the keep-alive period, and the account must then be one of them for
     * the connection to be identified. Unknown MACs are recorded with failure code 1 and wrong
     * accounts with code 3. Any error is rethrown as IOException after the facade is returned.
     */
    private void handleConnection(String data) throws IOException {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            MAC = Utils.toHexString(data.substring(16, 22).getBytes());

            byte response = MAC_VALIDATION_OK;
            String msg;
            List<Central> centralsIMEI = facade.getCentralsByImei(MAC, getReceptor().getCompany().getId());

            if (centralsIMEI != null && centralsIMEI.size() > 0) {
                centrals = centralsIMEI;
                // Set here so later keep-alive replies on this connection carry the new period.
                keepAlivePeriod = (char) getKeepAlivePeriod();

                String clientAccount = Utils.toHexString(data.substring(22, 24).getBytes());

                // The flag byte becomes a binary string, left-padded to 8 digits by the empty loop
                // below, and charAt(5) is then the bit of value 4. For example, 0x04 gives
                // 00000100 and GPRS.
                String bin = Integer.toBinaryString(data.substring(29, 30).getBytes()[0]);
                // The hex round trip returns the char's own code, so version is simply the numeric
                // value of byte 26.
                this.version = Integer.valueOf(Integer.toHexString(data.charAt(26)), 16);

                for (; bin.length() < 8; bin = "0" + bin) {
                }

                // Errors while recording the communication mean are ignored, so they cannot stop
                // authentication.
                try {
                    facade.updateCommunicationMean(getCentralsIds(centrals), bin.charAt(5) == '0' ? "ETHERNET" : "GPRS");
                } catch (Exception e) {
                }

                Central central = new Central();
                central.setId(clientAccount);
                central.setIdCompany(getReceptor().getCompany().getId());
                // Membership relies on Central equality with the account and company set just
                // above.
                if (centrals.contains(central)) {
                    setCentral(central);
                    // Clearing the notified set makes every central for this MAC be identified
                    // once per connection, and an id listed twice is processed only once.
                    clearNotifiedCentrals();
                    for (Central c : centrals) {

                        if (!isNotified(c.getId())) {

                            setOperatorType(facade, c, data);
                            addNotifiedCentral(c.getId());
                            // Identification record with message TRUE and type 0 for each central.
                            GPRSReceptedData rd = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
                            processIdentification(rd);
                        }
                    }

                    setIdentified(true);
                    msg = I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_IMEI_ACCOUNT_ARGS, MAC, central.getId());
                    logger.debug("Cliente autenticado com sucesso:  Conta: " + central.getId());
                } else {

                    GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount,
                            getReceptor().getCompany().getId(), MAC, Integer.valueOf(3), getReceptor());

                    failure.setId(idAutenticationFailure);
                    idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
                    // The refusal message names only the first registered account.
                    msg = I18NUtils.getString(I18N_A_M.IDENTIFICATION_REFUSED_DIFFERENT_ACCOUNT_ARGS, clientAccount, centrals.get(0).getId());
                    logger.info(msg);
                    TcpSocketListener.insertFailure(getSocket(), failure);
                    this.addInterfaceMessage(msg);
                }
            } else {

                String clientAccount = Utils.toHexString(data.substring(22, 24).getBytes());

                GPRSAutenticationFailure failure = new GPRSAutenticationFailure(clientAccount,
                        getReceptor().getCompany().getId(), MAC, Integer.valueOf(1), getReceptor());

                failure.setId(idAutenticationFailure);
                idAutenticationFailure = facade.updateGPRSAutenticationFailures(failure, getReceptor().getToUpdateInterface());
                msg = I18NUtils.getString(I18N_A_M.IMEI_REFUSED_ARG, MAC);
                TcpSocketListener.insertFailure(getSocket(), failure);

            }

            // Reached for accepted and refused frames alike, so the panel gets the same byte
            // either way.
            sendByteResponse(response);
            logger.info(msg);
            this.addInterfaceMessage(msg);

        } catch (Exception e) {
            logger.error("JFLM300ETHProtocol.handleConnection: " + LogUtils.getExceptionMessage(e));
            throw new IOException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }

    }

    /**
     * Records the panel model and the version as hex text for the customer of central c; version
     * 18, for example, is stored as 12. The operator code in byte 28 is then mapped through
     * JFLOperatorType, and a code that maps to null leaves the carrier unchanged.
     */
    private void setOperatorType(GPRSFacade facade, Central c, String data) throws Exception {

        facade.updatePanelVersionAndModel(ReceptorType.JFL_M300_ETH.getPanelModelToProgrammer(), Integer.toHexString(version), c.getIdCustomer());

        int operadora = Integer.valueOf(Integer.toHexString(data.charAt(28)), 16);

        JFLOperatorType operatorType = JFLOperatorType.getOperatorType(operadora);

        if (operatorType != null) {
            facade.updateCarrierOperator(c.getIdCustomer(), operatorType.getSigmaName());
        }
    }

    /**
     * Handles an event frame. If the account is among the connected centrals, the connection is
     * identified on the first event when no connection frame did it, and the event is stored with
     * message type 17 and acknowledged. Other accounts are acknowledged but not stored, and a code
     * 3 failure is recorded only while the connection is unidentified. Exceptions are logged, not
     * rethrown, so an error in processEvent also skips the acknowledgment.
     */
    private void handleEvent(String input) {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            // The event code's leading char is rewritten before parsing, so the stored code starts
            // with E or R for those two values.
            String treatedInput = treatInput(input);
            setEvent(getEvent(treatedInput));
            Central central = new Central();
            central.setId(getEvent().getAccount());
            central.setIdCompany(getReceptor().getCompany().getId());

            // centrals is null while no connection frame has been accepted, hence the check before
            // contains.
            if (centrals != null && centrals.contains(central)) {
                if (!isIdentified()) {
                    setCentral(central);
                    clearNotifiedCentrals();
                    for (Central c : centrals) {

                        if (!isNotified(c.getId())) {
                            addNotifiedCentral(c.getId());
                            GPRSReceptedData data = new GPRSReceptedData(c.getId(), c.getIdCompany(), "TRUE", 0, getReceptor().getPort(), getId());
                            processIdentification(data);
                        }
                    }

                    setIdentified(true);
                    logger.debug(I18NUtils.getString(I18N_A_M.CLIENT_SUCCESSFULLY_AUTHENTICATED_ACCOUNT_ARG, central.getId()));
                }

                GPRSReceptedData data = new GPRSReceptedData(getEvent().getAccount(), getReceptor().getCompany().getId(), treatedInput,
                        17, getReceptor().getPort(), getId());

                data.setReceptorName(getReceptor().getName());

                processEvent(data);
                // The acknowledgment is sent only after processEvent has returned.
                sendResponse(getKeepAliveResponse());
                this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG, getEvent().toLegendedString()));

            } else {
                sendResponse(getKeepAliveResponse());
                // No connection frame has matched yet, so only an interface message is produced
                // and no failure is recorded.
                if (centrals == null) {
                    String msg = I18NUtils.getString(I18N_A_M.EVENT_REFUSED_UNAUTHENTICATED_CLIENT_ARG, getEvent().toLegendedString());
                    this.addInterfaceMessage(msg);
                } else {
                    String msg;
                    if (!isIdentified()) {

                        GPRSAutenticationFailure failure = new GPRSAutenticationFailure(
                                getEvent().getAccount(), getReceptor().getCompany().getId(), MAC, Integer.valueOf(3), getReceptor());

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
        } catch (Exception e) {
            logger.error("JFLM300ETHProtocol.handleEvent: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * On an identified connection, marks each distinct central connected, sets its last reception
     * to null and sends one keep-alive reply per central, so a MAC with three centrals gets three
     * replies. An unidentified connection gets a single reply with no status change. Errors are
     * only logged.
     */
    private void handleKeepAlive() {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            if (isIdentified()) {
                // Cleared first so the loop below reaches every central, while ids repeated in the
                // list are still handled once.
                clearNotifiedCentrals();

                for (Central c : centrals) {

                    if (!isNotified(c.getId())) {
                        addNotifiedCentral(c.getId());
                        c.setStatusConexaoGPRS(1);
                        c.setLastGPRSReception(null);
                        facade.updateConnectionStatus(c, true);
                        sendResponse(getKeepAliveResponse());
                        this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, getCentral()));
                        this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, getCentral()));
                    }
                }
            } else {
                sendResponse(getKeepAliveResponse());
            }

        } catch (Exception e) {
            logger.error("JFLM300ETHProtocol.handleKeepAlive: " + LogUtils.getExceptionMessage(e));

        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Turns the reply to a download or PGM command into command-status updates and a text reply.
     * Byte 7 selects the operation: 3 reports partition 1 status 1 and PGM 1 on, 4 reports both
     * off, and 1 or 2 send empty status lists. Byte 9 gives the communication mean, 15 the signal
     * level and 16-21 a clock. centrals must already be set, because the factories and
     * addMessageResponse read it.
     */
    private void handleCommandDownloadPGM(String data) {

        List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
        List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();

        String op = "???";
        switch (Integer.valueOf(data.charAt(7))) {
            case 1:
                op = I18NUtils.getString(I18N_A_M.DOWNLOAD);
                break;
            case 2:
                op = I18NUtils.getString(I18N_A_M.CANCEL_DOWNLOAD);
                break;
            case 3:
                op = I18NUtils.getString(I18N_N_Z.SET_PGM);
                partitionsStatus.add(new PartitionStatus(1, 1));
                pgmStatus.add(new PgmStatus(1, 1));
                break;
            case 4:
                op = I18NUtils.getString(I18N_N_Z.UNSET_PGM);
                partitionsStatus.add(new PartitionStatus(1, 0));
                pgmStatus.add(new PgmStatus(1, 0));
                break;
            default:
                break;
        }

        // Partition status is published before the PGM status response below.
        sendMySecurityResponse(partitionsStatus);

        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(
                centrals, pgmStatus,
                new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE},
                ReceptorType.JFL_M300);

        mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
        
        String mean = "???";
        switch (Integer.valueOf(data.charAt(9))) {
            case 4:
                mean = "GPRS";
                break;
            case 8:
                mean = "ETHERNET";
                break;
            default:
                break;
        }
        String signal = "???";
        int s = Integer.valueOf(data.charAt(15));
        // Values 0 and 153 show the no-signal text, 1 to 31 are shown as the number itself, and
        // anything else stays ???.
        if (s == 0 || s == 153) {
            signal = I18NUtils.getString(I18N_N_Z.NO_SIGNAL);
        } else if (s > 0 && s < 32) {
            signal = String.valueOf(s);
        }
        // Each clock field goes through hexValue(char), so byte 0x45 becomes 45. The month is
        // lowered by one because Calendar counts from 0, the year gets 2000 added, and
        // milliseconds keep the current value.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.SECOND, hexValue(data.charAt(16)));
        cal.set(Calendar.MINUTE, hexValue(data.charAt(17)));
        cal.set(Calendar.HOUR_OF_DAY, hexValue(data.charAt(18)));
        cal.set(Calendar.DAY_OF_MONTH, hexValue(data.charAt(19)));
        cal.set(Calendar.MONTH, hexValue(data.charAt(20)) - 1);
        cal.set(Calendar.YEAR, 2000 + hexValue(data.charAt(21)));
        String date = new SimpleDateFormat(I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT)).format(cal.getTime());

        StringBuilder msg = new StringBuilder(I18NUtils.getString(I18N_A_M.COMMAND_COLON)).append(" ").append(op).append(BARRA_N);
        msg.append(I18NUtils.getString(I18N_A_M.COMMUNICATION_MEAN_COLON)).append(" ").append(mean).append(BARRA_N);
        msg.append(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON)).append(" ").append(signal).append(BARRA_N);
        msg.append(I18NUtils.getString(I18N_A_M.DATE_TIME_COLON)).append(" ").append(date);
        addMessageResponse(msg.toString());
    }

    /**
     * Formats the reply to the 9300 status command. Byte 2 is the signal shown as lowercase hex
     * text, so 0x1F gives 1f. Byte 3 is an operator code from 0 to 7, with other values staying
     * ???, and byte 4 is a flag byte. The text is stored through addMessageResponse, so centrals
     * must be set.
     */
    private void handleCommandGPRSInfo(String data) {

        String signal = Integer.toHexString(data.charAt(2));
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

        // Padded to 8 binary digits the same way as the flag byte in handleConnection. Index 6 is
        // the bit of value 2, which selects the IP, and index 5 the bit of value 4, which selects
        // the SIM card, so 0x06 selects IP 2 and SIM CARD 2.
        String byte5 = Integer.toBinaryString(data.getBytes()[4]);
        for (; byte5.length() < 8; byte5 = "0" + byte5) {
        }

        String ip = byte5.charAt(6) == '0' ? "IP 1" : "IP 2";
        String sim = byte5.charAt(5) == '0' ? "SIM CARD 1" : "SIM CARD 2";

        StringBuilder msg = new StringBuilder(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON)).append(" ").append(signal).append(BARRA_N);
        msg.append(I18NUtils.getString(I18N_N_Z.OPERATOR_FEMALE_COLON)).append(" ").append(operator).append(BARRA_N);
        msg.append(I18NUtils.getString(I18N_A_M.IP_COLON)).append(" ").append(ip).append(BARRA_N);
        msg.append("SIM CARD: ").append(sim);
        addMessageResponse(msg.toString());
    }

    /**
     * Answers a clock request with a 10-byte frame. It has the header B3 CA DB, then second,
     * minute, hour, day, month and year written so their decimal digits read as hex, then the XOR
     * checksum. For example, minute 45 becomes 0x45. The time comes from getCurrentDate.
     */
    private void handleUpdateDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getCurrentDate());

        byte[] response = new byte[10];
        response[0] = (byte) 0xB3;
        response[1] = (byte) 0xCA;
        response[2] = (byte) 0xDB;
        response[3] = hexValue(cal.get(Calendar.SECOND));
        response[4] = hexValue(cal.get(Calendar.MINUTE));
        response[5] = hexValue(cal.get(Calendar.HOUR_OF_DAY));
        response[6] = hexValue(cal.get(Calendar.DAY_OF_MONTH));
        // One is added to the month because Calendar counts from 0.
        response[7] = hexValue(cal.get(Calendar.MONTH) + 1);
        // hexValue keeps only the low byte, so a four-digit year such as 1234 becomes 0x34.
        response[8] = hexValue(cal.get(Calendar.YEAR));
        // response[9] is still 0 here, and checksum(byte[]) skips the last byte, so the XOR covers
        // bytes 0 to 8.
        response[9] = checksum(response);

        sendByteResponse(response);
    }

    /**
     * Reads one frame as hex text. Reads of up to 10 bytes continue while the previous read filled
     * the buffer and the stream reports more available, so every chunk but the last is full; 23
     * waiting bytes, for example, give reads of 10, 10 and 3 and a 23-byte result. A final read of
     * -1 raises IOException, and other failures become InvalidEventException.
     */
    private String readInput() throws IOException, InvalidEventException {
        byte[] data = null;
        try {
            byte[] buffer = new byte[10];
            int numBytesRead = 0;
            List<byte[]> listBytes = new ArrayList<byte[]>();
            do {
                buffer = new byte[10];
                numBytesRead = getSocket().getInputStream().read(buffer, 0, 10);
                listBytes.add(buffer);
            } while (numBytesRead == 10 && getSocket().getInputStream().available() > 0);

            if (numBytesRead > -1) {
                // Full chunks count ten bytes each, and the last chunk counts only what was read.
                data = new byte[(listBytes.size() - 1) * 10 + numBytesRead];
                // copia os blocos completos de 10 bytes
                for (int i = 0; i < listBytes.size() - 1; i++) {
                    byte[] b = listBytes.get(i);
                    System.arraycopy(b, 0, data, i * 10, b.length);
                }
                // copia a última parte lida
                byte[] b = listBytes.get(listBytes.size() - 1);
                for (int k = 0; k < numBytesRead; k++) {
                    data[(listBytes.size() - 1) * 10 + k] = b[k];
                }
                return Utils.toHexString(data);
            }
            throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));

        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidEventException(e);
        }
    }

    /**
     * Hex-string wrapper around checksum(byte[]). The signed result is masked to 0-255 and written
     * as two lowercase hex digits, so 0x0A gives 0a.
     */
    private String checksum(String data) {
        byte checksum = checksum(Utils.hexToByteArray(data));

        String hex = new BigInteger(Integer.valueOf(checksum & 0xFF).toString()).toString(16);
        return hex.length() == 1 ? "0" + hex : hex;
    }

    /**
     * XOR of data[0] through data[length - 2], leaving the last byte out. Callers pass frames
     * whose last byte is zero or is the slot being filled. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    private byte checksum(byte[] data) {
        byte checksum = data[0];
        for (int i = 1; i < data.length - 1; i++) {
            checksum ^= data[i];
        }
        return checksum;
    }

    /**
     * Splits a treated frame: chars 1-4 are the account, 5-8 the event code, 9-10 the partition
     * and 11-13 aux. A frame shorter than 14 chars makes substring throw, which is reported as
     * InvalidEventException with the input in its message.
     */
    private Event getEvent(String input) throws InvalidEventException {
        Event e = null;
        try {
            e = new Event();
            e.setAccount(input.substring(1, 5));
            e.setEventCode(input.substring(5, 9));
            e.setPartition(input.substring(9, 11));
            e.setAux(input.substring(11, 14));
            return e;
        } catch (Exception ex) {
            logger.error("JFLM300ETHProtocol.getEvent: " + LogUtils.getExceptionMessage(ex));
            throw new InvalidEventException(I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, input));
        }

    }

    /**
     * Only char 5 changes: '1' becomes E and '3' becomes R, and other values pass unchanged. The
     * input needs at least 6 chars.
     */
    private String treatInput(String input) {
        switch (input.charAt(5)) {
            case 0x31: // TE:TR = E
                input = substituiCharPosicao(input, 5, 'E');
                break;
            case 0x33: // TE:TR = R
                input = substituiCharPosicao(input, 5, 'R');
                break;
        }
        return input;
    }

    /**
     * The period is the smallest keep-alive failure period among the centrals minus one, never
     * below 1. Periods 5 and 3 give 2, and a minimum of 1 or 0 gives 1. With no centrals the
     * result is Short.MAX_VALUE minus one.
     */
    private short getKeepAlivePeriod() {
        short min = Short.MAX_VALUE;
        if (centrals != null) {
            for (Central c : centrals) {

                if (c.getKeepAliveFailurePeriod() < min) {
                    min = c.getKeepAliveFailurePeriod();
                }

            }
        }

        short s;
        if (min > 1) {
            --min;
            s = min;
        } else {
            s = 1;
        }
        return s;
    }

    /**
     * Two chars: '@' (0x40) followed by the char whose code is keepAlivePeriod, so period 2 gives
     * '@' and U+0002.
     */
    private String getKeepAliveResponse() {
        return String.valueOf((char) KEEP_ALIVE) + keepAlivePeriod;
    }

    /**
     * Reads a byte's two hex digits as a decimal number: the char's code is printed in hex and
     * parsed as decimal, so 0x59 gives 59. A code whose hex form contains a-f makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int hexValue(char c) {
        return Integer.valueOf(new BigInteger(String.valueOf(Integer.valueOf(c)), 10).toString(16));
    }

    /**
     * Reverse of hexValue(char): the decimal digits of i are parsed as hex and narrowed to a byte,
     * so 30 gives 0x30.
     */
    private byte hexValue(int i) {
        return new BigInteger(String.valueOf(i), 16).byteValue();
    }

    /**
     * Clock from the receptor facade, falling back to the machine clock with an error log when
     * that call fails.
     */
    private Date getCurrentDate() {
        Date date;
        try {
            date = receptorFacade.getCurrentDate();
        } catch (Exception e) {
            logger.error("erro ao recuperar data/hora. Utilizando data da maquina atual: " + LogUtils.getExceptionMessage(e));
            date = new Date();
        }
        return date;
    }

    /**
     * Stores the message as GPRSReceptedData of type 8 on the default port for the given central.
     * Errors are rethrown after the facade is returned.
     */
    private GPRSReceptedData insertData(Central central, String message) throws Exception {
        GPRSReceptedData data = null;
        GPRSFacade facade = null;
        try {
            data = new GPRSReceptedData(central.getId(), central.getIdCompany(), message, 8, Config.getDefaultPort(), getId());
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.insertGPRSReceptedData(data, central);
        } catch (Exception e) {
            throw e;
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
        return data;
    }

    /**
     * Prefixes msg with a header holding the current time and the first central's company, account
     * and partition, then saves it as a GPRSResponse for that central's customer. A null or empty
     * centrals list throws before the save, while save errors are only logged.
     */
    private void addMessageResponse(String msg) {
        StringBuilder header = new StringBuilder(DateUtils.nowToString());
        header.append(HIFEN).append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
        header.append(centrals.get(0).getIdCompany());
        header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
        header.append(centrals.get(0).getId());
        header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
        header.append(centrals.get(0).getPartition());
        header.append(BARRA_N);

        GPRSResponse response = new GPRSResponse();
        response.setCdCliente(centrals.get(0).getIdCustomer().intValue());
        response.setMensagem(header.toString() + msg);
        response.setTipoReceptora(ReceptorType.JFL_M300_ETH.getValue());

        GPRSFacade gprsFacade = null;
        try {
            gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
            gprsFacade.insertGPRSResponse(response);
        } catch (Exception ex) {
            logger.error("JFLM300ETHProtocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
        } finally {
            FacadePool.getInstance().returnFacade(gprsFacade);
        }

    }

    /**
     * Builds a frame with the same layout as generateM300ETHCommand and returns it instead of
     * storing it. PGM_STATUS adds 9300, the four arm, disarm and PGM types all add 3603, and other
     * types add nothing. For example, PGM_STATUS gives B393000000000020, since B3^93 is 20.
     */
    public String buildCommand(MySecurityCommandType commandType, Integer partition) {
        StringBuilder response = new StringBuilder("B3");
        switch (commandType) {
            case PGM_STATUS:
                response.append("9300");
                break;
            case PGM_ARM:
            case PGM_DISARM:
            case PGM_ACTIVATE:
            case PGM_DEACTIVATE:
                response.append("3603");
                break;
            default:
                break;
        }

        response.append("00000000");
        response.append(checksum(response.toString()));
        return response.toString();
    }

    /**
     * Loads the central for a customer id, makes it the only entry in centrals and publishes
     * partition 1 as armed (1) or disarmed (0). Replacing centrals affects every later handler on
     * this instance. Errors are only logged, and the facade is returned only when one was
     * borrowed.
     */
    public void updateMySecuityStatusCommand(Long centralId) {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            Central central = facade.getCentralByIdCustomer(centralId);
            List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
            partitionsStatus.add(new PartitionStatus(1, central.isArmada() ? 1 : 0));
            // Arrays.asList yields a fixed-size list holding just this central.
            this.centrals = Arrays.asList(central);
            sendMySecurityResponse(partitionsStatus);
        } catch (Exception e) {
            logger.error("updateMySecuityStatusCommand:" + LogUtils.getExceptionMessage(e));
        } finally {
            if (facade != null) {
                FacadePool.getInstance().returnFacade(facade);
            }
        }
    }
    
    /**
     * Publishes the partition statuses for the current centrals as the answer to PGM arm, PGM
     * disarm and status commands.
     */
    private void sendMySecurityResponse(List<PartitionStatus> partitionsStatus) {
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(
                centrals, partitionsStatus, 
                new MySecurityCommandType[]{MySecurityCommandType.PGM_ARM,
                    MySecurityCommandType.PGM_DISARM, MySecurityCommandType.STATUS},
                ReceptorType.JFL_M300);

        mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
    }
}
