/*
 * Handles one received datagram on its own thread. run logs the received bytes in hex and parses
 * them into a DscFibroReceptionPacket. It then asks DscCommandFactory for the command handler that
 * matches the packet, gives the handler the receptor and socket, and executes it. Checked socket
 * errors and runtime errors from parsing or execution are logged and end only this thread.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler.DscCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler.DscCommandFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DscFibroProcessor extends Thread {

    private DatagramPacket packet;

    private UdpReceptor receptor;
    
    /**
     * The socket the packet arrived on, handed on to the command handler.
     */
    private DatagramSocket socket;

    private static Logger LOGGER = LogManager.getLogger();

    public DscFibroProcessor(UdpReceptor receptor, DatagramPacket packet, DatagramSocket socket) {
        this.packet = packet;
        this.receptor = receptor;
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            logPacket(packet);

            DscCommand commandExecutor = getCommandExecutor(packet, socket);
            commandExecutor.execute();
        } catch (UnknownHostException ex) {
            LOGGER.error(LogUtils.getExceptionMessage(ex));
        } catch (SocketException ex) {
            LOGGER.error(LogUtils.getExceptionMessage(ex));
        } catch (RuntimeException e) {
            LOGGER.error(LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * The company id is set on the packet before the factory call, so both the factory and the
     * handler it returns see it. The handler gets the receptor and socket before execute is
     * called.
     */
    private DscCommand getCommandExecutor(DatagramPacket packet, DatagramSocket socket) throws UnknownHostException, SocketException {
        DscFibroReceptionPacket receptionPacket = new DscFibroReceptionPacket(packet);
        receptionPacket.setCompanyId(receptor.getCompanyId());
        DscCommand commandExecutor = DscCommandFactory.createCommandExecutorInstance(receptionPacket);
        commandExecutor.setReceptor(receptor);
        commandExecutor.setSocket(socket);
        return commandExecutor;
    }

    private void logPacket(DatagramPacket packet) {
        String header = new StringBuilder()
                .append("DSC Fibro - received in port ").append(receptor.getPort())
                .append(" (src=").append(packet.getPort()).append(")")
                .append(" from ").append(packet.getAddress().getHostAddress()).append(":").toString();

        // getData returns the whole receive buffer, so only the first getLength bytes are logged.
        byte[] data = Arrays.copyOfRange(packet.getData(), 0, packet.getLength());
        LogUtils.logBytesInHexa(header, data);
    }

}
