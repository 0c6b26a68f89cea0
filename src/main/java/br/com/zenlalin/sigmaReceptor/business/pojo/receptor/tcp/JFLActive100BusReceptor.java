/*
 * Receptor for the JFL_ACTIVE100_BUS type, handing out JFLActive100BusProtocol objects built
 * around this receptor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive100BusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLActive100BusReceptor extends TcpReceptor {

    public static final int ID = 23;

    public static final int AUTENTICATION_TYPE = 1;

    public JFLActive100BusReceptor() {

        this.setType(ReceptorType.JFL_ACTIVE100_BUS);

    }

    public JFLActive100BusReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // A new protocol object is made each time, so two calls give two distinct handler objects
        // for the same receptor.
        return new JFLActive100BusProtocol(this);
    }

}
