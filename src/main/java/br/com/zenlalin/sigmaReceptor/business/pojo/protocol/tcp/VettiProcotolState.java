/*
 * Drives the command exchange with one Vetti alarm panel over TCP and turns the panel's replies
 * into operator messages, stored records and MySecurity status updates. A request arrives as JSON
 * through buildCommand and processCommand. buildCommandSequence expands it into a queue of
 * ServerCommand objects, then a Login is sent. Each later panel reply (login, status, arm/disarm
 * or PGM) sends the next queued command through handleNextCommand until the queue is empty. The
 * flags isLogged, isMySecurity and isPgmCommand are shared across these callbacks and decide
 * whether a result goes to the operator or to MySecurity, and whether a status request is delayed.
 * Keep-alives and Contact ID events are handled apart from the queue and answered on the last
 * socket registered for the central.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.protocols.vetti.ArmDisarmPartition;
import br.com.zenlalin.protocols.vetti.ArmDisarmPartitionResponse;
import br.com.zenlalin.protocols.vetti.ContactIdEvent;
import br.com.zenlalin.protocols.vetti.ContactIdEventReseponse;
import br.com.zenlalin.protocols.vetti.KeepAliveResponse;
import br.com.zenlalin.protocols.vetti.Login;
import br.com.zenlalin.protocols.vetti.LoginResponse;
import br.com.zenlalin.protocols.vetti.PGMControlRequest;
import br.com.zenlalin.protocols.vetti.PGMControlResponse;
import br.com.zenlalin.protocols.vetti.PanelCommand;
import br.com.zenlalin.protocols.vetti.ServerCommand;
import br.com.zenlalin.protocols.vetti.StatusRequest;
import br.com.zenlalin.protocols.vetti.StatusResponse;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-connection state that VettiProtocol drives by calling the package-private methods below when
 * a request or panel reply arrives.
 */
public class VettiProcotolState
{
    /**
     * Separator between the timestamp and the company label in the header built by
     * addMessageResponse.
     */
    private static final String HIFEN = " - ";
    /**
     * Line break that ends the message header; a trailing one is also stripped from the status
     * report.
     */
    private static final String BARRA_N = "\n";

    /**
     * Integer codes stored in armDisarmCommandNumber; inside the enum switch of buildCommand the
     * case labels ARM and DISARM are the enum constants, while the arguments passed on are these
     * ints.
     */
    private static final int ARM = 0;
    private static final int DISARM = 1;

    private final MySecurityCommandFacade mySecurityCommandFacade = new MySecurityCommandFacade();

    /**
     * Centrals served by this connection, set through setCentrals; each one has its GPRS
     * connection status refreshed on login, event and keep-alive, and the list feeds the
     * MySecurity responses.
     */
    private List<Central> centrals;
    public Long idAutenticationFailure = null;

    /**
     * Set from the login reply and cleared once the last queued command is taken or nextCommand is
     * sent, so each command batch needs its own login.
     */
    private boolean isLogged = false;
    /**
     * True while the current batch came through buildCommand; addMessageResponse then writes
     * nothing, and the final status reply is routed to MySecurity.
     */
    private boolean isMySecurity = false;

    /**
     * True for PGM activate or deactivate requests; makes the follow-up status request wait five
     * seconds.
     */
    private boolean isPgmCommand = false;

