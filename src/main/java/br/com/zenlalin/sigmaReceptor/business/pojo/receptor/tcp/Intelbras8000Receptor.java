/*
 * Receptor of the INTELBRAS_8000 type that produces Intelbras8000Protocol handlers; the chosen
 * constructor decides whether that type is fixed or supplied.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras8000Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class Intelbras8000Receptor extends TcpReceptor {

    public static final int ID = 36;

    public static final int AUTENTICATION_TYPE = 1;

    public Intelbras8000Receptor() {

        // Runs after the implicit super constructor, so this type overrides any set there.
        this.setType(ReceptorType.INTELBRAS_8000);

    }

    public Intelbras8000Receptor(ReceptorType id) {
        super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new Intelbras8000Protocol(this);
    }

}
