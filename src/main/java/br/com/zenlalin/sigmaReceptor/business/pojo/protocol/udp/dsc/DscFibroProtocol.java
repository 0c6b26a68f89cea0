/*
 * Plugs DSC Fibro handling into the UDP listener. It fixes the receive buffer at 1045 bytes and
 * starts a new DscFibroProcessor thread for each packet, so the listener returns to receiving at
 * once.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class DscFibroProtocol extends UdpProtocol {

    private UdpReceptor receptor;

    public static final int PACKAGE_MAX_SIZE = 1045;

    public DscFibroProtocol(UdpReceptor receptor) {
        this.receptor = receptor;
    }

    @Override
    public int getPacketMaxSize() {
        return PACKAGE_MAX_SIZE;
    }

    @Override
    public void processPacket(DatagramPacket packet, DatagramSocket socket) {
        new DscFibroProcessor(receptor, packet, socket).start();
    }

}
