/*
 * Receptor for the CS_TWO type whose protocol handler is CSTwoProtocol.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CSTwoProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class CSTwoReceptor extends TcpReceptor {

    public static final int ID = 27;

    public static final int AUTENTICATION_TYPE = 1;

    public CSTwoReceptor() {

        this.setType(ReceptorType.CS_TWO);

    }

    /**
     * Passes the given type up to TcpReceptor instead of fixing CS_TWO, so one class can serve
     * whatever type the caller picks.
     */
    public CSTwoReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new CSTwoProtocol(this);
    }

}
