/*
 * Tracks TCP connections for one receptor port and keeps static registries shared by every
 * listener and by callers elsewhere in the program. The run loop binds a server socket, accepts
 * clients, registers each socket under its port and starts a SocketReceptor thread for it.
 * identifyClient later links a socket to its Central. clientDisconnect, closeReceptor and
 * closeAllActiveReceptors undo those links and close sockets. The registries are cross-linked
 * (socket to central, central to sockets, port to sockets, socket to reader thread), so any
 * removal must touch each of them, as the disconnect path does.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.SocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.logging.log4j.LogManager;

public class TcpSocketListener extends SocketListener {

    /**
     * The receptor configuration whose port, type and name drive binding, thread naming and error
     * reporting.
     */
    private final TcpReceptor receptor;
    /* It saves the minimum value (in megabytes) free of the memory for this application. If free memory falls below this limit the server will be finalized.*/
    double minimumFreeMemory = 0;
    /**
     * Each accepted socket is entered here with a null Central by clientConnect, and gets its
     * Central only when identifyClient runs, so containsKey means connected and a non-null value
     * means identified.
     */
    private final static Map<Socket, Central> activeConnections = Collections.synchronizedMap(new HashMap<Socket, Central>());
    /**
     * Reverse index of the map above: each Central's sockets in the order they were identified, so
     * index 0 is the oldest; closeOldestSocketIfMoreThanTwoConnections relies on that order.
     */
    private final static Map<Central, List<Socket>> activeConnectionsCentral = Collections.synchronizedMap(new HashMap<Central, List<Socket>>());
    /**
     * Keyed by the configured receptor port, also for VIAWEB receptors that bind an auto-assigned
     * port; a missing entry tells run that the port was closed on purpose and it should stop
     * instead of rebinding.
     */
    private final static Map<Integer, ServerSocket> activeReceptors = Collections.synchronizedMap(new HashMap<Integer, ServerSocket>());
    /**
     * Sockets whose authentication failed, with their failure record; insertFailure keeps at most
     * one socket per equal failure.
     */
    private final static Map<Socket, GPRSAutenticationFailure> activeNonIdentifyedSockets = Collections.synchronizedMap(new HashMap<Socket, GPRSAutenticationFailure>());
    /**
     * Configured port to every socket accepted on it; run creates the list before accepting, and
     * clientConnect depends on it being there.
     */
    private final static Map<Integer, List<Socket>> portSockets = Collections.synchronizedMap(new ConcurrentHashMap<Integer, List<Socket>>());
    /**
     * The reader thread serving each socket, used to stop it on disconnect or when an older
     * duplicate connection is dropped.
     */
    private final static Map<Socket, SocketReceptor> socketReceptors = Collections.synchronizedMap(new ConcurrentHashMap<Socket, SocketReceptor>());
    /* This means that it is removing a socket from portSockets.
     * It is been used in order to avoid a recursive loop of sockets.close */
    private static boolean removingFromPortSockets = false;
    /**
     * A port holding more than this many sockets triggers the external notification in run.
     */
    private static final int LIMIT_CONNECTIONS_NUMBER_TO_REPORT = 3000;
    /**
     * Per listener instance, so the ten-minute throttle applies to each port on its own.
     */
    private Date lastNotificationTime;
    private static final int TIME_BETWEEN_TOO_MANY_CONNECTIONS_NOTIFICATION = 600; // 10min

    /**
     * Reads the memory limit once; a missing file or key gives 0, which turns the memory check
     * off.
     */
    public TcpSocketListener(TcpReceptor receptor) {
        this.receptor = receptor;
        //getting minimum free memory
        minimumFreeMemory = getMinimumFreeMemoryFromPropertiFile();
    }

    /**
     * Returns the live list held in the registry, not a copy, or null when the Central has no
     * identified socket.
     */
    public static List<Socket> getSocketsByIdCentral(final Central central) {
        return activeConnectionsCentral.get(central);
    }

    /**
     * Gives the oldest identified socket of the Central, or null when it has none.
     */
    public static Socket getSocketByIdCentral(Central central) {
        List<Socket> list = getSocketsByIdCentral(central);
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public static Central getIdCentralBySocket(final Socket socket) {
        return activeConnections.get(socket);
    }

    public static SocketReceptor getSocketReceptorBySocket(final Socket socket) {
        return socketReceptors.get(socket);
    }

    /**
     * Uses the oldest socket of the Central, so with several connections only the first one's
     * reader thread is returned.
     */
    public static SocketReceptor getSocketReceptorByCentral(Central central) {
        List<Socket> socketsByIdCentral = getSocketsByIdCentral(central);
        if (socketsByIdCentral != null && !socketsByIdCentral.isEmpty()) {
            Socket socket = socketsByIdCentral.get(0);
            if (socket != null) {
                return getSocketReceptorBySocket(socket);
            }
        }

        return null;
    }

    /**
     * Expects run to have created the port's list already; the socket stays unidentified (null
     * Central) until identifyClient runs.
     */
    public static void clientConnect(Socket socket, Integer port) {
        activeConnections.put(socket, null);
        portSockets.get(port).add(socket);
    }

    /**
     * Disconnects either one socket (when socket is given) or every socket of the Central (when
     * socket is null); it returns at once only when both are null.
     */
    public static void clientDisconnect(Central central, Socket socket) throws Exception {
        try {
            String msg = I18NUtils.getString(I18N_A_M.CLOSING_CONNECTION_COLON);
            if (central == null && socket == null) {
                return;
            }

            if (central != null) {
                msg += " " + I18NUtils.getString(I18N_A_M.ACCOUNT) + "=" + central.getId() + " " + I18NUtils.getString(I18N_A_M.COMPANY) + "=" + (central.getIdCompany() == null ? I18NUtils.getString(I18N_A_M.ALL_FEMALE) : central.getIdCompany());
                TcpProtocol centralProtocol = TcpProtocol.getCentralProtocol(central);
                // The Central's protocol entry is dropped only when all its sockets go, or when
                // the socket being closed is the one that protocol uses, so a newer connection
                // keeps its protocol.
                if (socket == null || (centralProtocol != null && centralProtocol.getSocket() == socket)) {
                    TcpProtocol.removeCentralProtocol(central);
                }
            }

            List<Socket> list;
            if (socket == null) {
                // The registry's own list is iterated here; that is why the whole-Central branch
                // below removes the Central entry instead of removing sockets from this list
                // during the loop.
                list = getSocketsByIdCentral(central);
            } else {
                list = new ArrayList<Socket>();
                list.add(socket);
            }

            if (list != null) {
                // remover possível registro da lista de possiveis sockets 
                removeSocketFailure(list);

                for (Socket s : list) {
                    Central c = activeConnections.remove(s);
                    if (c != null) {
                        List<Socket> centralSockets = activeConnectionsCentral.get(c);
                        // When all sockets go, or the Central has no list, the Central entry is
                        // dropped whole; otherwise only this socket is removed, and the Central
                        // goes once its list is empty.
                        if (socket == null || centralSockets == null) {
                            activeConnectionsCentral.remove(c);
                        } else {
                            centralSockets.remove(s);
                            if (centralSockets.isEmpty()) {
                                activeConnectionsCentral.remove(c);
                            }
                        }
                    }

                    // While closeAllSocketsInPort is walking a port list, removing from that list
                    // here would change it mid-iteration, so the flag skips this step.
                    if (!removingFromPortSockets) {
                        removeSocketFromPortSockets(s);
                    }

                    if (s != null) {
                        // The reader thread is marked inactive and interrupted before the socket
                        // is closed, so a blocking read ends because of the close and the thread
                        // sees it should stop.
                        SocketReceptor sr = socketReceptors.remove(s);
                        if (sr != null) {
                            sr.setActive(false);
                            sr.interrupt();
                        }
                    }

                    if (s != null) {
                        msg += (" Socket=" + s);
                        try {
                            s.close();
                        } catch (Exception e) {
                            CSTwoProtocol.logger.error("SocketListener.clientDisconnect (fechando socket): " + LogUtils.getExceptionMessage(e));
                        }
                        CSTwoProtocol.logger.info(msg);
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Scans every port because a socket does not record which configured port it was registered
     * under.
     */
    public static void removeSocketFromPortSockets(Socket s) {
        Set<Integer> keys = portSockets.keySet();
        for (Integer port : keys) {
            portSockets.get(port).remove(s);
        }
    }

    public static boolean isConnected(Socket socket) {
        return activeConnections.containsKey(socket);
    }

    /**
     * Compares against the map's values one by one, so it costs time linear in the open
     * connections and is true only after identifyClient.
     */
    public static boolean isConnected(Central central) {
        return activeConnections.containsValue(central);
    }

    /**
     * Synchronized with the pruning helper so two identifications of the same Central cannot both
     * see a short list and skip pruning; pruning runs before the new socket is added.
     */
    public static synchronized void identifyClient(Socket socket, Central central, boolean intelbras) {
        activeConnections.put(socket, central);
        List<Socket> currentConnectedSockets = activeConnectionsCentral.get(central);
        if (currentConnectedSockets == null) {
            currentConnectedSockets = new ArrayList<Socket>();
            activeConnectionsCentral.put(central, currentConnectedSockets);
        } else {
            closeOldestSocketIfMoreThanTwoConnections(currentConnectedSockets, central, intelbras, socket);
        }
        if (socket != null) {
            currentConnectedSockets.add(socket);
        }
    }

    /**
     * Drops at most one existing socket per call. With the flag false the limit is one existing
     * socket: with 2 already listed, index 0 is removed and the new one is added, leaving 2. With
     * the flag true the limit is 3 existing, so 4 listed become 3 plus the new one.
     */
    private static synchronized void closeOldestSocketIfMoreThanTwoConnections(List<Socket> currentConnectedSockets, Central central, boolean intelbras, Socket socket) {
        Socket oldestConnectedSocket = null;
        int indexOfSocketThatWillBeClosed = 0;

        SocketReceptor socketReceptorNewConnection = socketReceptors.get(socket);
        try {
            if ((!intelbras && currentConnectedSockets.size() > 1) || (intelbras && currentConnectedSockets.size() > 3)) {
                indexOfSocketThatWillBeClosed = 0;
                // With the flag set, the first existing socket whose reader has the same
                // communication mean as the new connection is chosen; if none matches, index 0,
                // the oldest, is used.
                if (intelbras) {
                    for (int i = 0; i < currentConnectedSockets.size(); i++) {
                        if (currentConnectedSockets.get(i) != null) {
                            SocketReceptor socketReceptor = socketReceptors.get(currentConnectedSockets.get(i));
                            if (socketReceptor != null && socketReceptorNewConnection != null && socketReceptor.getCommunicationMean() != null && socketReceptorNewConnection.getCommunicationMean() != null
                                    && socketReceptor.getCommunicationMean().equals(socketReceptorNewConnection.getCommunicationMean())) {
                                indexOfSocketThatWillBeClosed = i;
                                break;
                            }
                        }
                    }
                }

                oldestConnectedSocket = currentConnectedSockets.remove(indexOfSocketThatWillBeClosed);
                String c = (central != null ? "Central: " + central.getId() : "");
                List<Socket> localPortSockets = portSockets.get(oldestConnectedSocket.getLocalPort());
                CSTwoProtocol.logger.info(c + " - " + (currentConnectedSockets.size() + 2) + " conexões abertas com o mesmo módulo. Fechando a mais antiga(" + (localPortSockets != null ? String.valueOf(localPortSockets.size() - 1) : "-") + ")");
                // The removed socket is closed and dropped from the port lists only when it had a
                // registered reader thread; it has already left the Central's list in either case.
                SocketReceptor socketReceptor = socketReceptors.remove(oldestConnectedSocket);
                if (socketReceptor != null) {
                    socketReceptor.setActive(false);
                    oldestConnectedSocket.close();
                    if (!removingFromPortSockets) {
                        removeSocketFromPortSockets(oldestConnectedSocket);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so identification of the new socket still
            // completes.
            CSTwoProtocol.logger.error("TcpSocketListener.closeLastSocketIfMoreThanTwoConnections: new socket: " + socketReceptorNewConnection + ", old socket:" + oldestConnectedSocket + ", at " + indexOfSocketThatWillBeClosed + LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * Removes the server socket from the registry before closing it, so the listener's accept
     * fails with no entry present and run returns instead of rebinding.
     */
    public static void closeReceptor(Receptor receptor) throws Exception {
        try {
            if (activeReceptors.get(receptor.getPort()) != null) {
                activeReceptors.remove(receptor.getPort()).close();
                closeAllSocketsInPort(receptor.getPort());
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public static void closeReceptor(Integer port) throws Exception {
        try {
            if (activeReceptors.get(port) != null) {
                activeReceptors.get(port).close();
                activeReceptors.remove(port);
                closeAllSocketsInPort(port);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Sets the shared flag so the disconnect paths triggered by these closes leave the list alone;
     * the finally block clears it even when a close throws. Expects a list to exist for the port.
     */
    public static synchronized void closeAllSocketsInPort(Integer port) throws Exception {
        try {
            removingFromPortSockets = true;
            List<Socket> sockets = portSockets.get(port);
            for (Socket s : sockets) {
                s.close();
            }
            sockets.clear();
            portSockets.remove(port);

        } finally {
            removingFromPortSockets = false;
        }
    }

    /**
     * Collects every server socket and clears the registry before closing them, so each listener
     * thread finds its port missing when accept fails and exits rather than restarting.
     */
    public static void closeAllActiveReceptors() throws Exception {
        Set<Integer> keys = activeReceptors.keySet();
        ArrayList<ServerSocket> receptors = new ArrayList<ServerSocket>();
        if (keys != null) {
            for (Integer p : keys) {
                receptors.add(activeReceptors.get(p));
                closeAllSocketsInPort(p);
            }
            activeReceptors.clear();
            for (ServerSocket ss : receptors) {
                ss.close();
            }
        }
    }

    /**
     * Stamps the failure with a fresh copy of the current GPRS receptor instance fields, then
     * replaces any socket held for an equal failure: that socket is unregistered and closed before
     * the new one is stored.
     */
    public static void insertFailure(Socket socket, final GPRSAutenticationFailure failure) {
        boolean containsValue = activeNonIdentifyedSockets.containsValue(failure);
        // Setando nova Instancia do Receptor
        ReceptorGPRSInstance receptorGPRSInstance = new ReceptorGPRSInstance(ReceptorsUI.getReceptorGPRSInstance().getHashId(), ReceptorsUI.getReceptorGPRSInstance().getHostname(), ReceptorsUI.getReceptorGPRSInstance().getMac(), ReceptorsUI.getReceptorGPRSInstance().getUsuarioGprs());
        failure.setReceptorGRPSInstance(receptorGPRSInstance);
        //remove entrada anterior
        if (containsValue) {
            Set<Map.Entry<Socket, GPRSAutenticationFailure>> entry = activeNonIdentifyedSockets.entrySet();
            for (Iterator<Map.Entry<Socket, GPRSAutenticationFailure>> iterator = entry.iterator(); iterator.hasNext();) {
                Map.Entry<Socket, GPRSAutenticationFailure> mapEntry = iterator.next();
                if (mapEntry.getValue().equals(failure)) {
                    try {
                        iterator.remove();
                        mapEntry.getKey().close();
                    } catch (IOException ex) {
                        CSTwoProtocol.logger.error("TcpSocketListener.insertFailure: " + LogUtils.getExceptionMessage(ex));
                    }
                }
            }
        }

        activeNonIdentifyedSockets.put(socket, failure);
    }

    /**
     * Linear scan returning the first socket whose failure equals the one given, or null.
     */
    public static synchronized Socket getSocketByFailure(final GPRSAutenticationFailure failure) {
        for (Socket socket : activeNonIdentifyedSockets.keySet()) {
            if ((activeNonIdentifyedSockets.get(socket) != null) && (activeNonIdentifyedSockets.get(socket).equals(failure))) {
                return socket;
            }
        }
        return null;
    }

    public static synchronized void removeSocketFailure(final List<Socket> list) {
        for (Socket socket : list) {
            activeNonIdentifyedSockets.remove(socket);
        }
    }

    public static GPRSAutenticationFailure getFailureBySocket(Socket socket) {
        return activeNonIdentifyedSockets.get(socket);
    }

    /**
     * False both when the port has no list and when its list is empty.
     */
    public static boolean hasConnectedSocketInPort(Integer port) {
        List<Socket> sockets = portSockets.get(port);
        return (sockets != null && sockets.size() > 0);
    }

    /**
     * Outer loop: wait one second, bind, register the port, then accept until an exception. The
     * finally block releases the port and its sockets, and the loop retries after another second
     * unless a return below ends the thread.
     */
    @Override
    public void run() {
        ServerSocket serv = null;
        String panelThreadName = receptor.getName() + "(" + receptor.getType() + "):" + receptor.getPort();
        setName(panelThreadName);
        // Log4j's ThreadContext is per thread, so this tags the listener thread's own log lines;
        // the put inside the accept loop retags the listener with the latest connection's name,
        // not the reader thread.
        org.apache.logging.log4j.ThreadContext.put("panel_identifier", panelThreadName);
        while (true) {
            try {
                sleep(1000);
                // APENAS VIAWEB utilizará ESTAS PORTAS DE COMUNICAÇÃO
                boolean viawebReceptor = receptor.getType().equals(ReceptorType.VIAWEB);
                if (viawebReceptor) {
                    // Port 0 asks the OS for a free port; the real port is recorded against the
                    // configured one, while the registries here stay keyed by the configured port.
                    serv = new ServerSocket(0); // auto-assigned port
                    Integer port = ((InetSocketAddress) serv.getLocalSocketAddress()).getPort();
                    System.out.println("Porta: " + port);
                    ViaWebReceptor.addActivePort(receptor.getPort(), port);
                } else {
                    serv = new ServerSocket(receptor.getPort());
                }
                activeReceptors.put(receptor.getPort(), serv);
                // A fresh empty list on each bind, so sockets from an earlier binding of this port
                // are not counted.
                portSockets.put(receptor.getPort(), Collections.synchronizedList(new ArrayList<Socket>()));

                while (true) {
                    Socket socket = serv.accept();

                    // Connections are refused while the database pool is unhealthy, and the loop
                    // keeps accepting.
                    if (!DataBaseConnectionPool.isDbOk()) {
                        CSTwoProtocol.logger.warn("Database connection pool in trouble... closing socket.");
                        socket.close();
                        continue;
                    }
                    /* Finalizes the application if there is not enough free memory
                     * to support more connections */
                    checkFreeMemoryAndFinalizeIfNecessary();

                    socket.setKeepAlive(false);
                    // A read with no data for 30 minutes raises a timeout in the reader thread
                    // instead of blocking forever.
                    socket.setSoTimeout(30 * 60 * 1000); // 30 min
                    clientConnect(socket, receptor.getPort());
                    SocketReceptor socketReceptor = new SocketReceptor(receptor, socket);
                    panelThreadName = receptor.getName() + "(" + receptor.getType() + ")" + "-" + getSocketInfo(socket);
                    socketReceptor.setName(panelThreadName);
                    org.apache.logging.log4j.ThreadContext.put("panel_identifier", panelThreadName);
                    CSTwoProtocol.logger.info("Conexão aceita na porta " + receptor.getPort() + " Socket= " + socket + "(" + portSockets.get(receptor.getPort()).size() + ")");
                    // The reader is registered before start, so the disconnect and pruning paths
                    // can find it from its first read.
                    socketReceptors.put(socket, socketReceptor);

                    // relatando ao Papertrail
                    if (portSockets.get(receptor.getPort()).size() > LIMIT_CONNECTIONS_NUMBER_TO_REPORT && (lastNotificationTime == null || DateUtils.differenceInSeconds(new Date(), lastNotificationTime) > TIME_BETWEEN_TOO_MANY_CONNECTIONS_NOTIFICATION)) {
                        LogUtils.logInPapertrail("Too many connections on GPRS Receptor port " + receptor.getPort() + ": " + portSockets.get(receptor.getPort()).size());
                        lastNotificationTime = new Date();
                    }
                    socketReceptor.start();
                    if (viawebReceptor) {
                        ViaWebReceptor.addActiveSocketReceptor(receptor.getPort(), socketReceptor);
                    }
                }
            } catch (IOException e) {
                // A busy port is reported to the interface; when the receptors table exists the
                // thread also shows a dialog, switches the button off and stops, otherwise it logs
                // and keeps retrying.
                if (e.getMessage() != null && e.getMessage().indexOf("Address already in use") > -1) {
                    String msg = I18NUtils.getString(I18N_N_Z.PORT_ALREADY_BEING_USED_ANOTHER_APP, new Object[]{receptor.getPort().toString()});
                    receptor.getToUpdateInterface().addMessage(msg);
                    if (receptor.getToUpdateInterface().receptorsTableExists()) {
                        receptor.getToUpdateInterface().showErrorMessageDialog(msg, I18NUtils.getString(I18N_N_Z.RECEIVER_INITIALIZATION));
                        receptor.getToUpdateInterface().toggleActiveReceptorButton(false);
                        return;
                    }
                } else if (activeReceptors.get(receptor.getPort()) == null) {
                    return;
                }
                CSTwoProtocol.logger.error("Falha de comunicação:" + LogUtils.getExceptionMessage(e));
            } catch (NumberFormatException nfe) {
                CSTwoProtocol.logger.fatal("Porta inválida?(" + LogUtils.getExceptionMessage(nfe) + ")");
            } catch (Exception e) {
                CSTwoProtocol.logger.fatal("SocketListener: " + LogUtils.getExceptionMessage(e));
            } catch (Error e) {
                CSTwoProtocol.logger.fatal("SocketListener.Error: " + LogUtils.getErrorMessage(e));
                finalizeApplication();
            } finally {
                try {
                    // Unregisters the port and closes its client sockets before the next bind
                    // attempt.
                    if (serv != null && receptor != null) {
                        closeReceptor(receptor);
                    }
                } catch (Exception e) {
                    CSTwoProtocol.logger.fatal("SocketListener.reiniciando: " + LogUtils.getExceptionMessage(e));
                }
                CSTwoProtocol.logger.info("Receptora fechada na porta:" + receptor.getPort());
            }
            try {
                sleep(1000);
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * Free memory counts both unused heap and heap not yet reserved: with max 1024 MB, total 512
     * MB and free 100 MB it is 612 MB, so a configured minimum of 700 ends the process.
     */
    private void checkFreeMemoryAndFinalizeIfNecessary() {
        if (minimumFreeMemory > 0) {
            int mb = 1024 * 1024;
            Runtime runtime = Runtime.getRuntime();
            long freeMemory = runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
            CSTwoProtocol.logger.info("Free memory: " + freeMemory / mb + " (minimum: " + minimumFreeMemory / mb + ")");
            if (freeMemory < minimumFreeMemory * mb) {
                CSTwoProtocol.logger.fatal("There is not enough memory support more connections. Finalizing application...");
                LogManager.shutdown();
                System.exit(1);
            }
        }
    }

    /* Currently does nothing */
    private void finalizeApplication() {
    }

    public static boolean isActiveReceptor(Integer port) {
        return activeReceptors.get(port) != null;
    }

    public static ServerSocket getServerSocketByReceptor(Receptor receptor) {
        return getServerSocketByReceptorPort(receptor.getPort());
    }
    
    public static ServerSocket getServerSocketByReceptorPort(Integer receptorPort) {
        return activeReceptors.get(receptorPort);
    }

    public static List<Socket> getSocketsByReceptorPort(Integer receptorPort) {
        return portSockets.get(receptorPort);
    }

    /**
     * The path is relative to the working directory; read errors leave the properties empty and
     * give 0, while a value that is not a number throws NumberFormatException out of the
     * constructor.
     */
    private double getMinimumFreeMemoryFromPropertiFile() {
        Properties properties = new Properties();
        try (FileInputStream input = new FileInputStream("config/app.properties")) {
            properties.load(input);
        } catch (Exception e) {
            //Do nothing
        }
        if (properties.getProperty("minimumFreeMemory") != null) {
            return Double.valueOf(properties.getProperty("minimumFreeMemory"));
        }
        return 0.0;
    }

    /**
     * Returns the live synchronized map, so callers that iterate it must synchronize on it
     * themselves.
     */
    public static Map<Socket, SocketReceptor> getSocketReceptors() {
        return socketReceptors;
    }

    /**
     * Ten characters drawn from letters and digits.
     */
    private String getRandomId() {
        return RandomStringUtils.random(10, true, true);
    }

    /**
     * Remote host address with the local port, used to name each reader thread.
     */
    private String getSocketInfo(Socket socket) {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }
}
