/*
 * Links the INTELBRAS_4010SMART receptor type to Intelbras4010Protocol, which getProtocolInstance
 * creates on demand with this receptor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras4010Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class Intelbras4010tReceptor extends TcpReceptor {

    public static final int ID = 5;

    public static final int AUTENTICATION_TYPE = 1;

    public Intelbras4010tReceptor() {

        this.setType(ReceptorType.INTELBRAS_4010SMART);

    }

    /**
     * Hands the given type to TcpReceptor; unlike the no-arg constructor it does not call setType
     * with INTELBRAS_4010SMART itself.
     */
    public Intelbras4010tReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new Intelbras4010Protocol(this);
    }

}
