/*
 * TCP receiver for the TECNATEL type, the only shown subclass using password authentication, which
 * produces a new TecnatelProtocol bound to itself on each getProtocolInstance call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TecnatelProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class TecnatelReceptor extends TcpReceptor {

    public final static int ID = 2;

    /**
     * Matches what TcpReceptor.getAutenticationType returns for TECNATEL.
     */
    public final static int AUTENTICATION_TYPE = TcpReceptor.PASSWORD_AUTENTICATION;

    public TecnatelReceptor(ReceptorType type) {
        super(type);
    }

    public TecnatelReceptor() {
        this.setType(ReceptorType.TECNATEL);
    }

    public TcpProtocol getProtocolInstance() {
        return new TecnatelProtocol(this);
    }
}