    /**
     * Hex string that is sent once after a successful login when the queue is empty, then cleared.
     */
    private String nextCommand = null;
    private VettiProtocol protocol = null;
    /**
     * ARM or DISARM for the pending partition command; -1 until an arm or disarm request has been
     * parsed.
     */
    private int armDisarmCommandNumber = -1;
    /**
     * Zero-based partition index taken from the request; 6 or any negative value means all
     * partitions in buildPartitionCommand.
     */
    private int partitionNumber = -1;
    private TcpReceptor tcpReceptor;
    private Central central;
    private SocketReceptor socketReceptor;
    /**
     * Commands still to send in this batch, taken in FIFO order, one for each panel reply.
     */
    private Queue<ServerCommand> queueCommands = new LinkedList<ServerCommand>();
    /**
     * Last StatusResponse received; buildPartitionCommand reads the current partition states from
     * it, which is why an arm or disarm is queued behind a status request.
     */
    private PanelCommand previousCommandResponse;

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Reads the central, receptor and socket receptor from the protocol once; if the protocol
     * later points to another central, this state keeps the old one.
     */
    VettiProcotolState(VettiProtocol protocol)
    {
        this.protocol = protocol;
        this.central = protocol.getCentral();
        this.tcpReceptor = protocol.getReceptor();
        this.socketReceptor = protocol.getSocketReceptor();
    }

    void setCentrals(List<Central> centrals)
    {
        this.centrals = centrals;
    }

    /**
     * Marks the batch as MySecurity and serializes the request into the JSON form that
     * buildCommandSequence reads. Partitions become zero-based, so partition 1 is sent as "0" and
     * partition 0 as "-1", which buildPartitionCommand treats as all partitions. PGM numbers are
     * passed unchanged. Command types not listed return an empty string.
     */
    String buildCommand(MySecurityCommand command) throws Exception
    {
        isMySecurity = true;
        isPgmCommand = false;
        LOG.info("BuildCommand: " + command);
        switch(command.getCommandType())
        {
            case DISARM:
                return vettiArmDisarmPartitionCommand(DISARM,command.getPartition() -1);
            case ARM:
                return vettiArmDisarmPartitionCommand(ARM,command.getPartition() -1);
            case STATUS:
            // Both map to the STATUS label because one status reply carries both the partition
            // states and the PGM states.
            case PGM_STATUS:
                return new ObjectMapper().writeValueAsString(new Command("STATUS",""));
            case PGM_ACTIVATE:
            	// Set before returning so the status request queued after the PGM command is
            	// delayed.
            	this.isPgmCommand = true;
                return new ObjectMapper().writeValueAsString(new Command("PGM_ACTIVATE",String.valueOf(command.getPartition())));
            case PGM_DEACTIVATE:
            	this.isPgmCommand = true;
                return new ObjectMapper().writeValueAsString(new Command("PGM_DEACTIVATE",String.valueOf(command.getPartition())));
        }
        return "";
    }

    /**
     * Any armCommand other than ARM yields DISARM; for example ARM with index 2 gives a Command
     * labelled ARM with the command string "2".
     */
    private String vettiArmDisarmPartitionCommand(int armCommand, int partitionNumber)
            throws Exception
    {
        String command = (armCommand == ARM ? "ARM" :  "DISARM");
        return new ObjectMapper().writeValueAsString(new Command(command,String.valueOf(partitionNumber)));
    }

