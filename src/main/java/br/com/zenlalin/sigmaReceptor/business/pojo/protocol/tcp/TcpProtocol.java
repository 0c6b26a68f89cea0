/*
 * Base class for the TCP protocols that talk to remote centrals. Each instance holds one client
 * connection: its socket, text writer, receptor and bound central, plus helpers to send and read
 * bytes and to keep bookkeeping that subclasses use while processInput and processEvent handle
 * device-specific data. processGPRSReceivedEvent routes stored GPRSReceptedData records on their
 * numeric type to the identification, keep-alive, PGM, callback, command and failure-cleanup
 * handlers, and unrecognised types fall through to the subclass's processEvent. The handlers
 * borrow facades or DAOs from the shared pools, persist the change, and give the pooled objects
 * back in finally blocks. A static synchronized map links each central to the protocol instance
 * serving it, and most command generators here are empty or return null, so a protocol only acts
 * on the commands it overrides.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.Event;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.TransformerUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Generic communication protocol , this class will implements protocol
 * fo all end points in the server that need that
 * 
 * Specific bytes mean and informations to do something together with the client
 */
public abstract class TcpProtocol extends Protocol {

    // Message type identifiers
    public static final int ID_MSG_IDENTIFICATION = 0;
    /**
     * processGPRSReceivedEvent compares these numbers with GPRSReceptedData.getMessageType().
     * Keep-alive (1) refreshes the connection status, and keep-alive failure (4) is deliberately
     * ignored by that dispatch.
     */
    public static final int ID_MSG_KEEP_ALIVE = 1;
    public static final int ID_MSG_MONITUS = 2;

    public static final int ID_MSG_UNIVERSAL = 3;
    public static final int ID_MSG_KEEP_ALIVE_FAILURE = 4;
    public static final int ID_MSG_PGM = 5;
    public static final int ID_COMMAND = 8;
    
    public static final int ID_MSG_TECNATEL = 9;
    public static final int ID_MSG_VIAS2000 = 10;

    /**
     * Types 11 to 13 are control requests rather than central traffic: the dispatch maps them to
     * disconnecting a failed socket, clearing all authentication failures, and deleting one
     * failure whose id is the message text.
     */
    public static final int DISCONECT_FAILURE_SOCKET = 11;
    public static final int CLEANUP_AUTENTICATION_FAILURES = 12;
    public static final int DELETE_FAILURE = 13;

    public static final int ID_MSG_PEGASUS = 14;
    public static final int ID_COMMAND_PEGASUS = 15;
    
    public static final int ID_MSG_INTELBRAS = 16;
    public static final int ID_MSG_JFL_ACTIVE20 = 17;
    public static final int ID_MSG_COMPATEC = 18;
    public static final int ID_MSG_VIANET = 19;
    public static final int ID_MSG_CALLBACK = 20;
    public static final int ID_MSG_CAF_IP500G = 21;
    public static final int ID_MSG_ECP = 22;
    public static final int ID_MSG_JFL_M300 = 23;
    public static final int ID_MSG_VIAWEB = 24;  
    public static final int ID_MSG_CS_TWO = 27;
  
    public static final int ID_MSG_VETTI = 30;
    
    /**
     * These are single-character PGM messages. processPGM compares the whole message text with
     * MSG_PGM_OPENED and treats any other plain text as closed.
     */
    public static final char MSG_PGM_OPENED = 'O';
    public static final char MSG_PGM_CLOSED = 'C';
    public static final char MSG_DOWNLOAD = 'D';
    
    // Messages identifiers
    public static final String MSG_IDENTIFICATION_OK = "TRUE";
    /**
     * processIdentification treats only the exact text "TRUE" as success. Any other message, this
     * one or null included, marks the central as disconnected.
     */
    public static final String MSG_IDENTIFICATION_FAILURE = "FALSE";
    /**
     * This map is shared by every protocol instance across all connections. Entries are added by
     * setCentral and removed only through removeCentralProtocol, so a stale entry stays until that
     * is called.
     */
    private static Map<Central, TcpProtocol> centralProtocol;
    
    private String name;
    private Event event;
    private Central central;
    /**
     * latestEvent and latestCentral form the last (event, central) pair accepted by
     * equalsLatestEvent, which uses them to drop back-to-back repeats on this connection.
     */
    private String latestEvent;
    private String latestCentral;
    private TcpReceptor receptor; // servidor tcp om porta correta
    private Socket socket;
    /**
     * Only setSocket creates the writer. Until it runs, sendResponse and sendStringResponse log an
     * error instead of writing.
     */
    private PrintWriter output;
    private boolean identified; 
    /**
     * This list stays null until clearNotifiedCentrals or setNotifiedCentrals runs.
     * addNotifiedCentral depends on it existing, while isNotified treats null as empty.
     */
    private ArrayList<String> notifiedCentrals;
    private SocketReceptor socketReceptor;

    static {
        // A ConcurrentHashMap rejects null keys and values, so setCentralProtocol or
        // getCentralProtocol with a null central throws a NullPointerException.
        centralProtocol = Collections.synchronizedMap(new ConcurrentHashMap<Central, TcpProtocol>());
    }

    Logger logger = LogManager.getLogger();

    public TcpProtocol(TcpReceptor rec) {
        this.receptor = rec;
    }

    /**
     * This constructor stores the socket without building the output writer. setSocket must still
     * be called before the text send methods can write.
     */
    public TcpProtocol(TcpReceptor rec, Socket socket) {
        this.receptor = rec;
        this.socket = socket;
    }

    public TcpProtocol() {
    }

    /**
     * @return the notifiedCentrals
     */
    public ArrayList<String> getNotifiedCentrals() {
        return notifiedCentrals;
    }

