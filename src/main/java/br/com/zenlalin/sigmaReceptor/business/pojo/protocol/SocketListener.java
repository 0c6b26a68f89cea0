/*
 * Base thread type for socket listeners, with one static helper that closes a receptor's port
 * through the manager for its transport.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpPortManager;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.CommunicationProtocol;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SocketListener extends Thread {
    protected static Logger LOGGER = LogManager.getLogger();

    /**
     * Logs the receptor's name and port, then sends TCP receptors to TcpSocketListener and any
     * other communication protocol to UdpPortManager. Exceptions from either close call go to the
     * caller.
     */
    public static void finalizeReceptor(Receptor receptor) throws Exception {
        LOGGER.info(String.format("Closing %s:%s", receptor.getName(), receptor.getPort()));
        if (receptor.getCommunicationProtocol() == CommunicationProtocol.TCP) {
            TcpSocketListener.closeReceptor(receptor);
        } else {
            UdpPortManager.closeReceptor(receptor);
        }
    }
}
