/*
 * JFLActive20Receptor subclass for the JFL_VULCANO type that builds JflVulcanoProtocol handlers.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JflVulcanoProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JflVulcanoReceptor extends JFLActive20Receptor {

    /**
     * Hides the parent's ID of 1, so JflVulcanoReceptor.ID reads 25 while JFLActive20Receptor.ID
     * stays 1.
     */
    public static final int ID = 25;

    public static final int AUTENTICATION_TYPE = 1;

    public JflVulcanoReceptor() {

        // Overwrites the JFL_ACTIVE20 type set by the parent constructor.
        this.setType(ReceptorType.JFL_VULCANO);

    }

    public JflVulcanoReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new JflVulcanoProtocol(this);
    }

}
