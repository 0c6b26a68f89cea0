/*
 * Variant of JFLActive20Receptor that swaps in the JFL_ACTIVE20V3 type and JFLActive20V3Protocol,
 * and inherits its parent's ID and AUTENTICATION_TYPE constants.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive20V3Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLActive20V3Receptor extends JFLActive20Receptor {

    public JFLActive20V3Receptor() {

        // The parent constructor has already set JFL_ACTIVE20; this call replaces it.
        this.setType(ReceptorType.JFL_ACTIVE20V3);

    }

    public JFLActive20V3Receptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new JFLActive20V3Protocol(this);
    }

}
