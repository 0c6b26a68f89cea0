/*
 * Receptor of the PEGASUS_V2_TCP type; unlike the other TCP receptors its protocol,
 * PegasusV2TcpProtocol, comes from the pegasus.v2 package.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class PegasusV2TcpReceptor extends TcpReceptor {

    public static final int ID = 16;

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * Passes the caller's type to TcpReceptor, leaving PEGASUS_V2_TCP to the no-arg constructor.
     */
    public PegasusV2TcpReceptor(ReceptorType type) {
        super(type);
    }

    public PegasusV2TcpReceptor() {

        this.setType(ReceptorType.PEGASUS_V2_TCP);

    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new PegasusV2TcpProtocol(this);
    }
}