    /**
     * @param notifiedCentrals the notifiedCentrals to set
     */
    public void setNotifiedCentrals(ArrayList<String> notifiedCentrals) {
        this.notifiedCentrals = notifiedCentrals;
    }

    /**
     * Process bytes reading by socket
     *
     * @throws InvalidEventException exception in event inputed
     * @throws IOException exception in stream reading
     */
    abstract public void processInput() throws InvalidEventException, IOException;

    abstract public Integer getId();

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the event
     */
    public Event getEvent() {
        return event;
    }

    /**
     * @param event the event to set
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * @return the center
     */
    public Central getCentral() {
        return central;
    }

    /**
     * @param central the center to set
     */
    public void setCentral(Central central) {
        // Binds the central without the Intelbras-specific identification path.
        setCentral(central, false);
    }
    
    /**
     * Only the first call has any effect, so later centrals on the same connection are ignored. It
     * needs the receptor and central to be non-null: it copies the receptor type onto the central,
     * identifies the socket's client, and registers this instance in the shared map.
     */
    public void setCentral(Central central, boolean intelbras) {
        if (this.central == null) {
            this.central = central;
            central.setReceptorType(getReceptor().getType());
            TcpSocketListener.identifyClient(getSocket(), central, intelbras);
            setCentralProtocol(central, this);
        }
    }
    
    /**
     * Replaces the hexadecimal digits A to F with the characters ':' to '?'
     *
     * @param input string input from automation
     * @return string corrected
     */
    public String translateFromHexa(String input) {
        // Each replacement works on the result of the previous one. For example, "1A2F" becomes
        // "1:2?". translateToHexa reverses this.
        input = input.replace("A", ":");
        input = input.replace("B", ";");
        input = input.replace("C", "<");
        input = input.replace("D", "=");
        input = input.replace("E", ">");
        input = input.replace("F", "?");
        return input;
    }

    /**
     * Replaces the characters ':' to '?' with the hexadecimal digits A to F
     *
     * @param input string treated during a input automation
     * @return string corrected
     */
    public String translateToHexa(String input) {
        // replaceAll takes regular expressions, so '?' must be escaped, while ':', ';', '<', '='
        // and '>' match literally. For example, "1:2?" becomes "1A2F".
        input = input.replaceAll(":", "A");
        input = input.replaceAll(";", "B");
        input = input.replaceAll("<", "C");
        input = input.replaceAll("=", "D");
        input = input.replaceAll(">", "E");
        input = input.replaceAll("\\?", "F");
        return input;
    }

    /**
     * The position must be between 0 and length-1, or substring throws. For example, ("1234", 1,
     * 'X') gives "1X34".
     */
    public static String substituiCharPosicao(String s, int pos, char c) {
        return s.substring(0, pos) + c + s.substring(pos + 1);
    }

    /**
     *
     * @return the event
     */
    public String getLatestEvent() {
        return latestEvent;
    }

    /**
     * @param latestEvent the event to set
     */
    public void setLatestEvent(String latestEvent) {
        this.latestEvent = latestEvent;
    }

    /**
     * @return the latestCenter
     */
    public String getLatestCentral() {
        return latestCentral;
    }

    /**
     * @param latestCentral the center to set
     */
    public void setLatestCentral(String latestCentral) {
        this.latestCentral = latestCentral;
    }

    /**
     *
     * Verify if this event was used before, in this case cannot be process
     *
     * @param ev
     */
    public boolean equalsLatestEvent(String ev, String idCentral) {
        // The call returns true only when both the event and the central match the stored pair,
        // and an event of "@" never counts as a repeat. On false the pair is replaced. For
        // example, ("1130", "0001") twice in a row gives false and then true. A different event in
        // between resets the comparison.
        boolean ret = ((getLatestEvent() != null)
                && getLatestEvent().equals(ev)
                && (getLatestCentral() != null)
                && getLatestCentral().equals(idCentral)
                && !ev.equals("@"));

        if (!ret) {
            setLatestEvent(ev);
            setLatestCentral(idCentral);
        }

        return ret;
    }
    
    /**
     * @return the receptor
     */
    public TcpReceptor getReceptor() {
        return receptor;
    }

    /**
     * @param receptor the receptor to set
     */
    public void setReceptor(TcpReceptor receptor) {
        this.receptor = receptor;
    }

    /**
     * The receptor must be set. The text is queued on the receptor's interface updater, not sent
     * to the client.
     */
    public void addInterfaceMessage(String msg) {
        getReceptor().getToUpdateInterface().addMessage(msg);
    }

    /**
     * @return the socket
     */
    public Socket getSocket() {
        return socket;
    }

    /**
     * @param socket the socket to set
     * @throws IOException exception in stream reading
     */
    public void setSocket(Socket socket) throws IOException {
        // A null socket is ignored, and the current socket and writer are kept. The writer is
        // created with auto-flush, which sendResponse relies on.
        if (socket != null) {
            this.socket = socket;
            output = new PrintWriter(socket.getOutputStream(), true);
        }
    }

    /**
     * Close the output stream of the socket
     */
    public void closeOutputStream() {
        if (output != null) {
            output.close();
        }
    }

