/*
 * Reads Vias2000 frames from a device socket, sorts each by its first character, and dispatches it
 * to keep-alive, event or command-response handling. An identification event authenticates the
 * connection when the IMEI lookup for the company includes the reported account. It stores that
 * account as the identified central and keeps the IMEI's centrals for later keep-alives. Later
 * events are stored as GPRS received data only if their account matches the identified one. Shared
 * per-connection state is the lazily built reader, the identified central, the IMEI's central list
 * and the last parsed IMEI. Commands go the other way: generateCommand queues them, and
 * processCommand writes them to a socket of any central sharing the target's IMEI.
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
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Vias2000Receptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.sql.SQLException;
import java.util.List;

public class Vias2000Protocol extends TcpProtocol {

    /**
     * Built on the first readInput call and reused afterwards, so characters it has buffered but
     * not yet returned carry over to the next frame; closeReader closes it.
     */
    BufferedReader reader = null;
    /**
     * Returned by getId and passed as the protocol id to every GPRSReceptedData built in this
     * class.
     */
    public static final int ID = 3;
    /**
     * Each frame's first character picks both how readInput consumes the rest and which handler
     * processInput calls.
     */
    static final char KEEP_ALIVE = '&';
    static final char EVENT = '$';
    static final char END_EVENT = '+';
    static final char COMMAND_RESPONSE = '{';
    static final char END_COMMAND_RESPONSE = '}';
    /**
     * Compared with the four characters at indexes 12..15 of an event frame.
     */
    static final String IDENTIFICATION_EVENT = "1844";
    /**
     * Set on a successful identification to the list returned for the IMEI; handleKeepAlive walks
     * it.
     */
    private List<Central> centrals;
    private String IMEI = "";

    public Vias2000Protocol() {
        setReceptor(new Vias2000Receptor());
    }

    public Vias2000Protocol(TcpReceptor receptor) {
        setReceptor(receptor);
    }

    @Override
    public Integer getId() {
        return ID;
    }

    /**
     * Blocks until at least a header character arrives. End of stream at any point raises an
     * IOException carrying the socket-closed message.
     */
    public String readInput() throws IOException, InvalidEventException {

        try {
            String data = "";
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(getSocket().getInputStream()));
            }
            while (data.equals("")) {
                char ch;
                int charCode = reader.read();
                if (charCode < 0) {
                    throw new IOException(
                            I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
                }
                ch = (char) charCode;
                switch (ch) {
                    case EVENT:
                        // an event frame is the header followed by 21 characters
                        data += ch;
                        // Fixed length: the result is 22 characters, whose fields
                        // getEventFromInput and processEvent slice by index.
                        for (int i = 0; i < 21; i++) {
                            charCode = reader.read();
                            ch = (char) charCode;
                            // The check runs before the append, so the cast of -1 never reaches
                            // the frame.
                            if (charCode < 0) {
                                throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
                            }
                            data += ch;
                        }
                        break;
                    case KEEP_ALIVE:
                        // A keep-alive is one character; nothing after it is consumed here.
                        data = String.valueOf(ch);
                        break;
                    case COMMAND_RESPONSE:
                        data += ch;
                        // Reads up to and including the closing brace, with no length limit, so
                        // the response keeps both delimiters.
                        while (ch != END_COMMAND_RESPONSE) {
                            charCode = reader.read();
                            if (charCode < 0) {
                                throw new IOException(I18NUtils.getString(I18N_N_Z.SOCKET_HAS_BEEN_CLOSED));
                            }
                            ch = (char) charCode;
                            data += ch;
                        }
                        break;
                    default:
                        // Unknown header: gathers only what is already buffered, without blocking.
                        // It reads in 10-char chunks and stops at the first chunk that trims to
                        // fewer than 10. Trace with 25 ready chars: the first pass appends the
                        // trimmed empty buffer (""), then chunks of 10 and 10 loop on, and 5 ends
                        // the loop. Those 5 are appended after it, 25 in total. Because trim also
                        // strips spaces, a full chunk with edge whitespace ends the loop too. If
                        // nothing is ready, the frame is just the header.
                        data += ch;
                        char[] buffer = new char[10];
                        if (reader.ready()) {
                            String chunk = "";
                            do {
                                chunk = String.valueOf(buffer).trim();
                                data += chunk;
                                buffer = new char[10];
                                if (reader.ready()) {
                                    reader.read(buffer);
                                }
                                chunk = String.valueOf(buffer).trim();
                            } while (chunk.trim().length() == 10);
                            data += chunk;
                        }
                        break;
                }
            }
            return data;
        } catch (IOException ie) {
            throw ie;
        } catch (Exception e) {
            throw new InvalidEventException();
        }
    }

    @Override
    public void processInput() throws InvalidEventException, IOException {
        String input = readInput();
        logger.debug("Recebido Vias2000 (via " + getSocket() + ", " + this.IMEI + "): " + input);
        // readInput puts the header character into the result on every branch, so index 0 always
        // exists here.
        char header = input.charAt(0);

        switch (header) {
            case KEEP_ALIVE:
                handleKeepAlive();
                break;
            case EVENT:
                handleEvent(input);
                break;
            case COMMAND_RESPONSE:
                handleCommandResponse(input);
                break;
            default:
                handleTrash(input, "@");
                break;
        }

    }

    public void handleTrash(String input) {
    }

    /**
     * Passes the raw brace-delimited text to the interface updater; nothing is persisted.
     */
    public void handleCommandResponse(String input) {
        getReceptor().getToUpdateInterface().addMesageResponseVias2000(input);
    }

    /**
     * Borrows a pooled facade and returns it in finally, so the facade is returned even when the
     * body throws. If borrowing itself fails, null is handed back.
     */
    public void handleKeepAlive() {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            if (isIdentified()) {
                // Clearing first means each central id gets at most one status update per
                // keep-alive, even if the list repeats an id.
                clearNotifiedCentrals();
                for (Central c : this.centrals) {
                    if (!isNotified(c.getId())) {
                        addNotifiedCentral(c.getId());
                        // Marks the central connected (status 1) and clears its last reception
                        // before persisting the connection status.
                        c.setStatusConexaoGPRS(1);
                        c.setLastGPRSReception(null);
                        facade.updateConnectionStatus(c, true);
                    }
                }

                sendResponse("@");

                addInterfaceMessage(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG,
                        new Object[]{this.getCentral()}));
                addInterfaceMessage(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, new Object[]{this.getCentral()}));
            } else {
                // An unauthenticated connection still gets the "@" reply, but no central is
                // touched and no interface message is added.
                sendResponse("@");
            }
        } catch (Exception e) {
            // Errors are logged under VIPRO01 and not passed on, so processInput returns normally.
            logger.error("VIPRO01: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }

    }

    /**
     * Every branch replies "@", so the device is answered whether the frame is accepted, rejected
     * or ignored. Exceptions are logged under VIPRO02 and are not rethrown.
     */
    public void handleEvent(String input) throws InvalidEventException {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            this.setEvent(getEventFromInput(input));
            // Built from the frame's account and the receptor's company, and used only as a
            // comparison key against the IMEI list and the identified central.
            Central central = new Central(this.getEvent().getAccount(),
                    getReceptor().getCompany().getId());
            if (getEvent().getEventCode().equals(IDENTIFICATION_EVENT)) {
                // Only the first identification on a connection is checked. Once a central is set,
                // later identification frames just get "@".
                if (this.getCentral() == null) {
                    List<Central> centralsIMEI = facade.getCentralsByImei(this.getEvent().getImei(),
                            getReceptor().getCompany().getId());
                    // Authentication needs a non-null list that contains a central equal to the
                    // one built from this frame's account.
                    if (centralsIMEI != null && centralsIMEI.contains(central)) {
                        clearNotifiedCentrals();
                        for(Central c : centralsIMEI) {
                            if (!isNotified(c.getId())) {
                                addNotifiedCentral(c.getId());
                                // A central that is not yet connected gets a "TRUE" identification
                                // record. One already connected on another socket is handed to
                                // clientDisconnect instead.
                                if (!TcpSocketListener.isConnected(c)) {
                                    GPRSReceptedData data
                                            = new GPRSReceptedData(c.getId(), c.getIdCompany(),
                                                    "TRUE", 0, getReceptor().getPort(), getId());
                                    processIdentification(data);
                                } else {
                                    TcpSocketListener.clientDisconnect(c, null);
                                }
                            }
                        }
                        // The list is saved before the connection is marked identified;
                        // handleKeepAlive depends on both.
                        centrals = centralsIMEI;
                        this.setCentral(central);
                        this.setIdentified(true);
                        sendResponse("@");

                        addInterfaceMessage(I18NUtils.getString(I18N_A_M.IDENTIFICATION_PACKET_RECEIVED_ACCOUNT_ARG,
                                new Object[]{this.getCentral()}));
                        addInterfaceMessage(I18NUtils.getString(I18N_A_M.CONFIRMATION_PACKET_SENT_ACCOUNT_ARG,
                                new Object[]{this.getCentral()}));
                    } else {
                        sendResponse("@");
                        // The failure code is 1 when the IMEI lookup returned null and 3 when the
                        // list came back without this account's central.
                        GPRSAutenticationFailure failure = new GPRSAutenticationFailure(this.getEvent().getAccount(),
                                this.getReceptor().getCompany().getId(), this.getEvent().getImei(),
                                Integer.valueOf(centralsIMEI == null ? 1 : 3),
                                getReceptor());

                        // The failure is registered with the listener for this socket and also
                        // persisted with the interface updater.
                        TcpSocketListener.insertFailure(getSocket(), failure);
                        facade.updateGPRSAutenticationFailures(failure,
                                getReceptor().getToUpdateInterface());
                        String msg = I18NUtils.getString(I18N_A_M.INCORRECT_IMEI_OR_ACCOUNT_ARGS,
                                new Object[]{this.getEvent().getAccount(), this.getEvent().getImei()});
                        logger.info(msg);
                        addInterfaceMessage(msg);
                    }
                } else {
                    sendResponse("@");
                }
            } else {
                // Non-identification events before authentication are answered, logged and shown,
                // but not stored.
                if (this.getCentral() == null) {
                    sendResponse("@");
                    String msg = I18NUtils.getString(I18N_N_Z.UNAUTHENTICATED_CLIENT_TRIED_SEND_EVENT_ARG,
                            new Object[]{this.getEvent().toLegendedString()});
                    logger.info(msg);
                    addInterfaceMessage(msg);
                } else if (central.equals(this.getCentral())) {
                    GPRSReceptedData data
                            = new GPRSReceptedData(this.getCentral().getId(), this.getCentral().getIdCompany(),
                                    input, 10, getReceptor().getPort(), getId());
                    data.setReceptorName(this.getReceptor().getName());
                    // Tags the central with this receptor instance's hash id before the insert.
                    central.setReceptorGprsInstanceId(ReceptorsUI.getReceptorGPRSInstance().getHashId());
                    facade.insertGPRSReceptedData(data, central);
                    sendResponse("@");

                    addInterfaceMessage(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARG,
                            new Object[]{this.getEvent().toLegendedString()}));
                } else {
                    // An account other than the one used to authenticate is answered and reported
                    // but not stored.
                    sendResponse("@");

                    String msg = I18NUtils.getString(I18N_A_M.ACCOUNT_IDENTIFIER_DIFFERENT_USED_IN_AUTHENTICATIONS_ARGS,
                            new Object[]{this.getCentral(), this.getEvent().toLegendedString()});
                    logger.info(msg);
                    addInterfaceMessage(msg);
                }
            }
        } catch (Exception e) {
            logger.error("VIPRO02: " + LogUtils.getExceptionMessage(e));
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Frame layout by index: 0 header, 1..6 IMEI, 7 skipped, 8..11 account, 12..15 event code,
     * 16..17 partition (read only by processEvent), 18..20 aux. A 21-char frame, for example,
     * yields aux from indexes 18, 19 and 20.
     */
    private Event getEventFromInput(String input) throws InvalidEventException {
        Event e = null;
        try {
            e = new Event();
            e.setAccount(input.substring(8, 12));
            e.setEventCode(input.substring(12, 16));
            e.setAux(input.substring(18, 21));
            e.setImei(input.substring(1, 7));
            // Keeps the IMEI for the debug line in processInput.
            this.IMEI = e.getImei();
        } catch (Exception ex) {
            // A short input is logged under VIPRO03, and the Event is still returned with the
            // fields set before the failing substring.
            logger.error("VIPRO03: " + LogUtils.getExceptionMessage(ex));
            new InvalidEventException(
                    I18NUtils.getString(I18N_A_M.INVALID_EVENT_ARG, new Object[]{input}));
        }
        return e;
    }

    /**
     * Runs processKeepAlive first, then rebuilds the event from the stored raw frame: partition is
     * 16..17, aux 18..20 and event code 12..15. The facade is borrowed only after parsing, so a
     * parse failure returns a null facade in finally. SQLExceptions pass through unchanged; other
     * failures are logged as VIPRO04 and become InvalidEventException.
     */
    @Override
    public void processEvent(GPRSReceptedData data) throws SQLException,
            InvalidEventException {
        ReceptedDataFacade facade = null;
        try {
            processKeepAlive(data);
            ReceptedData rd = new ReceptedData();
            rd.setData(data.getData());
            rd.setIdCentral(data.getIdCentral());
            rd.setPort(data.getPort());
            rd.setIdReceptor(Config.getDefaultReceptorType());
            rd.setPartition(data.getMessage().substring(16, 18));
            rd.setAux(data.getMessage().substring(18, 21));
            rd.setEvent(data.getMessage().substring(12, 16));
            rd.setIdCompany(data.getIdCompany());
            rd.setReceptorName(data.getReceptorName());
            facade = FacadePool.getInstance().borrowReceptedDataFacade();
            facade.insertReceptedData(rd);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            logger.error("VIPRO04: " + LogUtils.getExceptionMessage(e));
            throw new InvalidEventException();
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Queues a command rather than sending it: the command text plus CRLF is stored with code 8
     * and the configured default port. Errors are logged as VIPRO05 and rethrown.
     */
    @Override
    public void generateCommand(Central central, GPRSCommand command)
            throws Exception {
        GPRSFacade facade = null;
        try {
            GPRSReceptedData data
                    = new GPRSReceptedData(central.getId(), central.getIdCompany(),
                            command.getCommand() + "\r\n", 8,
                            Config.getDefaultPort(), getId());
            facade = FacadePool.getInstance().borrowGPRSFacade();
            facade.insertGPRSReceptedData(data, central);
        } catch (Exception e) {
            logger.error("VIPRO05: " + LogUtils.getExceptionMessage(e));
            throw e;
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    /**
     * Picks the first central sharing the target's IMEI that has a live socket. If none has one,
     * nothing is sent and no error is raised.
     */
    @Override
    public void processCommand(GPRSReceptedData data)
            throws ProcessEventException {
        GPRSFacade facade = null;
        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();
            List<Central> centrals = facade.getCentralsSameImei(data.getIdCentral(),
                    data.getIdCompany());
            Socket s = null;
            for (Central c : centrals) {
                s = TcpSocketListener.getSocketByIdCentral(c);
                if (s != null) {
                    break;
                }
            }
            if (s != null) {
                // Rebinds this instance to the found socket so sendResponse writes to that device.
                this.setSocket(s);
                logger.debug("Enviando Comando: " + data.getMessage());
                this.sendResponse(data.getMessage());
            }
        } catch (Exception e) {
            // Any failure, database or socket, is wrapped in a ProcessEventException.
            throw new ProcessEventException(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    @Override
    public void closeReader() {
        // Nothing to close if readInput never ran; close errors are logged as VIPRO07.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                logger.error("VIPRO07: " + LogUtils.getExceptionMessage(e));
            }
        }
    }
}
