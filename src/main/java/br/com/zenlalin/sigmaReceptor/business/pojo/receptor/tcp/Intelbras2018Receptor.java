/*
 * Receptor that builds Intelbras2018Protocol handlers; its no-arg form takes the INTELBRAS type,
 * the other form takes the type from the caller.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class Intelbras2018Receptor extends TcpReceptor {

    public static final int ID = 5;

    public static final int AUTENTICATION_TYPE = 1;

    public Intelbras2018Receptor() {

        this.setType(ReceptorType.INTELBRAS);

    }

    public Intelbras2018Receptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        // Returns a new Intelbras2018Protocol per call, created with this receptor as its
        // argument.
        return new Intelbras2018Protocol(this);
    }

}