    /**
     * Queues the parsed request and then sends only a Login; the queued commands go out after
     * vettiLoginResponse. A parse error, such as a non-numeric partition, throws before the Login
     * is sent.
     */
    void processCommand(GPRSReceptedData data) throws Exception
    {
        GPRSFacade facade = FacadePool.getInstance().borrowGPRSFacade();
        try
        {
            buildCommandSequence(data.getMessage());
            sendByteResponse(new Login(getGprsPassword(this.central)));
        }
        finally
        {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * When more commands are queued (a MySecurity follow-up status), the next one is sent.
     * Otherwise the operator gets OK or ERROR, taken from the reply's status flag.
     */
    void vettiPgmControlResponse(PGMControlResponse pgmControlResponse)
    {
        if(this.queueCommands.isEmpty())
        {
            if(!isMySecurity)
            {
                I18N status = pgmControlResponse.isStatus() ? I18N_N_Z.OK : I18N_A_M.ERROR;
                this.addMessageResponse(I18NUtils.getString(I18N_A_M.ALARM_PANEL_RETURN_STATUS, status),this.central);
            }
        }
        else
        {
            handleNextCommand();
        }
    }

    /**
     * Same flow as the PGM reply: the reply's status flag becomes OK or ERROR for the operator
     * when this was the last command; otherwise the queue moves on.
     */
    void  vettiArmDisarmPartitionResponse(ArmDisarmPartitionResponse armDisarmResponse)
    {
        if(this.queueCommands.isEmpty())
        {
            if(!isMySecurity)
            {
                I18N status = armDisarmResponse.isStatus() ? I18N_N_Z.OK : I18N_A_M.ERROR;
                this.addMessageResponse(I18NUtils.getString(I18N_A_M.ALARM_PANEL_RETURN_STATUS,status),this.central);
            }
        }
        else
        {
            handleNextCommand();
        }
    }

    /**
     * Stores the reply first, because a queued arm or disarm that follows is built from these
     * partition bits. When this is the last reply of the batch, it goes to MySecurity or becomes a
     * multi-line operator report of model, alarms, six partitions and eight PGMs.
     */
    void vettiGeneralStatusResponse(PanelCommand command)
    {
        StatusResponse statusResponse = (StatusResponse) command;
        this.previousCommandResponse = statusResponse;
        if(this.queueCommands.isEmpty())
        {
            if(isMySecurity)
            {
                handleMySecurityCommands(statusResponse);
            }
            else
            {
                StringBuilder msg = new StringBuilder();

                msg.append(Utils.getStringMessage(I18N_N_Z.PANEL_MODEL,statusResponse.getModel().toString()));

                msg.append(Utils.getBooleanMessageYesNo("BUZZER_FIRED",statusResponse.isSirenStatus()))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isSensorOpeningStatus(),null,I18N_N_Z.THERE_ARE_OPENED_PORTS, I18N_N_Z.NO_OPENED_PORTS))
                   .append(Utils.getBooleanMessageYesNo("LOW_BATTERY_ZONE_SENSOR",statusResponse.isSensorBatteryLow()))
                   .append(Utils.getBooleanMessageYesNo("SILENT_PANIC",statusResponse.isSilentPanicMode()))
                   .append(Utils.getBooleanMessageYesNo("PANIC_WITH_SIREN_TRIGGERED", statusResponse.isSirenPanicTriggeredMode()))
                   .append(Utils.getBooleanMessageYesNo("ALARM_WITH_DIALING_TRIGGRED", statusResponse.isDialActivationTriggerMode()))
                   .append(Utils.getBooleanMessageYesNo("ALARM_WITH_SIREN_TRIGGERED",statusResponse.isSirenActivationTriggerMode()))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPanelArmed(), null,I18N_N_Z.PANEL_STATUS_ARMED, I18N_N_Z.PANEL_STATUS_DISARMED));

                msg.append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition1Armed(),"1",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition2Armed(),"2",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition3Armed(),"3",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition4Armed(),"4",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition5Armed(),"5",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPartition6Armed(),"6",I18N_N_Z.PARTITION_X_IS_ARMED, I18N_N_Z.PARTITION_X_IS_DISARMED));

                msg.append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn1(),"1",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn2(),"2",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn3(),"3",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn4(),"4",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn5(),"5",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn6(),"6",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn7(),"7",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED))
                   .append(Utils.getBooleanMessageWithTagParameter(statusResponse.isPgmOn8(),"8",I18N_N_Z.PGM_X_OPEN, I18N_N_Z.PGM_X_CLOSED));

                // Drops a trailing line break, if there is one, so the stored report does not end
                // in an empty line.
                this.addMessageResponse(StringUtils.removeEnd(msg.toString(),BARRA_N),this.central);
            }
        }
        else
        {
            handleNextCommand();
        }
    }

    /**
     * Turns the JSON label into protocol commands queued in send order; unknown labels queue
     * nothing. For example, a MySecurity ARM with "1" queues a status request, an arm placeholder
     * and a second status request.
     */
    private Command buildCommandSequence(String commandJson) throws Exception
    {
        ObjectMapper mapper = new ObjectMapper();
        Command cmd = mapper.readValue(commandJson,Command.class);
        switch (cmd.getLabel())
        {
            case "STATUS":
            case "PGM_STATUS":
                this.queueCommands.offer(StatusRequest.getInstance());
                break;

            case "ARM":
                this.queueCommands.offer(StatusRequest.getInstance());
                this.armDisarmCommandNumber = ARM;
                // A non-numeric command string throws NumberFormatException here, and the
                // exception leaves processCommand.
                this.partitionNumber = Integer.parseInt(cmd.getCommandString());
                // Placeholder only: its byte is ignored, and getAndSendNextCommand rebuilds the
                // real byte from the status reply received just before it.
                this.queueCommands.offer(new ArmDisarmPartition((byte) 0));
                if(isMySecurity)
                {
                    // Extra status request after the action, so the final reply reports the new
                    // partition states to MySecurity.
                    this.queueCommands.offer(StatusRequest.getInstance());
                }
                break;

            case "DISARM":
                this.queueCommands.offer(StatusRequest.getInstance());
                this.armDisarmCommandNumber = DISARM;
                this.partitionNumber = Integer.parseInt(cmd.getCommandString());
                this.queueCommands.offer(new ArmDisarmPartition((byte) 0));
                if(isMySecurity)
                {
                    this.queueCommands.offer(StatusRequest.getInstance());
                }
                break;

            case "PGM_ACTIVATE":
                // The PGM id is the first byte of the hex form of the decimal PGM number; the
                // second argument is 1 to activate and 0 to deactivate.
                String activateNumber = Utils.decimalStringToHexString(cmd.getCommandString());
                this.queueCommands.offer(new PGMControlRequest(Utils.hexToByteArray(activateNumber)[0],(byte) 1));
                if(isMySecurity)
                {
                    this.queueCommands.offer(StatusRequest.getInstance());
                }
                break;

            case "PGM_DEACTIVATE":
                String deactivateNumber = Utils.decimalStringToHexString(cmd.getCommandString());
                this.queueCommands.offer(new PGMControlRequest(Utils.hexToByteArray(deactivateNumber)[0],(byte) 0));
                if(isMySecurity)
                {
                    this.queueCommands.offer(StatusRequest.getInstance());
                }
                break;

            default:
                break;
        }
        return cmd;
    }

    /**
     * Publishes two MySecurity responses from one status reply, one for partitions (status, arm,
     * disarm) and one for PGMs. It then clears both flags, so later replies on this connection
     * reach the operator again.
     */
    private void handleMySecurityCommands(StatusResponse statusResponse)
    {
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(this.centrals,
                getPartitionsStatus(statusResponse),
                new MySecurityCommandType[] {MySecurityCommandType.STATUS,MySecurityCommandType.ARM,MySecurityCommandType.DISARM},
                ReceptorType.VETTI);
        this.mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

        MySecurityCommandResponse mySecurityResponsePgm = MySecurityCommandResponseFactory.getInstancePgmStatus(this.centrals,
                getPgmStatus(statusResponse),new MySecurityCommandType[] {MySecurityCommandType.PGM_STATUS,MySecurityCommandType.PGM_ACTIVATE,MySecurityCommandType.PGM_DEACTIVATE},
                ReceptorType.VETTI);
        this.mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponsePgm);

        this.isMySecurity = false;
        this.isPgmCommand = false;
    }

    /**
     * Returns seven entries: an aggregate with id -1 named central_complete, followed by
     * partitions 1 to 6, each with 1 for armed and 0 for disarmed.
     */
    private List<PartitionStatus> getPartitionsStatus(StatusResponse statusResponse)
    {
        List<PartitionStatus> pStatus = new ArrayList<>();
        boolean statusP1 = statusResponse.isPartition1Armed();
        boolean statusP2 = statusResponse.isPartition2Armed();
        boolean statusP3 = statusResponse.isPartition3Armed();
        boolean statusP4 = statusResponse.isPartition4Armed();
        boolean statusP5 = statusResponse.isPartition5Armed();
        boolean statusP6 = statusResponse.isPartition6Armed();

        // The aggregate is 1 only when all six partitions are armed; with five armed and one
        // disarmed it is 0.
        PartitionStatus pCentralCompleta = new PartitionStatus(-1,(statusP1 && statusP2 && statusP3 && statusP4 && statusP5 && statusP6) ? 1 : 0);
        pCentralCompleta.setName("central_complete");

        pStatus.add(pCentralCompleta);
        pStatus.add(new PartitionStatus(1,statusP1 ? 1 : 0));
        pStatus.add(new PartitionStatus(2,statusP2 ? 1 : 0));
        pStatus.add(new PartitionStatus(3,statusP3 ? 1 : 0));
        pStatus.add(new PartitionStatus(4,statusP4 ? 1 : 0));
        pStatus.add(new PartitionStatus(5,statusP5 ? 1 : 0));
        pStatus.add(new PartitionStatus(6,statusP6 ? 1 : 0));
        return pStatus;
    }

    /**
     * One entry for each PGM output 1 to 8, with 1 meaning on.
     */
    private List<PgmStatus> getPgmStatus(StatusResponse statusResponse)
    {
        List<PgmStatus> pgms = new ArrayList<>();
        pgms.add(new PgmStatus(1,statusResponse.isPgmOn1() ? 1 : 0));
        pgms.add(new PgmStatus(2,statusResponse.isPgmOn2() ? 1 : 0));
        pgms.add(new PgmStatus(3,statusResponse.isPgmOn3() ? 1 : 0));
        pgms.add(new PgmStatus(4,statusResponse.isPgmOn4() ? 1 : 0));
        pgms.add(new PgmStatus(5,statusResponse.isPgmOn5() ? 1 : 0));
        pgms.add(new PgmStatus(6,statusResponse.isPgmOn6() ? 1 : 0));
        pgms.add(new PgmStatus(7,statusResponse.isPgmOn7() ? 1 : 0));
        pgms.add(new PgmStatus(8,statusResponse.isPgmOn8() ? 1 : 0));
        return pgms;
    }

    /**
     * Answers a keep-alive. When the protocol is identified, each central is marked connected,
     * persisted and logged twice on the interface. Failures are logged with code PEPRO08, and the
     * facade is returned in every case.
     */
    void handleKeepAlive()
    {
        GPRSFacade facade = null;
        try
        {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            if ( this.protocol.isIdentified())
            {
                for (Central central : centrals)
                {
                    this.protocol.addNotifiedCentral(central.getId());
                    central.setStatusConexaoGPRS(1);
                    central.setLastGPRSReception(null);

                    facade.updateConnectionStatus(central, true);

                    this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG,central));
                    this.addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, central));
                }
            }
            // Sent whether or not the protocol is identified, unless an earlier step threw.
            this.sendByteResponse(KeepAliveResponse.getInstance());
        }
        catch (Exception e)
        {
            LOG.error("PEPRO08: " + LogUtils.getExceptionMessage(e));
        }
        finally
        {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Persists a Contact ID event as ReceptedData and only then acknowledges it. If marking the
     * centrals or the insert fails, the exception is logged and no acknowledgement is sent.
     */
    void handleEvent(PanelCommand command)
    {
        ContactIdEvent event = (ContactIdEvent) command;
        ReceptedDataFacade facade = null;
        GPRSFacade gprsFacade = null;
        try
        {
            Event sigmaEvent = new Event();

            sigmaEvent.setAccount(event.getAccount());
            sigmaEvent.setEventCode(event.getEvent());
            sigmaEvent.setAux(event.getAuxiliary());
            sigmaEvent.setPartition(event.getPartition());
           
            // Set on the protocol before anything is persisted, so it stays set even if the insert
            // later fails.
            this.protocol.setEvent(sigmaEvent);

            gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
            updateConnectionStatusForConnectedCentrals(gprsFacade);

            ReceptedData rd = new ReceptedData();
            rd.setIdCentral(event.getAccount());
            rd.setPort(tcpReceptor.getPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            rd.setAux(event.getAuxiliary());
            rd.setPartition(event.getPartition());
            rd.setEvent(event.getEvent());
            rd.setIdCompany(tcpReceptor.getCompanyId());
            rd.setReceptorName(tcpReceptor.getName());

            facade = FacadePool.getInstance().borrowReceptedDataFacade();
            facade.insertReceptedData(rd);

            // The acknowledgement comes after a successful insert.
            this.sendByteResponse(ContactIdEventReseponse.getInstanceOk());
            
            String msg = I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG,sigmaEvent.toLegendedString());
            this.addInterfaceMessage(msg);
        }
        catch (SQLException e)
        {
            LOG.error("Vetti.handleEvent 1: " + LogUtils.getExceptionMessage(e));
        }
        catch (Exception e)
        {
            LOG.error("Vetti.handleEvent 2: " + LogUtils.getExceptionMessage(e));
        }
        finally
        {
            FacadePool.getInstance().returnFacade(gprsFacade);
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Records the login result and starts sending the queue. If the connection status update
     * throws, isLogged is left unchanged, nothing is sent and the MySecurity flag is dropped.
     */
    void vettiLoginResponse(LoginResponse loginResponse)
    {
        GPRSFacade gprsFacade = null;
        try
        {
            gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
            updateConnectionStatusForConnectedCentrals(gprsFacade);

            this.isLogged = loginResponse.isLogged();
            this.handleNextCommand();
        }
        catch (SQLException e)
        {
            LOG.error("Vetti.handleLoginResponse 1: " + LogUtils.getExceptionMessage(e));
            this.isMySecurity = false;
        }
        catch (Exception e)
        {
            LOG.error("Vetti.handleLoginResponse 2: " + LogUtils.getExceptionMessage(e));
            this.isMySecurity = false;
        }
        finally
        {
            FacadePool.getInstance().returnFacade(gprsFacade);
        }
    }

    /**
     * Decides what to send after a reply. When not logged in, it reports a denial if commands were
     * waiting and clears nextCommand and the MySecurity flag. When logged in, it sends the next
     * queued command, or else a pending nextCommand. Errors are only logged.
     */
    private void handleNextCommand()
    {
        try
        {
            if(!this.isLogged)
            {
                if(!this.queueCommands.isEmpty())
                {
                    // Called before isMySecurity is cleared, so for a MySecurity batch
                    // addMessageResponse still writes nothing.
                    this.addMessageResponse(I18NUtils.getString(I18N_A_M.AUTHENTICATION_DENIED_ACCOUNT_MAC_ARGS, this.central.getId(), this.central.getIMEI()),
                                            this.central);
                }
                this.nextCommand = null;
                this.isMySecurity = false;
            }
            else if(this.isLogged && !this.queueCommands.isEmpty())
            {
                this.getAndSendNextCommand();
            }
            else if(this.isLogged && StringUtils.isNotBlank(this.nextCommand))
            {
                this.sendByteResponse(Utils.hexToByteArray(this.nextCommand));
                this.nextCommand = null;
                // nextCommand is sent only once, so the next batch needs a new login.
                this.isLogged = false;
            }
        }
        catch (Exception e)
        {
            LOG.error("Vetti.handleNextCommand: " + LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * Takes the head of the queue and sends the matching bytes. When it takes the last command,
     * isLogged is cleared, so a new batch must log in again.
     */
    private void getAndSendNextCommand() throws ProcessEventException
    {
        if(!this.queueCommands.isEmpty())
        {
            ServerCommand serverCommand = this.queueCommands.poll();
            if(this.queueCommands.isEmpty())
                this.isLogged = false;

            // buildCommandSequence never queues a Login; this branch would resend one with a
            // freshly loaded password.
            if(serverCommand instanceof Login)
            {
                this.sendByteResponse(new Login(getGprsPassword(this.central)));
            }
            else if(serverCommand instanceof  StatusRequest)
            {
              // After a PGM command the status request is sent with a 5 second delay
              if(this.isPgmCommand)
              {
                  // A new Timer for each delayed request; the send runs on the timer thread after
                  // 5000 ms, while this method returns at once.
                  new Timer().schedule(new TimerTask()
                  {
                      public void run()
                      {
                          sendByteResponse(StatusRequest.getInstance());
                      }
                  }, 5000);
              }
              else
              {
                  this.sendByteResponse(StatusRequest.getInstance());	
              }
            }
            else if(serverCommand instanceof ArmDisarmPartition)
            {
                // Uses the status reply that arrived just before this command, produced by the
                // status request queued ahead of it.
                this.sendByteResponse(buildPartitionCommand((StatusResponse) previousCommandResponse));
            }
            else if(serverCommand instanceof PGMControlRequest)
            {
                this.sendByteResponse(serverCommand.getBytes());
            }
            else
            {
                throw new ProcessEventException("Vetti.getNextCommand: Invalid command");
            }
        }
    }

    /**
     * Loads the central's password into the central and falls back to the global Vetti password
     * when settings allow it. It returns null after telling the operator when no password is
     * available or the password is not exactly four characters, such as "12345". Any exception is
     * rethrown as ProcessEventException.
     */
    private String getGprsPassword(Central central) throws ProcessEventException
    {
        GPRSFacade facade = null;
        try
        {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            central.setGprsPassword(facade.getCentralPassword(central));

            if(StringUtils.isBlank(central.getGprsPassword()))
            {
                TOConfig config = new SigmaSettingsFacade().get();
                if(!config.isHabilitarSenhaGlobalComandoVetti())
                {
                    this.addMessageResponse(I18NUtils.getString(I18N_N_Z.PASSWORD_NOT_INFORMED_ENTER_SIGMA_OR_SETTINGS), central);
                    return null;
                }
                else
                {
                    central.setGprsPassword(config.getSenhaGlobalComandoVetti());
                }
            }

            // Length rule for both the central's own password and the global one, since the
            // fallback is stored on the central first.
            if(central.getGprsPassword().length() != 4)
            {
                this.addMessageResponse(I18NUtils.getString(I18N_N_Z.VETTI_GLOBAL_PASSWORD_MUST_HAVE_FOUR_CHARS), central);
                return null;
            }

            return central.getGprsPassword();
        }
        catch (Exception e)
        {
            throw new ProcessEventException(e);
        }
        finally
        {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Builds the single arm/disarm byte: partition 1 is the lowest bit, partition 6 is bit 5, and
     * the top two bits are zero.
     */
    private byte[] buildPartitionCommand(StatusResponse statusResponse)
    {
        // Partition index 6 or a negative index addresses every partition at once
        if (this.partitionNumber == 6 || this.partitionNumber < 0)
        {
            // Zero padding followed by the same bit for all six partitions: ARM gives "00111111",
            // or 0x3F, and DISARM gives "00000000", or 0x00; the status reply is not read here.
            StringBuilder partitionBinary = new StringBuilder("00");
            for (int i = 0; i < 6; i++)
            {
                partitionBinary.append(this.armDisarmCommandNumber == ARM ? '1' : '0');
            }

            byte[] bytes = Utils.hexToByteArray(Utils.binaryToHex(partitionBinary.toString()));
            return new ArmDisarmPartition(bytes[0]).getBytes();
        }
        else
        {
            // Other partitions keep their current state. For example, with partitions 1 and 3
            // armed, arming index 1 turns "101000" into "111000", then "11100000", which reversed
            // is "00000111", or 0x07. The index must be 0 to 5; otherwise setCharAt throws and
            // handleNextCommand logs the error.
            StringBuilder partitionBinary = new StringBuilder();

            partitionBinary.append(statusResponse.isPartition1Armed() ? '1' : '0');
            partitionBinary.append(statusResponse.isPartition2Armed() ? '1' : '0');
            partitionBinary.append(statusResponse.isPartition3Armed() ? '1' : '0');
            partitionBinary.append(statusResponse.isPartition4Armed() ? '1' : '0');
            partitionBinary.append(statusResponse.isPartition5Armed() ? '1' : '0');
            partitionBinary.append(statusResponse.isPartition6Armed() ? '1' : '0');

            partitionBinary.setCharAt(this.partitionNumber, (this.armDisarmCommandNumber == ARM) ? '1' : '0');
            partitionBinary.append("00");
            // Reversing puts partition 1 in the lowest bit and the two padding zeros at the top.
            partitionBinary.reverse();

            byte[] bytes = Utils.hexToByteArray(Utils.binaryToHex(partitionBinary.toString()));
            return new ArmDisarmPartition(bytes[0]).getBytes();
        }
    }

    /**
     * Marks every central of this connection as connected with no last reception time, persisting
     * each one; the first failing update stops the loop and reaches the caller.
     */
    private void updateConnectionStatusForConnectedCentrals(GPRSFacade gprsFacade) throws Exception
    {
        for (Central central : centrals)
        {
            this.protocol.addNotifiedCentral(central.getId());
            central.setStatusConexaoGPRS(1);
            central.setLastGPRSReception(null);

            gprsFacade.updateConnectionStatus(central, true);
        }
    }

    /**
     * Stores an operator message for the central's customer, with a prefix of time, company,
     * account and partition; it is skipped entirely while a MySecurity batch is active. Insert
     * failures are logged, not thrown.
     */
    private void addMessageResponse(String msg, Central central)
    {
        if(!isMySecurity)
        {
            StringBuilder header = new StringBuilder(DateUtils.nowToString());
            header.append(HIFEN).append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
            header.append(central.getIdCompany());
            header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
            header.append(central.getId());
            header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
            header.append(central.getPartition());
            header.append(BARRA_N);

            GPRSResponse response = new GPRSResponse();
            response.setCdCliente(central.getIdCustomer().intValue());
            response.setMensagem(header.toString() + msg);
            response.setTipoReceptora(ReceptorType.VETTI.getValue());

            GPRSFacade gprsFacade = null;
            try
            {
                gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
                gprsFacade.insertGPRSResponse(response);
            }
            catch (Exception ex)
            {
                LOG.error("VettiProtocol.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
            }
            finally
            {
                FacadePool.getInstance().returnFacade(gprsFacade);
            }
        }
    }

    /**
     * Shows a line on the receptor's interface; unlike addMessageResponse, it is not filtered by
     * isMySecurity.
     */
    public void addInterfaceMessage(String msg)
    {
        this.tcpReceptor.getToUpdateInterface().addMessage(msg);
    }

    private void sendByteResponse(ServerCommand command)
    {
        sendByteResponse(command.getBytes());
    }

    /**
     * Writes to the last socket in the list registered for the central. An empty list or a write
     * error is logged with code PRPRO01 and not rethrown, so callers cannot tell that the send
     * failed.
     */
    private void sendByteResponse(byte[] data)
    {
        try
        {
            List<Socket> sockets = TcpSocketListener.getSocketsByIdCentral(central);
            Socket latestSocket = sockets.get(sockets.size() - 1);
            LOG.info("Response: " + DatatypeConverter.printHexBinary(data) + " to " + latestSocket);
            latestSocket.getOutputStream().write(data);
        }
        catch (Exception e)
        {
            LOG.error("PRPRO01: N\u00e3o foi poss\u00edvel enviar a mensagem ao cliente:" + this.central.getId() + ": " + e.getMessage());
        }
    }

    List<Central> getCentrals()
    {
        return centrals;
    }
}
