/*
 * TCP receiver for the VIAS2000 type with IMEI authentication; each getProtocolInstance call
 * builds a new Vias2000Protocol bound to this receiver.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Vias2000Protocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class Vias2000Receptor extends TcpReceptor {

    public final static int ID = 3;

    public final static int AUTENTICATION_TYPE = TcpReceptor.IMEI_AUTENTICATION;

    /**
     * Accepts any type, unlike the no-arg constructor, which fixes VIAS2000.
     */
    public Vias2000Receptor(ReceptorType type) {
        super(type);
    }

    public Vias2000Receptor() {
        this.setType(ReceptorType.VIAS2000);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new Vias2000Protocol(this);
    }
}
