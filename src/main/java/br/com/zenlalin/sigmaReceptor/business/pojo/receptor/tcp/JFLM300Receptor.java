/*
 * Connects the JFL_M300 receptor type to JFLM300Protocol, which getProtocolInstance returns as a
 * new object per call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLM300Receptor extends TcpReceptor {

    public static final int ID = 14;
    public static final int AUTENTICATION_TYPE = 1;

    public JFLM300Receptor() {

        // Gives the inherited getCommunicationProtocol and toString a type to read when no type is
        // passed in.
        this.setType(ReceptorType.JFL_M300);

    }

    public JFLM300Receptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new JFLM300Protocol(this);
    }

}
