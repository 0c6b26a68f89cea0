/*
 * Supplies ECPProtocol handlers for receptors of the ECP type, or of any type passed to the second
 * constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ECPProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class ECPReceptor extends TcpReceptor {

    public static final int ID = 13;

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * TcpReceptor's no-arg constructor runs first, then the type is set to ECP.
     */
    public ECPReceptor() {

        this.setType(ReceptorType.ECP);

    }

    public ECPReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new ECPProtocol(this);
    }

}