    /**
     * Close socket communication
     */
    public void closeSocket() {
        // Closing the writer also closes the socket's output stream, and with it the socket. The
        // isClosed check keeps the later explicit close from running twice.
        if (output != null) {
            output.close();
        }
        if (this.socket != null && !this.socket.isClosed()) {
            try {
                socket.close();
            } catch (Exception e) {
                logger.error("PRPRO06:" + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Send string built to client, but dont return the message as hexadecimal
     * when processing input
     *
     * @param response The string built to send to client is NOT hexadecimal
     */
    void sendResponse(String response) {
        // The "%s" format writes the text literally, so '%' in the response is not treated as a
        // format code. printf on an auto-flush writer flushes on its own.
        if (output != null) {
            logger.info("Response: " + ArrayUtils.toString(response.getBytes()));
            output.printf("%s", response);
        } else {
            logger.error("PRPRO01: Não foi possível enviar a mensagem ao cliente:" + this.getCentral().getId());
        }
    }
    
    /** 
     * Send string 
     * @param response 
     */
    void sendStringResponse(String response) {
        // print is not covered by the writer's auto-flush, which is why flush is called explicitly
        // here.
        if (output != null) {
            logger.info("Response: " + ArrayUtils.toString((response).getBytes()));
            output.print(response);
            output.flush();
        } else {
            logger.error("PRPRO01: Não foi possível enviar a mensagem ao cliente:" + this.getCentral().getId());
        }
    }

    /**
     * Send a single byte to the client
     *
     * @param response the byte to send
     */
    public void sendByteResponse(byte response) {
        // This writes to the raw socket stream, bypassing the PrintWriter, and does not flush.
        // Write errors are logged with the bound central's id instead of being thrown.
        try {
            logger.info("Response: " + response);
            getSocket().getOutputStream().write(response);
        } catch (Exception e) {
            logger.error("PRPRO01: Não foi possível enviar a mensagem ao cliente:" + this.getCentral().getId() + ": " + e.getMessage());
        }
    }

    /**
     * OutputStream.write(int) sends only the low eight bits. For example, 0x1FF goes out as 0xFF.
     * The log line comes after the write, so a failed write is never logged as sent.
     */
    void sendByteResponse(int response) {
        try {
            getSocket().getOutputStream().write(response);
            logger.info("Response: " + response);
        } catch (Exception e) {
            logger.error("PRPRO01: Não foi possível enviar a mensagem ao cliente:" + this.getCentral().getId() + ": " + e.getMessage());
        }

    }

    public void sendByteResponse(byte[] response) {
        try {
            // The whole array is logged as hex before the write, and the stream is flushed so the
            // client gets it at once.
            logger.info("Sending: " + DatatypeConverter.printHexBinary(response) + " to " + getSocket());
            getSocket().getOutputStream().write(response);
            getSocket().getOutputStream().flush();
        } catch (Exception e) {
            logger.error("PRPRO01: Não foi possível enviar a mensagem ao cliente:" + this.getCentral().getId() + ": " + e.getMessage());
        }
    }

    /**
     * Process event received. There are several identifications of this event
     * types like keep alive, setup and monitus. After this identifications, the
     * event will be generated and stored in database if it was not manager
     * above.
     *
     * @param data string of event received
     * @throws java.sql.SQLException exception in sql
     * @throws br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException exception in event input
     * @throws br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException exception in event input
     */
    @Override
    public void processGPRSReceivedEvent(GPRSReceptedData data) throws SQLException, InvalidEventException, ProcessEventException {
        // Types not listed below, such as monitus, universal and the vendor-specific ids, all
        // reach the subclass's processEvent.
        switch (data.getMessageType()) {
            case ID_MSG_IDENTIFICATION:
                processIdentification(data, null);
                break;
            case ID_MSG_KEEP_ALIVE:
                processKeepAlive(data);
                break;
            // Keep-alive failures get no handling through this dispatch. processKeepAliveFailure
            // is a separate entry point.
            case ID_MSG_KEEP_ALIVE_FAILURE:
                break;
            case ID_MSG_PGM:
                processPGM(data);
                break;
            case ID_COMMAND:
                this.processCommand(data);
                break;
            case ID_COMMAND_PEGASUS:
                this.processCommandPegasus(data);
                break;
             case DISCONECT_FAILURE_SOCKET:
                this.processFailureSocketDisconnection(data);
                break;
            case CLEANUP_AUTENTICATION_FAILURES:
               this.processCleanUpFailures();
                break;
            case DELETE_FAILURE:
               this.processDeleteFailure(data);
                break;
                case ID_MSG_CALLBACK:
                    handleCallback(data);
                break;
            default:
                processEvent(data);
                break;
        }
    }

    /**
     * Empty here, so Pegasus command records are consumed with no effect unless a subclass
     * overrides this.
     */
    public void processCommandPegasus(GPRSReceptedData data){
        
    }

    /**
     * The message text must be the failure's numeric id. A parse error or facade error is only
     * logged, so the caller never learns the delete failed.
     */
    public void processDeleteFailure(GPRSReceptedData data) {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.deleteFailure(Long.parseLong(data.getMessage()));
        } catch (Exception e) {
            logger.error("PRPRO08: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Removes every stored authentication failure through the facade. Errors are logged and not
     * thrown.
     */
    public void processCleanUpFailures() {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.deleteFailures();
        } catch (Exception e) {
            logger.error("PRPRO08: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    public void processFailureSocketDisconnection(GPRSReceptedData data) {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            // The message is "central;imei". For example, "1234;356938035643809" gives central
            // "1234" and that IMEI. An empty first field leaves the central null, and an IMEI
            // field of a single character is ignored.
            String[] centralImei = data.getMessage().split(";");
            String imei = null;
            String idCentral = null;
            if (centralImei.length > 0) {
                if (centralImei[0].length() > 0) {
                    idCentral = centralImei[0];
                }
                if (centralImei.length > 1 && centralImei[1].length() > 1) {
                    imei = centralImei[1];
                }
            }

            // The failure is marked with connection status 0 and saved before the socket lookup,
            // so the status change is kept even if the disconnect below fails.
            GPRSAutenticationFailure failure = new GPRSAutenticationFailure(idCentral, data.getIdCompany(), imei, null, null);
            failure.setConnectionStatus(0);
            facade.updateGPRSFailureConnectionStatus(failure);
            try {
                // This finds the socket that belongs to the failure and disconnects it. Its errors
                // get their own log code, so they do not skip the facade return in finally.
                TcpSocketListener.clientDisconnect(null, TcpSocketListener.getSocketByFailure(failure));
            } catch (Exception ex) {
                logger.error("PRPRO09: " + LogUtils.getExceptionMessage(ex));
            }
        } catch (Exception e) {
            logger.error("PRPRO10: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Process packet GPRS sent from a central to generate a connection failure
     * verification
     *
     * @param data object GPRSReceptedData to use as reference
     * @throws ProcessEventException
     */
    @Override
    public void processKeepAliveFailure(GPRSReceptedData data, GPRSFacade gprsFacade, Connection con) throws ProcessEventException {
        ReceptedDataFacade facade = null;
        boolean returnFacade = false;
        try {
            // The caller's GPRS facade is reused when one is given. Only a facade borrowed here is
            // returned at the end, so the caller keeps ownership of its own.
            if (gprsFacade == null) {
                gprsFacade = FacadePool.getInstance().borrowGPRSFacade();
                returnFacade = true;
            }
            facade = FacadePool.getInstance().borrowReceptedDataFacade();

            ReceptedData rd = new ReceptedData();
            rd.setIdCentral(data.getIdCentral());
            // The message must have at least six characters: positions 0 to 3 are the event code
            // and 4 to 5 the partition. For example, "130201" gives event "1302" and partition
            // "01". A shorter message throws and ends up as a ProcessEventException.
            rd.setEvent(data.getMessage().substring(0, 4));
            rd.setAux("000");
            rd.setPartition(data.getMessage().substring(4, 6));
            rd.setData(data.getData());
            rd.setPort(data.getPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            rd.setReceptorName(I18NUtils.getString(I18N_A_M.AUTOMATIC_GENERATION));
            rd.setIdCompany(data.getIdCompany());

            // Insert this event based on "ReceptedData" object
            facade.insertReceptedData(rd, con);

            // The event has already been inserted on the caller's connection. Errors while
            // disconnecting are only logged, so they do not undo the insert or reach the caller.
            try {
                Central central = new Central();
                central.setId(data.getIdCentral());
                central.setIdCompany(data.getIdCompany());
                // The receptor type comes from the record's protocol id, not from this instance's
                // receptor.
                central.setReceptorType(br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType.getReceptorType(data.getIdProtocol()));

                logger.info("Falha de keep alive identificada para o cliente: " + central.getId() + " IMEI: " + central.getIMEI());
                gprsFacade.clientDisconnectByKeepAliveFailures(central, con);
            } catch (Exception ex) {
                logger.error("PRPRO07: " + LogUtils.getExceptionMessage(ex));
            }
        } catch (Exception e) {
            logger.error("PRPRO02: " + LogUtils.getExceptionMessage(e));
            // The thrown exception carries no cause. The details exist only in the PRPRO02 log
            // line.
            throw new ProcessEventException();
        } finally {
            FacadePool.getInstance().returnFacade(facade);
            if (returnFacade) {
                FacadePool.getInstance().returnFacade(gprsFacade);
            }
        }
    }

    /**
     * Update the PGM status of the central from the received message
     *
     * @param data informtions abaut program GPRM
     * @throws ProcessEventException exception in event input
     */
    public void processPGM(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();

            // Update the last event date field (for keep alive)
            Central central = facade.getCentralById(data.getIdCentral(), data.getIdCompany());
            // Any PGM message counts as traffic: it refreshes the last reception time and clears
            // the keep-alive failure before the message is decoded.
            central.setLastGPRSReception(data.getData());
            central.setKeepAliveFailure(null);

            // Status codes follow pmgIdToDescription: 0 indefinite, 1 open, 2 closed, 3 packet
            // received. Closed is the default for any text that matches no branch below.
            central.setStatusPGMGPRS(2);
            if (data.getMessage().equals(MSG_PGM_OPENED + "")) {
                central.setStatusPGMGPRS(1);
            } else if (data.getMessage().length() > 2 && data.getMessage().charAt(0) == 'P') { // PGM EllO
                processPGMEllo(data.getMessage());
            } else if (data.getMessage().length() > 3 && data.getMessage().charAt(0) == 'W') {
                // The status letter is at index 2 for a four-character message and at index 3 for
                // a longer one. For example, "W1O1" reads 'O' and becomes 1 (open), and "W01R1"
                // reads 'R' and becomes 3. Other letters keep 2.
                int i = 2;
                
                if (data.getMessage().length() > 4) {
                    i++;
                }
                
                switch (data.getMessage().charAt(i)) {
                    case 'C':
                        central.setStatusPGMGPRS(2);
                        break;
                    case 'I':
                        central.setStatusPGMGPRS(0);
                        break;
                    case 'O':
                        central.setStatusPGMGPRS(1);
                        break;
                    case 'R':
                        central.setStatusPGMGPRS(3);
                        break;
                }
                
            }

            // The central is always saved as connected, whatever PGM state was decoded.
            facade.updateConnectionStatus(central, true);

        } catch (Exception e) {
            logger.error("PRPRO03: " + LogUtils.getExceptionMessage(e));
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }
    
    protected Long getCentralId(){
        // Looks up the central registered for this socket and returns its customer id. It returns
        // 0 when the socket has no central.
        Central cent = TcpSocketListener.getIdCentralBySocket(getSocket());
        return cent != null ? cent.getIdCustomer() : 0l;
    }

    /**
     * The callback reply is stored as the message text, and the same reception refresh as
     * processPGM is applied.
     */
    public void handleCallback(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();

            // Update the last event date field (for keep alive)
            Central central = facade.getCentralById(data.getIdCentral(), data.getIdCompany());
            central.setLastGPRSReception(data.getData());
            central.setKeepAliveFailure(null);
            central.setRespostaCallbackProgramador(data.getMessage());
            facade.updateConnectionStatus(central, true);

        } catch (Exception e) {
            logger.error("PRPRO03: " + LogUtils.getExceptionMessage(e));
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Process keep alive event separately - This will update the last GPRS
     * reception and the connection status of the Central
     *
     * @param data informations abaut the keep alive received
     */
    public void processKeepAlive(GPRSReceptedData data) throws ProcessEventException {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            
            // A new Central with only the keep-alive fields is saved, not one loaded from storage.
            // The receptor field must be non-null here because its port is read directly.
            Central updatedCentral = new Central();
            updatedCentral.setId(data.getIdCentral());
            updatedCentral.setKeepAliveFailure(null);
            updatedCentral.setLastGPRSReception(data.getData());
            updatedCentral.setIdCompany(data.getIdCompany());
            updatedCentral.setStatusConexaoGPRS(1);
            updatedCentral.setPort(receptor.getPort());
            
            facade.updateConnectionStatus(updatedCentral, true);
            
        } catch (Exception e) {
            logger.error("PRPRO04: " + LogUtils.getExceptionMessage(e));
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Process the identification result of a GPRS central and update its
     * connection status.
     *
     * @param data string Informations abaut identification GPRS central
     * @throws ProcessEventException exception in event input
     */
    public void processIdentification(GPRSReceptedData data) throws ProcessEventException {
        // Opens and manages its own database connection.
        processIdentification(data, null);
    }
    
    /**
     * When con is null, a pooled connection is opened, committed and closed here. When the caller
     * supplies one, the caller must commit and close it. The three DAOs share that connection and
     * are always returned.
     */
    public void processIdentification(GPRSReceptedData data, Connection con) throws ProcessEventException {
        IDAOCentral dao = null;
        IDAOReceptedData rdDao = null;
        IDAOGPRSReceptedData gprsReceptedDataDao = null;
        boolean releaseConnection = false;

        try {
            if (con == null){
                con = DataBaseConnectionPool.getConnection();
                releaseConnection = true;
            }
            
            dao = DAOPool.getInstance().borrowDAOCentral(con);
            rdDao = DAOPool.getInstance().borrowDAOReceptedData(con);
            gprsReceptedDataDao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
            Central central = new Central();
            central.setId(data.getIdCentral());
            central.setIdCompany(data.getIdCompany());
            central.setLastGPRSReception(data.getData());
            central.setStatusPGMGPRS(0);
            // Only "TRUE" restores the central. generateRestoringEvents runs before the status is
            // set to connected, and the keep-alive failure is cleared.
            if (data.getMessage() != null && data.getMessage().equals(MSG_IDENTIFICATION_OK)) {
                generateRestoringEvents(dao, central, rdDao);
                central.setKeepAliveFailure(null);
                central.setStatusConexaoGPRS(1);
            } else {
                central.setStatusConexaoGPRS(0);
                try {
                    // A failed identification drops the client's connection. Errors from that are
                    // logged so the status update below still runs.
                    TcpSocketListener.clientDisconnect(central, null);
                } catch (Exception ex) {
                    logger.error("PRPRO05.1: " + LogUtils.getExceptionMessage(ex));
                }
            }

            // The central is stamped with this GPRS receptor instance's hash id, and with the
            // port, which is null when there is no receptor. The status is then saved as connected
            // only when the status is 1.
            central.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
            central.setPort(getReceptor() == null ? null : getReceptor().getPort());
            dao.updateConnectionStatus(central, central.getStatusConexaoGPRS() == 1);
            // The central's stored received-data records are moved to this receptor instance's
            // hash id.
            gprsReceptedDataDao.updateNewReceptorGPRSInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId(), central.getId(), central.getIdCompany());
            // A failure anywhere above skips this commit and surfaces as a ProcessEventException.
            if (releaseConnection){
                con.commit();
            }
        } catch (Exception e) {
            logger.error("PRPRO05: " + LogUtils.getExceptionMessage(e));
            throw new ProcessEventException(e);
        } finally {
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(rdDao);
            DAOPool.getInstance().returnDAO(gprsReceptedDataDao);
            if (releaseConnection) {
                try {
                    con.close();
                } catch (SQLException ex) {}
            }
        }
    }

    /**
     * Process a command sent to the central; does nothing by default
     *
     * @param data informtion to generate command
     * @throws ProcessEventException exception in event input
     */
    public void processCommand(GPRSReceptedData data) throws ProcessEventException {
    }

    /**
     * The customer ids of the authenticated centrals are joined and updated with this instance's
     * hash id through the central facade. Errors are only logged.
     */
    protected void updateReceptorGPRSIdInCentrals(List<Central> authenticatedCentrals){
        Connection con = null;
        CentralFacade centralFacade = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            centralFacade = FacadePool.getInstance().borrowCentralFacade();
            String ids = getIdsFromCentralCollection(authenticatedCentrals);
            centralFacade.updateAssociatedCentralsReceptorGPRSId(ids, ReceptorsUI.getReceptorGPRSInstance().getHashId());
            logger.info("Updating centrals(" + ids + ") with ReceptorGRPSInstanceId: " + ReceptorsUI.getReceptorGPRSInstance().getHashId());
            con.commit();
        }catch(Exception e){
            logger.error("PEPRO01: " + LogUtils.getExceptionMessage(e));
        }finally{
            if (centralFacade != null){
                FacadePool.getInstance().returnFacade(centralFacade);
            }
            if (con != null){
                try {
                    con.close();
                } catch (SQLException ex) {
                }
            }
        }
    }
    
    protected String getIdsFromCentralCollection(List<Central> authenticatedCentrals) {
        // TransformerUtils calls getIdCustomer by name through reflection, so renaming that getter
        // breaks this at run time, not at compile time. Ids 10 and 22 give "10,22", and an empty
        // list gives "".
        Collection<Long> clientIds = CollectionUtils.collect(authenticatedCentrals, TransformerUtils.invokerTransformer("getIdCustomer"));
        return StringUtils.join(clientIds.toArray(), ',');
    }
    
    /**
     * Convert status pmgs id to description
     *
     * @param id id of the status pgm
     * @return the status pgm translated
     */
    public static String pmgIdToDescription(Integer id) {
        // The Integer is unboxed for the switch, so a null id throws a NullPointerException. Ids
        // other than 0 to 3 give an empty string.
        switch (id) {
            case 0:
                return I18NUtils.getString(I18N_A_M.INDEFINITE_UPPERCASE);
            case 1:
                return I18NUtils.getString(I18N_N_Z.OPEN_UPPERCASE);
            case 2:
                return I18NUtils.getString(I18N_A_M.CLOSED_UPPERCASE);
            case 3:
                return I18NUtils.getString(I18N_N_Z.PACKET_RECEIVED_UPPERCASE);
        }
        return "";
    }

    abstract public void processEvent(GPRSReceptedData data) throws SQLException, InvalidEventException;

    /**
     * Lookup depends on Central's equals and hashCode, because the central object is the map key.
     */
    public static TcpProtocol getCentralProtocol(Central central) {
        return centralProtocol.get(central);
    }

    /**
     * Returns the protocol that was mapped to this central before, or null if there was none.
     */
    public static TcpProtocol setCentralProtocol(Central central, TcpProtocol protocol) {
        return centralProtocol.put(central, protocol);
    }

    public PrintWriter getOutput() {
        return output;
    }

    public static void removeCentralProtocol(Central central) {
        centralProtocol.remove(central);
    }
    /**
     * Generate command PGM GPRS to central.
     *
     * @param central OBJECT centergonna send the pgm command
     * @param PGMCommand pgm command for the central
     */
    @Override
    public void generatePGMEvent(Central central, String PGMCommand) throws Exception {
    }

    /**
     * Generate a download command for the central
     *
     * @param central OBJECT centergonna send the download
     */
    public void generateDownloadEvent(Central central) throws Exception {
    }

    @Override
    public void generateCommand(Central central, GPRSCommand command) throws Exception {
        
    }

    /**
     * Handle and input free or Hexadecimal with the central not registered.
     *
     * @param input input bufferthat was has not been addressed
     */
    public void handleTrash(String input, String response) {
        // Input that is null or only whitespace is dropped silently, with no response sent.
        // Anything else is stored as refused data, with this receptor's port and the default
        // receptor type, before the response is written.
        ReceptedDataFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowReceptedDataFacade();
            if (input == null || input.equals("\n") || input.equals(" ") || input.trim().equals("")) {
                ;
            } else {
                ReceptedData rd = new ReceptedData();
                rd.setIdReceptor(Config.getDefaultReceptorType());
                rd.setPort(getReceptor().getPort());
                rd.setNotRecognized(input);
                facade.insertRefusedData(rd);
                // sendResponse needs the writer made by setSocket. Without it, the response is
                // only logged as an error.
                sendResponse(response);
            }
        } catch (Exception e) {
            logger.error("PRPRO06: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    public boolean isIdentified() {
        return identified;
    }

    /**
     * This and the other empty generators below do nothing in this class. A call on a protocol
     * that does not override them has no effect and raises no error.
     */
    public void generateCallbackProgramadorEvent(Central central, String ip, Integer porta, String senha, ConnectionType tipoConexao) throws Exception{
        
    }

    public void generateNivelSinalEvent(Central central) throws Exception{
        
    }

    public void generateTipoConexaoEvent(Central central) throws Exception{
        
    }

    /**
     * Returns null unless overridden, so callers must handle a null result.
     */
    public GPRSReceptedData generateVerificarSenhaEvent(Central central, String senha) throws Exception {
        return null;
        
    }

    public void generateRefreshConexaoEvent(Central central) throws Exception{
        
    }

    public void generateFinalizaConexaoEvent(Central central) throws Exception{
        
    }

    public void generateStatusProblemasEvent(Central central) throws Exception{
        
    }

    public void generateAtivacaoDesativacaoRemotaEvent(Central central, String comando) throws Exception{
        
    }

    public void generateStatusGeralEvent(Central central) throws Exception{
        
    }

    public void generateAjusteDataHoraEvent(Central central, Date date) throws Exception {
        
    }

    public void generateControlePGMSireneEvent(Central central, String comando) throws Exception {
        
    }

    public void generateAnulacaoTemporariaZonasEvent(Central central, List<Integer> zonas) throws Exception {
        
    }

    public void generateGetFirmwareVersionEvent(Central central) throws Exception{
        
    }

    public void generateGetICCIDEvent(Central central) throws Exception{
        
    }

    public void generateStatusZonasAnuladasEvent(Central central) throws Exception{
        
    }

    public void generateLimpaMemoriaZonasVioladasEvent(Central central) throws Exception{
        
    }
    
    public void requestICCID(Central central, boolean automatic) throws Exception{
        
    }

    public void generateAcionamentoPGMs(Central central, String pgm) throws Exception{
        
    }

    public void generateM300ETHCommand(Central central, int command) throws Exception{
        
    }
    
    public void generateIP500GStatusCommand(Central central) throws Exception{
        
    }
    
    public void generateIP500GAcionamentoCommand(Central central, int saida1, int saida2, int linhaTelefonica, String minutos) throws Exception{
        
    }
    
    public void generateIP500GIPCommand(Central central, String ip, String porta) throws Exception{
        
    }

    public void generateJFLM300PlusCommand(MySecurityCommandType commandType, Integer partitionOrPgmNumber, Central central) throws Exception {
        
    }    
    
    public void generateCommand(Central central, Command command) throws Exception {
        
    }
    
    public void generateJFLActive20Command(Central central, String tipo, String cmd1, String cmd2, String cmd3, String cmd4) throws Exception {
        
    }

    public void generateJFLActive20DateCommand(Central central, Calendar cal) throws Exception {
        
    }

    public void generateJFLActive20InfoCommand(Central central) throws Exception {
        
    }

    public void generateJFLActive100BusCommand(Central central, JflActive100AbstractCommand command) throws Exception {
        
    }

    /**
     * The Vetti builders return null here, meaning no command text is produced.
     */
    public String vettiGeneralStatusCommand(Central central) throws Exception{
        return null;
    }
    
    public String vettiArmDisarmPartitionCommand(Central central, int command, int partitionNumber) throws Exception{
       return null;
    }
    
    public String vettiPgmActivateDeactivateCommand(Central central, int pgmCommand, int pgmNumber) throws Exception{
       return null;
    }
    
    public void setIdentified(boolean identified) {
        this.identified = identified;
    }
    
    public abstract void closeReader();

    /**
     * This uses getId, not the customer id, and separates with ", ". For example, ids A and B
     * build ", A, B", and the first two characters are then cut off to give "A, B". A null or
     * empty list gives "".
     */
    public String idsCentralsToString(List<Central> list) {
        String ids = "";
        if (list != null){
            if (list.size() == 1){
                ids = list.get(0).getId();
            }else if (!list.isEmpty()){
                for (Central s : list){
                    ids += ", " + s.getId();
                }
                ids = ids.substring(2);
            }
        }
        return ids;
    }

    /**
     * Creates the list on first use and empties it afterwards, so it also serves as the
     * initialiser that addNotifiedCentral depends on.
     */
    public void clearNotifiedCentrals() {
        if (notifiedCentrals == null){
            notifiedCentrals = new ArrayList<>();
        }else{
            notifiedCentrals.clear();
        }
    }
    
    /**
     * Duplicates are kept, because this is a list and not a set. isNotified only checks
     * membership.
     */
    public void addNotifiedCentral(String c){
        notifiedCentrals.add(c);
    }
    
    public boolean isNotified(String c){
        return notifiedCentrals != null && notifiedCentrals.contains(c);
    }

    /**
     * Returns an empty string when the protocol does not report how it communicates.
     */
    public String getMeioComunicacao() {
        return "";
    }
    
    public Byte getNivelSinal(){
        return null;
    }

    /**
     * Joins customer ids with bare commas and then removes the trailing comma. For example, 5 and
     * 7 give "5,7," and then "5,7". An empty list gives "".
     */
    protected String getCentralsIds(List<Central> centrals) {
        String ids = "";
        
        for (Central c : centrals){
            ids += c.getIdCustomer() + ",";
        }
        
        if (ids.length() > 0){
            ids = ids.substring(0, ids.length() - 1);
        }
        
        return ids;
    }

    public SocketReceptor getSocketReceptor() {
        return socketReceptor;
    }

    public void setSocketReceptor(SocketReceptor socketReceptor) {
        this.socketReceptor = socketReceptor;
    }

    /**
     * Characters 1 and 2 must each be one decimal digit, used as a bitmask of active and enabled
     * PGMs. For example, "P53" gives active "1, 3" (binary 101) and enabled "1, 2" (binary 11).
     * The text uses the bound central's id, so a central must already be set.
     */
    private void processPGMEllo(String message) {
        Integer b = new Integer(message.substring(1, 2));
        
        String activePgms = getPGMBinaryTranslation(b);
        
        Integer bEnabled = new Integer(message.substring(2, 3));
        
        String enabledPgms = getPGMBinaryTranslation(bEnabled);
        
        String msgActive = I18NUtils.getString(I18N_A_M.ACTIVE_PGM_FOR_ACCOUNT, new Object[]{getCentral().getId(), activePgms});
        String msgEnabled = I18NUtils.getString(I18N_A_M.ENABLED_PGM_FOR_ACCOUNT, new Object[]{getCentral().getId(), enabledPgms});
        
        getReceptor().getToUpdateInterface().addMessage(msgActive);
        getReceptor().getToUpdateInterface().addMessage(msgEnabled);
    }

    private String getPGMBinaryTranslation(Integer b) {
        // The binary string is reversed so that index i is bit i and maps to PGM i+1.
        StringBuffer resp = new StringBuffer(Integer.toBinaryString(b)).reverse();
        String pgms = "";
        
        for (int i = 0; i < resp.length(); i++){
            if (resp.charAt(i) == '1'){
                pgms += ((i + 1) + ", ");
            }
        }
        
        // The shortest non-empty list, "1, ", has three characters, so a length of 2 or less means
        // no bit was set. For example, 0 gives the localised "none".
        if (pgms.length() > 2){
            pgms = pgms.substring(0, pgms.length() - 2);
        }else{
            pgms = I18NUtils.getString(I18N_N_Z.NONE_FEMALE);
        }
        
        return pgms;
    }

    public void generateSimCardIdentifierCommand(Central central) throws Exception{
        GPRSFacade facade = null;
        try{
            // A command is queued only when the central has a PPA model with a SIM card command.
            // Otherwise nothing happens. The record uses type ID_COMMAND, the default port and
            // this protocol's id.
            if (central.getPpaModel() != null && central.getPpaModel().getCmdSimCard() != null){
                GPRSReceptedData data = new GPRSReceptedData(central.getId(),
                                                             central.getIdCompany(), 
                                                             central.getPpaModel().getCmdSimCard(), 
                                                             ID_COMMAND, 
                                                             Config.getDefaultPort(),
                                                             getId());
                facade = FacadePool.getInstance().borrowGPRSFacade();
                facade.insertGPRSReceptedData(data, central);
            }
        }catch(Exception e){
            throw e;
        }finally{
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    public byte[] readBytesFromInput() throws IOException, InvalidEventException {

        byte[] data = null;

        try {
            /* we're going to read in blocks of this size */
            final int BLOCK_SIZE = 10;        

            byte[] buffer = new byte[10];
            int numBytesRead = 0;
            final ArrayList<byte[]> listBytes = new ArrayList<byte[]>();

            do
            {
                buffer = new byte[BLOCK_SIZE];
                // The first read blocks until at least one byte arrives or the stream ends.
                numBytesRead = getSocket().getInputStream().read(buffer, 0, BLOCK_SIZE); // read into the buffer at offset 0
                listBytes.add(buffer);
            } while(numBytesRead == BLOCK_SIZE && getSocket().getInputStream().available() > 0);
            if (numBytesRead > -1){
                // Full blocks plus the last partial read set the size. For example, with 23 bytes
                // waiting, reads of 10, 10 and 3 give (3-1)*10+3 = 23.
                data = new byte[((listBytes.size() - 1) * BLOCK_SIZE) + numBytesRead];

                for (int i = 0; i < (listBytes.size() - 1); i++){
                    byte[] b = listBytes.get(i);
                    System.arraycopy(b, 0, data, i * BLOCK_SIZE, b.length);
                }

                byte[] b = listBytes.get(listBytes.size() - 1);
                System.arraycopy(b, 0, data, (listBytes.size() - 1) * BLOCK_SIZE, numBytesRead);

                return data;
            }else{
                // A final read of -1 means the stream ended, and any bytes read before it in this
                // call are discarded. Only IOException passes through unchanged; other errors are
                // wrapped as InvalidEventException.
                throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
            }
        }catch(IOException e){
            throw e;
        }catch(Exception e){
            throw new InvalidEventException(e);
        }
    }
 /**
  * handle carrier operator record update on central - 
  * @param centrals - centrals whose carrier operator is updated
  */
    protected void handleTipoOperadora(List<Central> centrals, String input) {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();            
            // Each central gets the same carrier text, one facade call per customer id. An error
            // stops the loop and is only logged.
            for (Central c : centrals){
               facade.updateCarrierOperator(c.getIdCustomer(), input);
            }
        } catch (Exception e) {
            logger.error("PPAProtocol.handleSimCard: " + LogUtils.getExceptionMessage(e));
        } finally {
            if (facade != null) {
                FacadePool.getInstance().returnFacade(facade);
            }
        }
    }
    
    /**
     * An exact partition match wins. Otherwise a single central is accepted only if it does not
     * control partitions. An empty list, or several centrals with no match, gives null.
     */
    protected Central getCentralByPartition(List<Central> centrals, Central central){
        for (Central c : centrals){
            if (c.equalsWithPartition(central)){
                return c;
            }
        }
        
        if (centrals.size() == 1){
            Central centralUnica = centrals.get(0);
            if (!centralUnica.isControlarParticao()){
                return centralUnica;
            }
        }
        
        return null;
    }

    /**
     * update information about communications media in the centralizer 
     * @param centrals - centrals the network 
     * @param meioComunicacao - information about communications media
     */
    protected void updateCommunicationMean(List<Central> centrals, String meioComunicacao) {
        
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();            
            // All centrals are updated in one facade call, with their customer ids joined by
            // getCentralsIds.
            facade.updateCommunicationMean(getCentralsIds(centrals), meioComunicacao);
        } catch (Exception e) {
            logger.error("JFLActive20Protocol.updateCommunicationMean: " + LogUtils.getExceptionMessage(e));
        } finally {
            if (facade != null) {
                FacadePool.getInstance().returnFacade(facade);
            }
        }
    }
    
    /**
     * Empty here, so there is nothing to deregister unless a subclass overrides it.
     */
    public void removeSocketFromCommunicationMeanControl(){
    }
    
    /**
     * Builds "name[type - imei - meanaddress]:port", with a placeholder for each null part. The
     * receptor and socketReceptor must be set, because only their fields are defaulted, not the
     * objects themselves.
     */
    public String buildThreadName(String imeiMac){
        return ObjectUtils.defaultIfNull(getReceptor().getName(), "UNKNOWN_RECEPTOR_NAME") + "[" +
               ObjectUtils.defaultIfNull(getReceptor().getType(), "UNKNOWN_RECEPTOR_TYPE") + " - " +
               ObjectUtils.defaultIfNull(imeiMac, "UNKNOWN_MAC_IMEI") + " - " +
               ObjectUtils.defaultIfNull(getSocketReceptor().getCommunicationMean(), "UNDEFINED_COMMUNICATION_MEAN") +
               ObjectUtils.defaultIfNull(getSocketReceptor().getSocket() != null ? getSocketReceptor().getSocket().getRemoteSocketAddress() : null, 
                                         "UNKNOWN_IP_ADDRESS") + "]:" +
               ObjectUtils.defaultIfNull(getReceptor().getPort(), "UNKNOWN_PORT");
    }

    /**
     * These two throw UnsupportedOperationException instead of doing nothing, so callers must
     * catch it for protocols that do not override them.
     */
    public void generateArmByType(Central central, Integer armType, Integer partition) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void generateDisarm(Central central, Integer partitionDisarm) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }


}
