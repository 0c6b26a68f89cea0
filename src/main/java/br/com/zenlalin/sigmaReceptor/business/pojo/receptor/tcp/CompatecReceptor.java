/*
 * Receptor bound to CompatecProtocol; with no arguments it takes the COMPATEC type, otherwise the
 * type given to the constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CompatecProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class CompatecReceptor extends TcpReceptor {

    public static final int ID = 1;

    public static final int AUTENTICATION_TYPE = 1;

    public CompatecReceptor() {

        this.setType(ReceptorType.COMPATEC);

    }

    public CompatecReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // Each call builds a separate CompatecProtocol and passes it this receptor; nothing is
        // cached between calls.
        return new CompatecProtocol(this);
    }

}
