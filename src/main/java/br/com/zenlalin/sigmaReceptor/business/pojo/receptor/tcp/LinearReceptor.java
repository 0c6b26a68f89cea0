/*
 * Receptor fixed to the LINEAR_HCS type that supplies LinearProtocol handlers.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.LinearProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class LinearReceptor extends TcpReceptor {

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * Only constructor, so the type is not chosen by the caller, and no ID constant exists here.
     */
    public LinearReceptor() {
        super(ReceptorType.LINEAR_HCS);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new LinearProtocol(this);
    }

}
