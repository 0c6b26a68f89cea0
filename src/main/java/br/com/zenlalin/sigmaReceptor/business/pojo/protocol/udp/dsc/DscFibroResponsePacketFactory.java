package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataField;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaPacketType;
import br.com.zenlalin.sigmaReceptor.enumeration.PanelResponseData;

import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Response Packet factory with methods to create response packets.
 * 
 */
public final class DscFibroResponsePacketFactory {

    private DscFibroResponsePacketFactory() {
    }

    /**
     * Creates and configures a DSC Response Packet.
     * 
     * @param command
     *            The command instance.
     * @param receivedPacket
     *            The received packet.
     * @param time
     *            The packet time
     * @return The DSC Response Packet.
     * @throws SocketException
     *             Error to create the socket.
     * @throws UnknownHostException
     *             Error getting the local host.
     */
    public static DscFibroResponsePacket createDscFibroResponsePacketInstance(
            Command command, DscFibroReceptionPacket receivedPacket, long time)
            throws UnknownHostException, SocketException {

        // The received packet must carry a data field; the response data field is built from its
        // bytes.
        byte[] dataFieldBytes = receivedPacket.getDataField().getBytes();
        DataField dataField = DataFieldFactory.createResponseDataFieldInstance(
                command, dataFieldBytes);
        DscFibroResponsePacket response = new DscFibroResponsePacket(
                receivedPacket, dataField);

        // A sequence reset is answered with sequence 0 rather than the echoed value. This must
        // follow the constructor, which copies the received sequence number.
        if (command == Command.SEQUENCE_RESET) {
            response.setSequenceNumber(0);
        }

        // The upper nibble is echoed from the received packet, so the response command keeps the
        // same upper bits as the request.
        response.setCommand(command, receivedPacket.getCommandUpperNibble());
        // Setting the time last is harmless: only the length is fixed in the constructor, and the
        // checksum is computed when bytes are requested.
        response.setTime(time);

        return response;
    }

    /**
     * Creates and configures a DSC Response Packet for Sia event.
     * 
     * @param command
     *            The command instance.
     * @param receivedPacket
     *            The received packet.
     * @param time
     *            The packet time
     * @param siaPacketType
     *            packet type of SIA response.
     * @return The DSC Response Packet.
     * @throws SocketException
     *             Error to create the socket.
     * @throws UnknownHostException
     *             Error getting the local host.
     */
    public static DscFibroResponsePacket createDscFibroResponsePacketInstance(
            Command command, DscFibroReceptionPacket receivedPacket,
            long time, SiaPacketType siaPacketType)
            throws UnknownHostException, SocketException {

        byte[] dataFieldBytes = receivedPacket.getDataField().getBytes();
        DataField dataField = DataFieldFactory
                .createSiaResponseDataFieldInstance(command, siaPacketType,
                        dataFieldBytes);
        DscFibroResponsePacket response = new DscFibroResponsePacket(
                receivedPacket, dataField);
        // This variant never resets the sequence, so the response always echoes the received
        // sequence number.
        response.setTime(time);
        response.setCommand(command, receivedPacket.getCommandUpperNibble());

        return response;
    }

    /**
     * Creates and configures a DSC Response Packet for DataFieldCtidExtended
     * event.
     * 
     * @param command
     *            The command instance.
     * @param receivedPacket
     *            The received packet.
     * @param time
     *            The packet time
     * @param panelResponseData
     *            to be set in the panel response packet.
     * @return The DSC Response Packet.
     * @throws SocketException
     *             Error to create the socket.
     * @throws UnknownHostException
     *             Error getting the local host.
     */
    public static DscFibroResponsePacket createDscFibroResponsePacketInstance(
            Command command, DscFibroReceptionPacket receivedPacket,
            long time, PanelResponseData panelResponseData)
            throws UnknownHostException, SocketException {

        byte[] dataFieldBytes = receivedPacket.getDataField().getBytes();
        DataField dataField = DataFieldFactory.createResponseDataFieldInstance(
                command, dataFieldBytes, panelResponseData);
        DscFibroResponsePacket response = new DscFibroResponsePacket(
                receivedPacket, dataField);
        response.setTime(time);
        response.setCommand(command, receivedPacket.getCommandUpperNibble());

        return response;
    }

}
