/*
 * Receptor fixed to the INTELBRAS_1000UN type, which it passes to TcpReceptor on construction; it
 * serves Intelbras1000UNProtocol instances.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras1000UNProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class Intelbras1000UNReceptor extends TcpReceptor {

    public static final int AUTENTICATION_TYPE = 1;

    /**
     * As the only constructor, it leaves callers no way to pick another type at creation.
     */
    public Intelbras1000UNReceptor() {
        super(ReceptorType.INTELBRAS_1000UN);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new Intelbras1000UNProtocol(this);
    }

}
