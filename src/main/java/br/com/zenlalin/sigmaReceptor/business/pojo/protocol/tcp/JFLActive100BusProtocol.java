/*
 * Runs one TCP session with a panel. processInput reads a frame, records byte 0 as the sequence
 * number and dispatches on byte 1 to the connection, login, command-reply, status, keep-alive and
 * event handlers. Unknown frames go to the programmer socket when one is attached. Outgoing
 * commands are first stored through insertData; processCommand then finds the socket of a central
 * sharing the IMEI, authenticates that session first if needed, and either starts a multi-step
 * command queue or sends a single packet framed by mountPacket. Queue state lives in a static map
 * keyed by customer id, shared by every instance of the class.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus.JFLActive100BusCommandStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus.JflActive100BusCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus.JflActive100BusUserAuthenticationCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100UserAuthenticationCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.validator.JflV5InhibitCommandAndValidatorBuilder;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLActive100BusAuthenticationResult;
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
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;

public class JFLActive100BusProtocol extends JFLProtocolAbstract {

    /**
     * Returned by getId, which insertData also passes into each stored GPRSReceptedData.
     */
    public static final int ID = 23;
    /**
     * Hex form of the frame start byte 0x7B, the same value written literally in
     * getConnectionResponseByteArray and sent as "{" by processAuthentication.
     */
    private static final String HEADER = "7B";

    /**
     * Used both as a switch label for incoming frames and as byte 3 of the connection reply.
     */
    protected static final byte CONNECTION_COMMAND = 0x21;
    public static final int CENTRAL_LOGIN_RESPONSE = 0x43;

    /**
     * Command codes are ASCII letters compared with byte 1 of a frame. For example, 'N' is 0x4E,
     * so a reply whose second byte is 0x4E is routed to the queue handling.
     */
    public static final int ARM = 'N';
    public static final int DISARM = 'O';
    public static final int PGM_ACTIVATE = 'P';
    public static final int PGM_DEACTIVATE = 'Q';
    public static final int INHIBIT_ZONES = 'R';
    public static final int ARM_STAY = 'S';
    public static final int DATE = 'U';
    public static final int STATUS_TELA_MONITORAR = 'V';

    /**
     * Static, so every instance and every framed packet advance one shared counter through
     * getCommandSequenceNumberHex.
     */
    private static byte COMMAND_SEQUENCE_NUMBER = 0;

    protected MySecurityCommandFacade mySecurityCommandFacade = new MySecurityCommandFacade();

    /**
     * Set to true when a login response reports OK. processCommand reads this flag on the protocol
     * bound to the target socket, which need not be this instance.
     */
    private boolean authenticated;
    /**
     * Commands held until login succeeds, then replayed in FIFO order by
     * handleCentralLoginResponse.
     */
    private Queue<GPRSReceptedData> queueForCommandAutentication = new LinkedList<GPRSReceptedData>();

    /**
     * Keyed by getIdForQueue, so a central without a customer (null central) maps to 0. Static so
     * the instance that starts a queue and the instance that receives the panel replies see the
     * same state.
     */
    private static final Map<Long, QueueCommandState> stateCommandQueue = new ConcurrentHashMap<Long, QueueCommandState>();
    private final QueueManager queueManager = new QueueManager(this, new JflV5InhibitCommandAndValidatorBuilder());

    public JFLActive100BusProtocol() {
        super();
    }

    public JFLActive100BusProtocol(TcpReceptor receptor) {
        super(receptor);
    }

    public JFLActive100BusProtocol(TcpReceptor receptor, Socket clientSocket) throws IOException {
        super(receptor, clientSocket);
    }

    @Override
    public void processInput() throws InvalidEventException, IOException {
        // The frame needs at least two bytes, because byte 0 and byte 1 (in the dispatch) are read
        // directly. An empty array throws ArrayIndexOutOfBoundsException here.
        byte[] data = readInput();
        logger.debug("JFLActive100BusProtocol: Packet count received: " + data[0]);

        setSequenceNumber(data[0]);

        processInputHandleResponse(data);
    }

    /**
     * Returns true when no queue state exists for this session's customer, so the caller goes on
     * to status handling. Otherwise it hands the frame, as a hex string, to the queue manager and
     * returns whether the queue has finished.
     */
    private boolean processQueue(byte[] data) {
        Central cent = getSocketReceptor() != null ? getSocketReceptor().getTCPProtocol().getCentral() : null;
        QueueCommandState queue = stateCommandQueue.get(getIdForQueue(cent));
        if (queue != null) {
            String input = Utils.toHexString(data);
            logger.debug("Queue process (" + input + ")");
            boolean finished = queueManager.processQueueCommandState(queue, input);
            return finished;
        }
        return true;
    }

    protected void processInputHandleResponse(byte[] data) throws IOException {
        switch (data[1]) {
            case CONNECTION_COMMAND:
                handleConnection(data);
                break;
            case CENTRAL_LOGIN_RESPONSE:
                handleCentralLoginResponse(data);
                break;
            case ARM:
            case DISARM:
            case PGM_ACTIVATE:
            case PGM_DEACTIVATE:
            case DATE:
            case INHIBIT_ZONES:
            case ARM_STAY:
                // A command reply refreshes status only once its queue is finished, or at once
                // when no queue is pending.
                boolean finishied = processQueue(data);
                if (finishied) {
                    handleStatusTelaMonitorar(data);
                }
                break;
            case STATUS_TELA_MONITORAR:
                handleStatusTelaMonitorar(data);
                break;
            // 0x93 is 147, outside the byte range, so the cast makes it the label that matches the
            // signed value -109 in data[1].
            case (byte) 0x93:
                handleStatusResponse(data);
                break;
            case 0x4C:
                handleKeepAliveProgrammer(data);
                break;
            case 0x40:
                handleKeepAlive();
                break;
            case 0x24:
                handleEvent(data);
                break;
            // Unrecognised frames are not parsed here and are only passed on to an attached
            // programmer socket.
            default:
                logger.debug("JFLActive100BusProtocol: Unknown data received.");
                if (getProgrammerSocket() != null) {
                    getProgrammerSocket().receiveBytesFromPanel(data);
                }
                break;
        }
    }

    @Override
    public byte[] getConnectionResponseByteArray(byte keepAliveTime, boolean isAccepted) {
        // Seven-byte reply: header, length, counter 0, command, accept flag, keep-alive time and
        // checksum. The checksum is computed over the whole array while its last byte is still
        // zero.
        byte[] byteResponse = new byte[7];

        byteResponse[0] = 0x7b; // header
        byteResponse[1] = 0x07; // data length
        byteResponse[2] = 0x00; // command counter
        byteResponse[3] = CONNECTION_COMMAND; // connection command
        byteResponse[4] = isAccepted ? (byte) 0x01 : (byte) 0x00; // connection
        // status
        // (connected/rejected)
        byteResponse[5] = keepAliveTime; // KeepAlive time
        byteResponse[6] = Utils.checksum(byteResponse); // Checksum

        return byteResponse;
    }

    @Override
    protected void handleKeepAlive() {
        logger.info("JFLActive100BusProtocol: JFL Active 100 Bus KeepAlive received: accounts: " + idsCentralsToString(centrals));

        // Starts null and is replaced by whatever handleGenericKeepAlive returns, so the finally
        // block hands back the borrowed facade even after a failure.
        GPRSFacade facade = null;
        try {
            facade = handleGenericKeepAlive(facade);
        } catch (Exception e) {
            logger.error("JFLActive100BusProtocol: JFLActive100Bus.handleKeepAlive: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    @Override
    protected void handleStatusResponse(byte[] data) {
        if (getProgrammerSocket() != null) {
            getProgrammerSocket().receiveBytesFromPanel(data);
        }

        // Parses the status frame, refreshes the stored signal level, then saves the panel's
        // message text.
        JFLActive100BusCommandStatus commandStatus = new JFLActive100BusCommandStatus(data);
        updateSignLevel(commandStatus.getSignal());
        addMessageResponse(commandStatus.getCommandResponseMessage());
    }

    /**
     * Builds two responses from the same frame: partitions and zones for arm, disarm, status and
     * inhibit, then PGM outputs. Each is saved separately.
     */
    private void handleStatusTelaMonitorar(byte[] data) {
        if (getProgrammerSocket() != null) {
            getProgrammerSocket().receiveBytesFromPanel(data);
        }
        JflActive100BusCommandResponse commandStatus = new JflActive100BusCommandResponse(data);

        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(centrals, commandStatus.getPartitionStatusForMySecurity(), new MySecurityCommandType[] { MySecurityCommandType.ARM,
                MySecurityCommandType.DISARM, MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE }, ReceptorType.JFL_ACTIVE100_BUS, commandStatus.getZonesToMySecurity());
        // Runs before the response is saved, so the worked flags set on its zones by a pending
        // inhibit queue are set by then.
        processResponseFromQueueCommand(mySecurityResponse.getZones());
        mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

        MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(centrals, commandStatus.getPgmStatusForMySecurity(), new MySecurityCommandType[] { MySecurityCommandType.PGM_ACTIVATE,
                MySecurityCommandType.PGM_DEACTIVATE, MySecurityCommandType.PGM_STATUS }, ReceptorType.JFL_ACTIVE100_BUS);
        mySecurityCommandFacade.updateMySecurityResponse(mySecurityPgmResponse);
        addMessageResponse(commandStatus.getCommandResponseMessage());
    }

    /**
     * Only an inhibit queue is settled here. Each queued zone is marked worked when the panel
     * reports it inhibited and not worked otherwise, zones outside the queue are left alone, and
     * the state is removed. Other command types keep their state in the map.
     */
    private void processResponseFromQueueCommand(List<GPRSZone> zones) {
        Central cent = getSocketReceptor() != null ? getSocketReceptor().getTCPProtocol().getCentral() : null;

        QueueCommandState manager = stateCommandQueue.get(getIdForQueue(cent));
        if (manager == null) {
            return;
        }

        if (MySecurityCommandType.INHIBT_ARM_ZONE.equals(manager.getMainCommandType())) {
            for (GPRSZone zone : zones) {
                if (manager.hasZone(zone.getNumber())) {
                    if (zone.isInhibited()) { // inibiu como desejado
                        zone.setWorked(Boolean.TRUE);
                    } else {
                        zone.setWorked(Boolean.FALSE);
                    }
                }
            }
            stateCommandQueue.remove(getIdForQueue(cent));
        }
    }

    @Override
    protected void addMessageResponse(String msg) {
        // Only the first central is used for the header and customer id, so an empty centrals list
        // makes get(0) throw. The header is timestamp, company, account and partition on one line,
        // followed by the message.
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
        response.setTipoReceptora(ReceptorType.JFL_ACTIVE100_BUS.getValue());

        GPRSFacade gprsFacade = null;
        try {
            // The facade is borrowed per call and returned in finally, and a failed insert is only
            // logged.
            gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
            gprsFacade.insertGPRSResponse(response);
        } catch (Exception ex) {
            logger.error("JFLActive100BusProtocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
        } finally {
            FacadePool.getInstance().returnFacade(gprsFacade);
        }
    }

    @Override
    public void generateJFLActive100BusCommand(Central central, JflActive100AbstractCommand command) throws Exception {
        // The command is not sent here. Its text is stored as received data for the central and is
        // sent later through processCommand.
        insertData(central, command.toString());
    }

    /**
     * data must be even-length hex, because parseHexBinary rejects an odd count. The length byte
     * counts payload plus four bytes: header, length, sequence and checksum. For example, "4E01"
     * is 2 bytes, giving length 6 and "7B06" + sequence + "4E01" + checksum.
     */
    public static String mountPacket(String data) {

        int lenght = data.length() / 2;
        String packetWithoutChecksum = HEADER + Utils.toHexString(new byte[] { (byte) (lenght + 4) }) + getCommandSequenceNumberHex() + data;
        byte checksum = Utils.checksum(DatatypeConverter.parseHexBinary(packetWithoutChecksum));

        return packetWithoutChecksum + DatatypeConverter.printHexBinary(new byte[] { checksum });
    }

    private static String getCommandSequenceNumberHex() {
        // The counter starts at 0, so the first packet carries 1. Values run from 1 to 0x7E: 0x7E
        // increments to 0x7F, which becomes 0x01.
        COMMAND_SEQUENCE_NUMBER++;
        // the sequence number wraps back to 1 after 0x7E
        if (COMMAND_SEQUENCE_NUMBER == 0x7f) {
            COMMAND_SEQUENCE_NUMBER = 0x01;
        }
        return Utils.toHexString(new byte[] { COMMAND_SEQUENCE_NUMBER });
    }

    @Override
    public Integer getId() {
        return ID;
    }

    public GPRSReceptedData insertData(Central central, String frame) throws Exception {
        GPRSReceptedData data = null;
        GPRSFacade facade = null;

        try {
            // Failures propagate to the caller, and the borrowed facade is still returned in
            // finally.
            data = new GPRSReceptedData(central.getId(), central.getIdCompany(), frame, 8, Config.getDefaultPort(), getId());
            data.setIdCustomer(central.getIdCustomer());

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
     * <p>
     * <b>{ 0x1 byte: Header 0x2 bytes: Length 0x3 bytes: Sequence Number 0 to
     * 0x7E
     * 
     * <p>
     * 0x4 byte: Command
     * 0x5 Byte: Authentication status (success or failure)
     * 0x6 to 0x8 bytes: Cloud Password (currently from 0xFFFFFF onwards)
     * 0x9 byte: Checksum
     */
    private void handleCentralLoginResponse(byte[] data) {
        // On OK, commands queued before login are run through processCommand in arrival order. On
        // any other result they stay queued. A ProcessEventException from the parser or a replay
        // escapes processInput as a RuntimeException.
        if (getProgrammerSocket() != null) {
            getProgrammerSocket().receiveBytesFromPanel(data);
        }
        try {
            final JflActive100BusUserAuthenticationCommandResponse authResponse = new JflActive100BusUserAuthenticationCommandResponse(data);
            if (JFLActive100BusAuthenticationResult.OK.equals(authResponse.getResult())) {
                authenticated = true;
                GPRSReceptedData gprsReceptedData = null;
                while ((gprsReceptedData = queueForCommandAutentication.poll()) != null) {
                    processCommand(gprsReceptedData);
                }
                logger.info("Central login command response: " + authResponse.getResult().getMessage());
            } else {
                logger.warn("Cannot autenticate in module. Reason: " + authResponse.getResult().getMessage());
            }
        } catch (ProcessEventException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * <p>
     * <b>{ 0x1 byte: Header 0x2 bytes: Length 0x3 bytes: Sequence Number 0 to
     * 0x7E
     * 
     * <p>
     * 0x4 byte: Command
     * 0x5 to 0x7 bytes: Cloud Password (currently from 0xFFFFFF onwards)
     * 0x8 byte: Checksum
     */
    private void processAuthentication() throws Exception {
        // All three password bytes are 0xFF.
        byte[] password = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        JflActive100UserAuthenticationCommand userAuthCommand = new JflActive100UserAuthenticationCommand(password, (byte) 0x00);
        // "{" is 0x7B, the same frame start as HEADER.
        String packetWithoutChecksum = "{" + userAuthCommand.getData();
        // ISO-8859-1 turns each char up to 0xFF into exactly one byte, so the raw command bytes
        // carried as chars survive, and the checksum is appended after them.
        byte[] packetBytes = packetWithoutChecksum.getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = Arrays.copyOf(packetBytes, packetBytes.length + 1);
        frame[packetBytes.length] = Utils.checksum(packetBytes);
        sendByteResponse(frame);
    }

    @Override
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();

            // The command goes to the first central, among those sharing the IMEI, that has an
            // open socket. The method returns as soon as one is served.
            List<Central> centrais = getCentralsSameImei(facade, data);

            // Tenta enviar para a sessao
            for (Central central : centrais) {
                Socket socket = getSocketByIdCentral(central);

                if (socket != null) {
                    // Points this instance at the found socket before any of the sends below.
                    setSocket(socket);

                    SocketReceptor socketReceptor = TcpSocketListener.getSocketReceptorBySocket(socket);
                    JFLActive100BusProtocol jFLActive100BusProtocol = (JFLActive100BusProtocol) socketReceptor.getProtocol();

                    if (!jFLActive100BusProtocol.authenticated) {
                        // The command is parked on the session's own protocol instance, so that
                        // session's login response replays it. Only the login frame goes out now.
                        jFLActive100BusProtocol.queueForCommandAutentication.offer(data);
                        processAuthentication();
                        return;
                    }

                    // A message in queue format (JSON) starts a multi-step command. Anything else
                    // is treated as a hex payload to frame and send once.
                    if (QueueManager.isQueueFormatOfCommandsToExecute(data.getMessage())) {
                        createQueueAndSendFirstCommand(data, central);
                        return;
                    }
                    sendByteResponse(DatatypeConverter.parseHexBinary(mountPacket(data.getMessage())));
                    return;
                }
            }
            // Reached when no central with the same IMEI has a socket, and the command is dropped
            // after this warning.
            logger.warn("Cannot find socket by idCentral");
        } catch (Exception e) {
            // Any failure, including authentication or queue setup, reaches the caller as a
            // ProcessEventException.
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    protected void createQueueAndSendFirstCommand(GPRSReceptedData data, Central central) throws IOException, Exception {
        // Parses the JSON message, builds the queue and stores it under the customer id, replacing
        // any queue already stored there. Only the first command is sent now; later replies
        // advance the queue through processQueue.
        CommandVO vo = new ObjectMapper().readValue(data.getMessage(), CommandVO.class);
        QueueCommandState queue = queueManager.createQueueCommandStateWithCommands(vo);
        Long centralCustomerId = getIdForQueue(central);
        stateCommandQueue.put(centralCustomerId, queue);
        QueueCommand running = queue.nextCommandFromQueue();
        sendByteResponse(running.getCommand());
    }

    private Long getIdForQueue(Central cent) {
        // Null central yields 0, so every session without a central shares the same queue key.
        return cent != null ? cent.getIdCustomer().longValue() : 0L;
    }

    protected static Socket getSocketByIdCentral(Central central) {
        return TcpSocketListener.getSocketByIdCentral(central);
    }

    protected List<Central> getCentralsSameImei(GPRSFacade facade, GPRSReceptedData data) {
        // Centrals are looked up by the command's central id and company id.
        List<Central> centrais = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
        return centrais;
    }

    private void handleKeepAliveProgrammer(byte[] data) {
        // 0x4C keep-alive frames are only relayed to the programmer socket, and nothing is stored.
        getProgrammerSocket().receiveBytesFromPanel(data);
    }

}
