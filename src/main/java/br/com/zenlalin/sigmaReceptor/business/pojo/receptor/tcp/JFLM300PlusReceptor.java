/*
 * Receptor producing JFLM300PlusProtocol handlers, of the JFL_M300_PLUS type unless another type
 * is given to the second constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300PlusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class JFLM300PlusReceptor extends TcpReceptor {

    public static final int ID = 21;

    public static final int AUTENTICATION_TYPE = 1;

    public JFLM300PlusReceptor() {

        this.setType(ReceptorType.JFL_M300_PLUS);

    }

    public JFLM300PlusReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // Every call constructs another protocol object with this receptor as argument; none is
        // reused.
        return new JFLM300PlusProtocol(this);
    }

}
