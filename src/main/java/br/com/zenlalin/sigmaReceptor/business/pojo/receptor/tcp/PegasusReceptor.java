/*
 * Receptor producing PegasusProtocol handlers; the typed constructor forwards its type to
 * TcpReceptor, the no-arg one sets PEGASUS.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PegasusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class PegasusReceptor extends TcpReceptor {

    public static final int ID = 4;

    public static final int AUTENTICATION_TYPE = 1;

    public PegasusReceptor(ReceptorType type) {
        super(type);
    }

    public PegasusReceptor() {

        this.setType(ReceptorType.PEGASUS);

    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // A fresh PegasusProtocol is made per call and given this receptor.
        return new PegasusProtocol(this);
    }

}
