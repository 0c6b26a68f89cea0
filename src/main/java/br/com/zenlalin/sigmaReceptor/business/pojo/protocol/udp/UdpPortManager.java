package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;

import java.net.DatagramSocket;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UdpPortManager {

    /**
     * Lista de receptores UDP ativos (com threads rodando), onde a key é o número da porta e o
     * value é o socket relacionado à thread do receptor.
     */
    private static final Map<Integer, DatagramSocket> activeReceptors = new LinkedHashMap<Integer, DatagramSocket>();

    /**
     * A port mapped to null counts as inactive.
     */
    public static boolean isActiveReceptor(final Integer port) {
        return activeReceptors.get(port) != null;
    }

    public static void addReceptorToActiveReceptorsMap(final Integer port, final DatagramSocket socket) {
        activeReceptors.put(port, socket);
    }

    public static void removeReceptorFromActiveReceptorsMap(final Integer port) {
        activeReceptors.remove(port);
    }

    /**
     * Fecha a porta do receptor informado.
     *
     * @param receptor Receptor que terá a porta fechada.
     */
    public static void closeReceptor(final Receptor receptor) {
        // A null receptor is ignored.
        if (receptor == null) {
            return;
        }

        final DatagramSocket activeSocket = getActiveDatagramSocket(receptor.getPort());
        if (activeSocket != null) {
            // The entry is removed only when a socket is registered. Closing the socket makes a
            // thread blocked in receive fail with SocketException.
            activeReceptors.remove(receptor.getPort());
            activeSocket.close();
        }
    }

    /**
     * Fecha a porta do receptor informado.
     *
     * @param port Porta que será fechada.
     */
    public static void closeReceptor(final Integer port) {
        // Unlike the receptor overload, this removes the entry even when no socket is registered.
        // A null port closes nothing.
        final DatagramSocket activeSocket = getActiveDatagramSocket(port);
        if (activeSocket != null) {
            activeSocket.close();
        }
        activeReceptors.remove(port);
    }

    /**
     * Retorna o socket associado ao Receptor informado.
     *
     * @param port Porta do receptor
     *
     * @return Socket associado ao receptor informado ou nulo caso não haja receptor associado ao
     *         socket.
     */
    private static DatagramSocket getActiveDatagramSocket(final Integer port) {
        if (port != null) {
            return activeReceptors.get(port);
        }
        return null;
    }
}
