/*
 * Extends JFLActive20Receptor with the JFL_ACTIVE32 type and JflActive32Protocol; it declares no
 * constants of its own, so ID and AUTENTICATION_TYPE come from the parent.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JflActive32Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JflActive32Receptor extends JFLActive20Receptor {

    public JflActive32Receptor() {

        this.setType(ReceptorType.JFL_ACTIVE32);

    }

    public JflActive32Receptor(ReceptorType id) {
        super(id);
    }

    /**
     * Overrides the parent so JflActive32Protocol, not JFLActive20Protocol, is built.
     */
    @Override
    public TcpProtocol getProtocolInstance() {
        return new JflActive32Protocol(this);
    }

}
