/*
 * Receptor for the PPA type that creates PPAProtocol handlers bound to itself, with the type
 * either fixed or passed in.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PPAProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class PPAReceptor extends TcpReceptor {

    public static final int ID = 1;

    public static final int AUTENTICATION_TYPE = 1;

    public PPAReceptor() {

        // Runs after the implicit TcpReceptor no-arg constructor, replacing any type set there.
        this.setType(ReceptorType.PPA);

    }

    public PPAReceptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new PPAProtocol(this);
    }

}
