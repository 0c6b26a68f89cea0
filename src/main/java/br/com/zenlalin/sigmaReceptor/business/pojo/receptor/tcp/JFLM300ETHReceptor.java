/*
 * Receptor for the JFL_M300_ETH type whose getProtocolInstance creates a JFLM300ETHProtocol tied
 * to this receptor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300ETHProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLM300ETHReceptor extends TcpReceptor {

    public static final int ID = 10;
    public static final int AUTENTICATION_TYPE = 1;

    public JFLM300ETHReceptor() {
        this.setType(ReceptorType.JFL_M300_ETH);
    }

    /**
     * Used when the caller decides the type; the no-arg constructor is the one that fixes
     * JFL_M300_ETH.
     */
    public JFLM300ETHReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new JFLM300ETHProtocol(this);
    }

}
