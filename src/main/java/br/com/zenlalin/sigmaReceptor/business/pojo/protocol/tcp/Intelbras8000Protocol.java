/*
 * Receives binary frames from an Intelbras 8000 alarm panel over TCP and turns queued remote
 * commands into outgoing frames. processInput converts each read to a hex string and routes it by
 * byte codes: keep-alive, identification, events, events with images and date requests, or, for
 * longer frames, a four-digit code at hex characters 12–16 that selects image-fragment or
 * command-response handling. Frames that are too short or fail their checksum are kept in a
 * per-connection buffer and joined with the next read. Arm, disarm, status and zone-inhibit
 * requests are serialized to JSON and stored through GPRSFacade; processCommand reads such a
 * request, prepends a password frame and drives the commands through a QueueManager whose
 * validators control how the queue advances. Image-request threads sit in a static map shared by
 * every instance, keyed by event index and MAC address.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras.IntelbrasGprsReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.Intelbras8000CommandHandler;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasFragment;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasPictureIndex;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasPictures;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.IntelbrasRequestImageThread;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.CommandAndValidatorBuilderToQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.Intelbras8000AuthenticationQueueValidator;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class Intelbras8000Protocol extends Intelbras2018Protocol {


    /**
     * Returned by getId and passed into every IntelbrasGprsReceptedData that createJson builds.
     */
    public static final int ID = 36;

    /**
     * Static, so image-request threads outlive the connection that started them;
     * tryUpdatePictureSocket rebinds them after a new identification and getPictureThread finds
     * them when fragments arrive.
     */
    public static final Map<IntelbrasPictureIndex, IntelbrasRequestImageThread> PICTURES = new HashMap<>();

    /**
     * Holds the bytes of a frame that arrived short or failed its checksum; processInput appends
     * the next read while it is non-empty, and a matching checksum clears it.
     */
    private final IntelbrasBrokenPackage brokenPackage = new IntelbrasBrokenPackage();

    /**
     * Compared with the second byte (hex characters 2–4) of a read, like EVENT, EVENT_WITH_IMAGE
     * and COMMAND_DATE_TIME_REQUEST.
     */
    private static final String IDENTIFICATION = "94";
    /**
     * Compared with the first byte only, and checked before any second-byte code.
     */
    private static final String KEEP_ALIVE = "F7";
    private static final String COMMAND_DATE_TIME_REQUEST = "80";
    private static final String EVENT = "B0";
    private static final String EVENT_WITH_IMAGE = "B5";
    /**
     * This and the codes below are compared with hex characters 12–16, bytes 6 and 7, of a frame
     * longer than eight bytes.
     */
    private static final String IMAGE_FRAGMENT_FROM_EVENT = "0BB0";
    public static final String COMMAND_AUTH_RESPONSE = "F0F0";
    public static final String COMMAND_NOT_ACCEPTED = "F0FD";
    public static final String COMMAND_8000_ACK = "F0FE";
    public static final String COMMAND_8000_STATUS_RESPONSE = "0B4A";
    public static final String COMMAND_8000_ARM_DISARM_RESPONSE = "401E";


    private final IntelbrasCommandHelper helper = new IntelbrasCommandHelper();
    /**
     * Built during field initialization with this instance and the 8000-specific builder below,
     * which picks the validator for each queued frame.
     */
    private final QueueManager queueManager8000 = new QueueManager(this, builderCommandToQueue8000());

    private Intelbras8000CommandHandler commandHandler = new Intelbras8000CommandHandler(this);


    public Intelbras8000Protocol() {
    }

    public Intelbras8000Protocol(TcpReceptor reader) {
        super(reader);
    }


    @Override
    public void processInput() throws InvalidEventException, IOException {
        String hex;

        byte[] data = readBytesFromInput();

        if (data != null) {

            hex = convertByteArrayToHexString(data);
            logger.debug("Recebido Intelbras 8000: " + hex);

            // A read whose hex is exactly "010180" is dropped without any handling.
            if (!"010180".equals(hex)) {

                if (hex.substring(0, 2).equals(KEEP_ALIVE)) {
                    handleKeepAlive();
                } else {
                    switch (hex.substring(2, 4)) {
                        case IDENTIFICATION:
                            handleAutentication(hex);
                            // Runs after authentication so that pending image threads registered
                            // under this connection's macAddress are pointed at this instance.
                            tryUpdatePictureSocket();
                            break;
                        case EVENT:
                            handleEvent(hex);
                            break;
                        case EVENT_WITH_IMAGE:
                            // The same timestamp goes to the event and to its image request.
                            Long time = new Date().getTime();
                            handleEvent(hex, time);
                            handleRequestImage(hex, time);
                            break;
                        case COMMAND_DATE_TIME_REQUEST:
                            handleRequestDateCommand();
                            break;
                        default:
                            // Joins this read with a previously incomplete package, if any
                            byte[] array = data;
                            // With an empty buffer the current read is used alone; the first piece
                            // of a split frame is stored only by the short-frame branch below or
                            // by a failed checksum.
                            if (brokenPackage.data.length > 0) {
                                brokenPackage.addNewPackage(data);
                                array = brokenPackage.data;
                            }
                            String newHex = convertByteArrayToHexString(array);

                            // A frame needs more than 16 hex characters to hold the code at
                            // characters 12–16; for "00000000000BF0F0..." the code is F0F0, an
                            // authentication response.
                            if (newHex.length() > 16) {
                                switch (newHex.substring(12, 16)) {
                                    case IMAGE_FRAGMENT_FROM_EVENT:
                                        handleReceiveImage(newHex, array);
                                        break;
                                    case COMMAND_AUTH_RESPONSE:
                                    case COMMAND_8000_ACK:
                                    case COMMAND_8000_ARM_DISARM_RESPONSE:
                                    case COMMAND_8000_STATUS_RESPONSE:
                                    case COMMAND_NOT_ACCEPTED:
                                        handleCommand(newHex, array);
                                        break;
                                    default:
                                        // Long frames with an unrecognised code go to
                                        // intelbrasSocket when one is attached, otherwise to
                                        // handleTrash.
                                        if (intelbrasSocket != null) {
                                            intelbrasSocket.write(newHex);
                                        } else {
                                            handleTrash(newHex);
                                        }

                                        break;
                                }
                            } else if (intelbrasSocket != null) {
                                intelbrasSocket.write(newHex);
                            } else {
                                // Stores array, which already includes any earlier buffered bytes,
                                // so the next read is appended after them.
                                brokenPackage.data = array;
                            }

                            break;
                    }
                }
            }

        }
    }

    /**
     * Looks up the command queue for the central owning this receptor; with no queue it returns
     * true without touching hexResponse, otherwise queueManager8000 decides from the response.
     */
    @Override
    public boolean processQueue(String hexResponse) {
        Central cent = getSocketReceptor() != null ? getSocketReceptor().getTCPProtocol().getCentral() : null;
        QueueCommandState queue = stateCommandQueue.get(getIdForQueue(cent));
        if (queue != null) {
            logger.debug("Queue process (" + hexResponse + ")");
            return queueManager8000.processQueueCommandState(queue, hexResponse);
        }
        return true;
    }

    /**
     * The last byte is a checksum over everything before it: for a 10-byte frame (20 hex
     * characters) characters 0–18 are checksummed and compared with characters 18–20. On a match
     * the buffer is cleared and the code plus everything from character 16, checksum byte
     * included, goes to commandHandler; on a mismatch the bytes are kept to be joined with the
     * next read.
     */
    public void handleCommand(String hex, byte[] data) {
        String calculateChecksum = IntelbrasCommandHelper.calcularCheckSum(hex.substring(0, hex.length() - 2));

        if (calculateChecksum.equals(hex.substring(hex.length() - 2, hex.length()))) {
            brokenPackage.resetPackage();
            String dados = hex.substring(16, hex.length());
            String cmd = hex.substring(12, 16);
            commandHandler.handle(cmd, dados, getCentral());
        } else {
            brokenPackage.data = data;
        }

    }

    /**
     * Loads the central with its own facade borrow, then finds the protocol instance among the
     * centrals sharing its IMEI and builds the queue on that instance, which need not be this one.
     * Only messages in queue format are handled; any failure is wrapped in ProcessEventException
     * and the facade is returned in every case.
     */
    @Override
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {
        Central central = getCentral(data);
        GPRSFacade facade = null;
        List<Central> centrais;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            centrais = facade.getCentralsSameImei(data.getIdCentral(), data.getIdCompany());
            // If findProtocol yields another protocol type the cast throws ClassCastException,
            // which the catch below wraps.
            Intelbras8000Protocol prot = (Intelbras8000Protocol) findProtocol(centrais, data);
            if (central != null && prot != null && QueueManager.isQueueFormatOfCommandsToExecute(data.getMessage())) {
                prot.createCommandQueueAndSendFirstCommand(data, central);
            }

        } catch (Exception e) {
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    private void createCommandQueueAndSendFirstCommand(GPRSReceptedData data, Central centralForQueue) throws Exception {
        CommandVO vo = new ObjectMapper().readValue(data.getMessage(), CommandVO.class);
        setOriginalCommandFromQueue(vo.getMainTypeFromMySecurity());

        List<Command> commandList = new LinkedList<>();

        // When the password check fails nothing is queued or sent; isValidPasswordToSend may
        // already have posted a message response.
        if (isValidPasswordToSend(centralForQueue, vo)) {

            // A non-blank password in the request takes precedence over the central's stored
            // password.
            String pass = createVerificarSenhaEvent(StringUtils.isNotBlank(vo.getPassword()) ? vo.getPassword() : centralForQueue.getSenhaComandoIntelbras());
            // The password frame goes first so the panel authenticates before any queued command;
            // its "PASSWORD" label selects the authentication validator in
            // builderCommandToQueue8000.
            commandList.add(new Command("PASSWORD", pass));
            commandList.addAll(vo.getCommandList());

            vo.setCommandList(commandList);

            QueueCommandState manager = queueManager8000.createQueueCommandStateWithCommands(vo);
            // Stored under the same getIdForQueue key that processQueue reads.
            stateCommandQueue.put(getIdForQueue(centralForQueue), manager);

            // Only the first frame, the password, is sent here; later frames depend on
            // processQueue and the validators.
            QueueCommand commandRunning = manager.nextCommandFromQueue();
            super.sendByteResponse(commandRunning.getCommand());
        }
    }

    /**
     * A null central is rejected; a non-blank request password is accepted at once, without the
     * length check. Otherwise the central's password is used, falling back to the global setting,
     * and it must have exactly six characters, so a stored "12345" fails with
     * PASSWORD_MUST_HAVE_6_NUMBERS.
     */
    protected boolean isValidPasswordToSend(Central central, CommandVO vo) throws Exception {
        if (central == null) {
            return false;
        } else if (StringUtils.isNotBlank(vo.getPassword())) {
            return true;
        } else if (central.getSenhaComandoIntelbras() == null) {
            TOConfig config = new SigmaSettingsFacade().get();
            if (!config.isHabilitarSenhaGlobalComandoIntelbras()) {
                this.commandHandler.addMessageResponse(I18NUtils.getString(I18N_N_Z.PASSWORD_NOT_INFORMED_ENTER_SIGMA_OR_SETTINGS), central);
                return false;
            }
            // Writes the global password onto the central object, so later reads of
            // getSenhaComandoIntelbras see it.
            central.setSenhaComandoIntelbras(config.getSenhaGlobalComandoIntelbras());
        }
        if (central.getSenhaComandoIntelbras().length() != 6) {
            this.commandHandler.addMessageResponse(I18NUtils.getString(I18N_N_Z.PASSWORD_MUST_HAVE_6_NUMBERS), central);
            return false;
        } else {
            return true;
        }
    }


    /**
     * Layout: eight zero characters, "000B", the F0F0 code at characters 12–16 (where processInput
     * reads codes), "02", the hex password, "0100", then one checksum byte. A password shorter
     * than 12 hex characters gets "0000" appended, so 8 characters become 12.
     */
    private String createVerificarSenhaEvent(String senhaComandoIntelbras) {
        String hexPassword = Utils.decimalStringToHexString(senhaComandoIntelbras).replace("00", "0A");
        if (hexPassword.length() < 12) {
            hexPassword = hexPassword + "0000";
        }
        String command = "00000000" + "000BF0F0" + "02" + hexPassword + "0100";
        return command + IntelbrasCommandHelper.calcularCheckSum(command);
    }

    private void handleRequestImage(String input, Long time) {
        // The last byte is the picture count, parsed as hex, and the two bytes before it are the
        // event index: an input ending "001A03" gives eventIndex "001A" and totalPictures 3.
        String eventIndex = input.substring(input.length() - 6, input.length() - 2);
        Integer totalPictures = Integer.parseInt(input.substring(input.length() - 2, input.length()), 16);
        IntelbrasRequestImageThread thread = new IntelbrasRequestImageThread(new IntelbrasPictures(totalPictures, eventIndex, time), this);

        logger.debug("Scheduling image request for eventIndex {} ", eventIndex);

        // The thread is registered before it starts.
        PICTURES.put(new IntelbrasPictureIndex(eventIndex, macAddress, thread), thread);
        thread.start();
    }


    /**
     * Uses the same trailing checksum as handleCommand. The event index is bytes 8–9, the fragment
     * index byte 12, the fragment count byte 13, and the payload runs from byte 14 up to the
     * checksum byte, so a 30-byte frame carries bytes 14–28, 15 bytes of image data.
     */
    private void handleReceiveImage(String hex, byte[] data) {
        String calculateChecksum = IntelbrasCommandHelper.calcularCheckSum(hex.substring(0, hex.length() - 2));

        if (calculateChecksum.equals(hex.substring(hex.length() - 2, hex.length()))) {
            brokenPackage.resetPackage();
            String eventIndex = hex.substring(16, 20);
            String fragmentIndex = hex.substring(24, 26);
            String numberOfFragments = hex.substring(26, 28);
            byte[] fragment = Arrays.copyOfRange(data, 14, data.length - 1);
            IntelbrasRequestImageThread thread = getPictureThread(macAddress, eventIndex);
            thread.receiveFragment(new IntelbrasFragment(fragment, Integer.parseInt(fragmentIndex, 16), Integer.parseInt(numberOfFragments, 16)));
        } else {
            brokenPackage.data = data;
        }
    }

    /**
     * Loads a central by central and company id; the borrowed facade is returned even when the
     * lookup fails, and failures are wrapped in ProcessEventException.
     */
    private Central getCentral(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;
        Central central;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            central = facade.getCentralById(data.getIdCentral(), data.getIdCompany());
            return central;
        } catch (Exception e) {
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Per-connection reassembly buffer for frames split across reads; it starts empty rather than
     * null.
     */
    private class IntelbrasBrokenPackage {

        public byte[] data = new byte[]{};

        public void addNewPackage(byte[] brokenPackage) {
            // A null buffer is replaced by the new piece instead of concatenated.
            if (this.data == null) {
                this.data = brokenPackage;
            } else {
                // Builds a new array with the new bytes after the buffered ones.
                this.data = ArrayUtils.addAll(this.data, brokenPackage);
            }
        }


        public void resetPackage() {
            this.data = new byte[]{};
        }
    }

    /**
     * Static so code without a protocol instance can reach a thread by MAC address and event
     * index.
     */
    public static IntelbrasRequestImageThread getPictureThread(String mac, String eventIndex) {
        return PICTURES.get(new IntelbrasPictureIndex(mac, eventIndex));
    }

    private void tryUpdatePictureSocket() {
        for (Map.Entry<IntelbrasPictureIndex, IntelbrasRequestImageThread> entry : PICTURES.entrySet()) {
            // Every entry whose key authentication equals this connection's macAddress is rebound,
            // so several pending events can move at once.
            if (entry.getKey().getAuthentication().equals(macAddress)) {
                entry.getValue().setProtocol(this);
            }
        }
    }

    /**
     * These generate methods send nothing; each builds a JSON request with the central's password
     * and stores it through insertData.
     */
    @Override
    public void generateStatusGeralEvent(Central central) throws Exception {
        MySecurityCommand command = new MySecurityCommand();
        command.setCommandType(MySecurityCommandType.STATUS);
        command.setPassword(central.getSenhaComandoIntelbras());
        insertData(central, create8000Status(command));
    }

    @Override
    public void generateArmByType(Central central, Integer armType, Integer partition) throws Exception {
        MySecurityCommand command = new MySecurityCommand();
        command.setCommandType(MySecurityCommandType.ARM);
        command.setPassword(central.getSenhaComandoIntelbras());
        command.setPartition(partition);
        insertData(central, createArm(armType, command));
    }

    @Override
    public void generateDisarm(Central central, Integer partitionDisarm) throws Exception {
        MySecurityCommand command = new MySecurityCommand();
        command.setCommandType(MySecurityCommandType.DISARM);
        command.setPassword(central.getSenhaComandoIntelbras());
        command.setPartition(partitionDisarm);
        insertData(central, createDisarm(command));
    }


    @Override
    public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> zones) throws Exception {
        MySecurityCommand command = new MySecurityCommand();
        command.setPassword(central.getSenhaComandoIntelbras());
        int[] zonesInt = new int[zones.size()];
        for(int i=0; i< zones.size(); i++){
            zonesInt[i] = zones.get(i);
        }
        command.setZones(zonesInt);
        insertData(central, createInhibitZones(command));
    }


    public IntelbrasGprsReceptedData create8000Status(MySecurityCommand command) {
        Command status = helper.create8000StatusCommand();
        return createJson(MySecurityCommandType.STATUS, status, command);
    }

    public IntelbrasGprsReceptedData createArm(Integer armType, MySecurityCommand command) {
        Command arm = helper.create8000ArmCommand(armType, command.getPartition());
        return createJson(MySecurityCommandType.ARM, arm, command);
    }

    public IntelbrasGprsReceptedData createDisarm(MySecurityCommand command) {
        Command disarm = helper.create8000DisarmCommand(command.getPartition());
        return createJson(MySecurityCommandType.DISARM, disarm, command);
    }

    public IntelbrasGprsReceptedData createInhibitZones(MySecurityCommand command) {
        Command inhibit = helper.create8000OInhibitCommand(command.getZones());
        return createJson(MySecurityCommandType.INHIBT_ARM_ZONE, inhibit, command);
    }


    /**
     * Wraps the single command in a one-element list, adds the zones, type and password, and
     * serializes it; a JsonProcessingException becomes an IllegalArgumentException naming the
     * command type and partition.
     */
    public IntelbrasGprsReceptedData createJson(MySecurityCommandType type, Command command, MySecurityCommand mysecurityCommand) throws IllegalArgumentException {
        List<Command> commandList =
                Arrays.asList(command);
        CommandVO statusCommand = new CommandVO(commandList, mysecurityCommand.getZones(), type);
        statusCommand.setPassword(mysecurityCommand.getPassword());
        try {
            String json = new ObjectMapper().writeValueAsString(statusCommand);
            return new IntelbrasGprsReceptedData(mysecurityCommand, json, ID);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Error in create the Json of command: " + mysecurityCommand.getCommandType() + ", partition: " + mysecurityCommand.getPartition());
        }
    }

    /**
     * Stamps the central's receptor instance id on the data before inserting it; exceptions pass
     * through unchanged and the facade is returned in the finally block.
     */
    public void insertData(Central central, GPRSReceptedData data) throws Exception {
        GPRSFacade facade = null;
        try {
            data.setReceptorGPRSInstanceId(central.getReceptorGprsInstanceId());
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.insertGPRSReceptedData(data, central);
        } catch (Exception e) {
            throw e;
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    @Override
    public Integer getId() {
        return ID;
    }

    public String getMacAddress() {
        return macAddress;
    }


    /**
     * Frames are stored as hex strings and converted to bytes just before sending.
     */
    public CommandAndValidatorBuilderToQueue builderCommandToQueue8000() {
        return new CommandAndValidatorBuilderToQueue() {
            @Override
            public byte[] prepareDataForProcessCommand(String cmd) throws NumberFormatException {
                return Utils.hexToByteArray(cmd);
            }

            @Override
            public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(Command command, CommandVO vo) {
                // The password frame gets the authentication validator whatever the request type;
                // for zone-inhibit requests every other command gets QueueGoNextCommand, and all
                // other requests get QueueNotGoNextCommand.
                if("PASSWORD".equals(command.getLabel())){
                    return new Intelbras8000AuthenticationQueueValidator();
                } else if (MySecurityCommandType.INHIBT_ARM_ZONE.equals(vo.getMainTypeFromMySecurity())) {
                    return new QueueGoNextCommand();
                }
                return new QueueNotGoNextCommand();
            }
        };
    }
}
