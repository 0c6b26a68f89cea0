/*
 * Ties the CAF_IP500G receptor type to CAFIP500GProtocol, the protocol object a caller gets from
 * getProtocolInstance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CAFIP500GProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class CAFIP500GReceptor extends TcpReceptor {

    public static final int ID = 11;

    public static final int AUTENTICATION_TYPE = 1;

    public CAFIP500GReceptor() {

        this.setType(ReceptorType.CAF_IP500G);

    }

    public CAFIP500GReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // A new protocol is created on each call, holding a reference back to this receptor.
        return new CAFIP500GProtocol(this);
    }

}
