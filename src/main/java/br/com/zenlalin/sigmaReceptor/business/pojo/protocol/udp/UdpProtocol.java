/*
 * Base for UDP protocol handlers. Subclasses supply a packet size limit and process each datagram
 * together with its socket. The GPRS event path inherited from Protocol is rejected with
 * UnsupportedOperationException. It holds a settable receptor that is used to forward interface
 * messages.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public abstract class UdpProtocol extends Protocol {

    public static final int DISCONECT_DELETED_DSC_RECEPTOR = 1;

    public static final int ID_MSG_IDENTIFICATION = 0;

    private UdpReceptor receptor;

    public abstract int getPacketMaxSize();

    public abstract void processPacket(final DatagramPacket datagram, final DatagramSocket socket);

    @Override
    public void processGPRSReceivedEvent(final GPRSReceptedData data) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void setReceptor(final UdpReceptor receptor) {
        this.receptor = receptor;
    }

    public UdpReceptor getReceptor() {
        return receptor;
    }

    /**
     * setReceptor must have been called first, otherwise getReceptor returns null and this throws
     * NullPointerException.
     */
    public void addInterfaceMessage(final String msg) {
        getReceptor().getToUpdateInterface().addMessage(msg);
    }

}
