/*
 * TCP receiver for the VIANET type with IMEI authentication; each getProtocolInstance call builds
 * a new VianetProtocol bound to this receiver.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VianetProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class VianetReceptor extends TcpReceptor {

    public final static int ID = 9;
    public final static int AUTENTICATION_TYPE = TcpReceptor.IMEI_AUTENTICATION;

    /**
     * Accepts any type, unlike the no-arg constructor, which fixes VIANET.
     */
    public VianetReceptor(ReceptorType type) {
        super(type);
    }

    public VianetReceptor() {
        this.setType(ReceptorType.VIANET);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new VianetProtocol(this);
    }
}
