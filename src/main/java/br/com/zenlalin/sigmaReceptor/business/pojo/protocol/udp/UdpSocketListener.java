/*
 * Runs a receive loop on one UDP port for a receptor. run binds a DatagramSocket and registers it
 * with UdpPortManager, then reads one datagram at a time into a fresh buffer sized by the
 * receptor's protocol and hands each one to that protocol. When a receive fails with an I/O error,
 * the socket is closed and, after a one-second pause, bound again and re-registered. If the port
 * manager no longer lists the port as active, the loop ends instead and the port is unregistered.
 * Two static maps shared by all listeners link sockets and Central objects; identifyClient fills
 * them and the getSocket methods read them.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.business.factory.UdpProtocolFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.SocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as {@link Thread} for waiting incoming packets.<br/>
 * This class is used specially with UDP protocols.
 */
public class UdpSocketListener extends SocketListener{

    public static final int SLEEP_TIME_IN_MILISECONDS = 1000;

    /**
     * Five minutes in milliseconds, 1000 * 60 * 5 = 300000, used as the pause after a socket error
     * other than a bind conflict.
     */
    public static final int FIVE_MINUTES = 1000 * 60 * 5;

    private UdpReceptor receptor;

    /**
     * Shared by every listener; each Central maps to the sockets recorded for it by
     * identifyClient, in the order they were added.
     */
    private static Map<Central, List<DatagramSocket>> activeConnectionsCentral = Collections.synchronizedMap(new HashMap<Central, List<DatagramSocket>>());

    /**
     * Reverse link from a socket to its Central; a second identifyClient call with the same socket
     * replaces the earlier entry.
     */
    private static Map<DatagramSocket, Central> activeConnections = Collections.synchronizedMap(new HashMap<DatagramSocket, Central>());

    private DatagramSocket socket;

    private UdpProtocol protocol;

    public UdpSocketListener(UdpReceptor receptor) throws InvalidReceptorTypeException, SocketException {
        this.receptor = receptor;
        protocol = UdpProtocolFactory.createNewUdpProtocol(receptor);
    }

    public static List<DatagramSocket> getSocketsByIdCentral(Central central) {
        return activeConnectionsCentral.get(central);
    }

    /**
     * Returns the first socket recorded for the central, or null when the central has no list or
     * its list is empty.
     */
    public static DatagramSocket getSocketByIdCentral(Central central) {
        List<DatagramSocket> list = getSocketsByIdCentral(central);

        if (list != null && list.size() > 0) {
            return list.get(0);
        }

        return null;
    }

    @Override
    public void run() {
        try {
            initializeUdpReceptorAndSocket();

            // Keeps receiving until a receive fails while the port manager no longer reports the
            // port active; a runtime error from one packet is logged and the loop goes on reading.
            while (true) {
                try {
                    listenToIncomePackages();
                } catch (IOException e) {
                    if (!UdpPortManager.isActiveReceptor(receptor.getPort())) {
                        break;
                    }
                    logPortClosing(e);
                    // The failed socket is closed before a new one is bound, so the new bind on
                    // the same port is not refused by the old socket.
                    ensureConnectionClosed();

                    Utils.sleep(SLEEP_TIME_IN_MILISECONDS);

                    initializeUdpReceptorAndSocket();

                } catch (RuntimeException e) {
                    LOGGER.error("DSC FIBRO: " + LogUtils.getExceptionMessage(e));
                }
            }
        } finally {
            // Runs on every exit from run, including a runtime error thrown while the socket is
            // being set up, so the port is taken out of the port manager.
            removeReceptorFromActiveReceptorsMap();
        }
    }

    private void ensureConnectionClosed() {
        try {
            socket.close();
        } catch (Exception e) {
            LOGGER.error(LogUtils.getExceptionMessage(e));
        }
    }

    private void initializeUdpReceptorAndSocket() {
        createDatagramSocket();
        addReceptorToActiveReceptorsMap();
    }

    /**
     * Retries until a socket binds. A port held by another program is logged, reported to the
     * interface and retried after one second; any other socket error is retried after five
     * minutes. BindException is a subclass of SocketException, so its catch must come first.
     */
    private void createDatagramSocket() {
        boolean fail;
        do {
            try {
                socket = new DatagramSocket(receptor.getPort());
                LOGGER.info("Aguardando conexão na porta porta "+receptor.getPort()+".");
                fail = false;
            } catch (BindException e) {
                fail = true;
                String msg = I18NUtils.getString(I18N_N_Z.PORT_ALREADY_BEING_USED_ANOTHER_APP, new Object[]{receptor.getPort().toString()});
                LOGGER.error(msg + ": " + LogUtils.getExceptionMessage(e));
                TOUpdateInterface.getInstance().addMessage(msg);
                Utils.sleep(SLEEP_TIME_IN_MILISECONDS);
            } catch (SocketException e) {
                fail = true;
                LOGGER.error("Unable to start listening to port " + receptor.getPort() + ": " + LogUtils.getExceptionMessage(e));
                Utils.sleep(FIVE_MINUTES);
            }
        } while (fail);
    }

    private void addReceptorToActiveReceptorsMap() {
        UdpPortManager.addReceptorToActiveReceptorsMap(receptor.getPort(), socket);
    }

    private void removeReceptorFromActiveReceptorsMap() {
        UdpPortManager.removeReceptorFromActiveReceptorsMap(receptor.getPort());
    }

    /**
     * receive blocks until a datagram arrives; the packet length is then set to the received size,
     * capped by the buffer size.
     */
    private void listenToIncomePackages() throws IOException {
        DatagramPacket packet = createDatagramPacket();

        socket.receive(packet);

        processPacket(packet);
    }

    /**
     * A new buffer for each datagram keeps the packet passed to the protocol from being
     * overwritten by the next receive, which matters when the protocol handles it on another
     * thread.
     */
    private DatagramPacket createDatagramPacket() {
        int packetSize = protocol.getPacketMaxSize();
        byte[] buffer = new byte[packetSize];
        DatagramPacket packet = new DatagramPacket(buffer, packetSize);
        return packet;
    }

    private void processPacket(DatagramPacket packet){
        protocol.processPacket(packet, socket);
    }

    private void logPortClosing(IOException e) {
        LOGGER.debug("DSC Fibro: port closed:" + receptor.getPort() + "\n" + LogUtils.getExceptionMessage(e));
    }
    
    /**
     * Synchronized on the class, so the lookup and the creation of a list happen as one step for
     * concurrent callers. A null socket still creates an empty list for the central but adds
     * nothing to it; the same socket passed twice is appended twice.
     */
    public static synchronized void identifyClient(DatagramSocket datagramSocket, Central central) {
        activeConnections.put(datagramSocket, central);
        List<DatagramSocket> currentConnectedSockets = UdpSocketListener.activeConnectionsCentral.get(central);
        if (currentConnectedSockets == null) {
            currentConnectedSockets = new ArrayList<>();
            activeConnectionsCentral.put(central, currentConnectedSockets);
        }

        if (datagramSocket != null) {
            currentConnectedSockets.add(datagramSocket);
        }
    }

}
