/*
 * Receptor of type INTELBRAS by default that hands out CSProtocol instances through
 * getProtocolInstance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CSProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class CSReceptor extends TcpReceptor {

    public static final int ID = 6;

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * Setting the type here gives the inherited getCommunicationProtocol and toString a value to
     * read.
     */
    public CSReceptor() {

        this.setType(ReceptorType.INTELBRAS);

    }

    public CSReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new CSProtocol(this);
    }

}
