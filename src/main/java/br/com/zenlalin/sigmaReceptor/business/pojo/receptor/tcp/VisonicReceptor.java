/*
 * TCP receiver for the VISONIC type that creates a new VisonicProtocol on each call and
 * authenticates by account.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VisonicProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class VisonicReceptor extends TcpReceptor {

	public final static int ID = 18;

	/**
	 * Matches the VISONIC case in TcpReceptor.getAutenticationType; this is the only shown
	 * subclass using account authentication.
	 */
	public final static int AUTENTICATION_TYPE = TcpReceptor.ACCOUNT_AUTHENTICATION;

    public VisonicReceptor(ReceptorType type) {
        super(type);
    }

    public VisonicReceptor() {
        this.setType(ReceptorType.VISONIC);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new VisonicProtocol(this);
    }
}
