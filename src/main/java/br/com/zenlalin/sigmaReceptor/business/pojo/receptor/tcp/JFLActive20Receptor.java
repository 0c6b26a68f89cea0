/*
 * Builds JFLActive20Protocol handlers and is the parent of the V3, Active32 and Vulcano receptors,
 * which swap in their own protocol.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive20Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLActive20Receptor extends TcpReceptor {

    public static final int ID = 1;

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * Subclass no-arg constructors run this first, then replace JFL_ACTIVE20 with their own type.
     */
    public JFLActive20Receptor() {

        this.setType(ReceptorType.JFL_ACTIVE20);

    }

    public JFLActive20Receptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new JFLActive20Protocol(this);
    }

}
