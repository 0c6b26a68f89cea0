/*
 * TCP receiver whose activity depends on two static registries keyed by receiver port. One
 * registry pairs a receiver port with an active port number, and the other holds the
 * SocketReceptor currently serving a port. isActive requires both a registry entry and a connected
 * socket on the listener, while getActiveProtocol reads the protocol back from the socket
 * registry. The registries are shared by all instances, and entries added through the static
 * methods stay until the matching remove call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;

import java.util.HashMap;
import java.util.Map;

public class ViaWebReceptor extends TcpReceptor {

    public final static int ID = 20;

    public final static int AUTENTICATION_TYPE = TcpReceptor.IMEI_AUTENTICATION;

    /**
     * Maps receiver port to active port; hasActivePort searches the values, so it scans the whole
     * map.
     */
    private final static Map<Integer, Integer> activeViaWebPorts = new HashMap<Integer, Integer>();

    /**
     * Maps receiver port to the SocketReceptor serving it; a later put on the same port replaces
     * the earlier entry.
     */
    private final static Map<Integer, SocketReceptor> activeSocketReceptor = new HashMap<Integer, SocketReceptor>();

    public ViaWebReceptor() {
        this.setType(ReceptorType.VIAWEB);
    }

    public ViaWebReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new ViaWebProtocol(this);
    }

    @Override
    public boolean isActive() {
        // Both conditions are needed, because the registry entry is kept until removeActivePort
        // regardless of the socket's state, and a connected socket alone does not mean an active
        // port was registered.
        return activeViaWebPorts.containsKey(this.getPort()) && TcpSocketListener.hasConnectedSocketInPort(this.getPort());
    }

    /**
     * Returns null when no active port was registered for this receiver's port.
     */
    public Integer getActiveViaWebPort() {
        return activeViaWebPorts.get(this.getPort());
    }

    public static void addActivePort(Integer port, Integer activePort) {
        activeViaWebPorts.put(port, activePort);
    }

    /**
     * Checks values, not keys, so it is true if any receiver port maps to this active port.
     */
    public static boolean hasActivePort(Integer activePort) {
        return activeViaWebPorts.containsValue(activePort);
    }

    public static void removeActivePort(Integer port) {
        activeViaWebPorts.remove(port);
    }

    public static void addActiveSocketReceptor(Integer port, SocketReceptor socketReceptor) {
        activeSocketReceptor.put(port, socketReceptor);
    }

    public static SocketReceptor getAciveSocketReceptorByGprsPort(Integer port) {
        return activeSocketReceptor.get(port);
    }

    /**
     * Returns the removed SocketReceptor, or null if the port had none.
     */
    public static SocketReceptor removeActiveSocketReceptorByGprsPort(Integer port) {
        return activeSocketReceptor.remove(port);
    }

    /**
     * Returns the protocol of the SocketReceptor registered for this receiver's port, or null if
     * there is none; the cast assumes that SocketReceptor carries a ViaWebProtocol.
     */
    public ViaWebProtocol getActiveProtocol() throws ProcessEventException {
        GPRSFacade facade = null;

        try {
            facade = FacadePool.getInstance().borrowGPRSFacade();

            SocketReceptor socketReceptor = ViaWebReceptor.getAciveSocketReceptorByGprsPort(this.getPort());

            if (socketReceptor == null) {
                return null;
            }

            return (ViaWebProtocol) socketReceptor.getProtocol();

        } catch (Exception e) {
            // Any exception, including a failed borrow or a failed cast, is wrapped in
            // ProcessEventException.
            throw new ProcessEventException(e);

        } finally {
            // Hands the facade back to the pool on every path, including the early null return.
            FacadePool.getInstance().returnFacade(facade);
        }

    }

}
