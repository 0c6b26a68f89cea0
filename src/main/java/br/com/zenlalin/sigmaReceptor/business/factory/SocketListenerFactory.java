/*
 * Turns a receptor into the socket listener for its communication protocol, wrapping TCP receptors
 * in a TcpSocketListener and UDP receptors in a UdpSocketListener.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.SocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;

import java.net.SocketException;

public class SocketListenerFactory
{
    /**
     * Private, so the class is used only through its static method.
     */
    private SocketListenerFactory()
    {
    }
    
    /**
     * Each cast follows the protocol the receptor reports. A receptor reporting TCP or UDP must
     * also be a TcpReceptor or UdpReceptor, or the cast throws ClassCastException. A null protocol
     * throws NullPointerException at the switch.
     */
    public static SocketListener createNewSocketListener(Receptor rec) throws SocketException, InvalidReceptorTypeException
    {
        switch (rec.getCommunicationProtocol())
        {
            case TCP:
                TcpReceptor tcpReceptor = (TcpReceptor) rec;
                
                return new TcpSocketListener(tcpReceptor);
            case UDP:
                UdpReceptor udpReceptor = (UdpReceptor) rec;
                
                return new UdpSocketListener(udpReceptor);
            // Any other protocol value ends in an unchecked IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid communication protocol");
        }
    }
    
}
