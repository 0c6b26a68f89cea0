/*
 * TCP receiver for the VETTI type that uses IMEI authentication and hands out a new VettiProtocol
 * tied to this receiver on each call to getProtocolInstance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VettiProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class VettiReceptor extends TcpReceptor {

	public final static int ID = 30;
	
	public final static int AUTENTICATION_TYPE = TcpReceptor.IMEI_AUTENTICATION;
	
	public VettiReceptor() {
		this.setType(ReceptorType.VETTI);
	}
	
	/**
	 * Lets a caller set any type; only the no-arg constructor defaults to VETTI.
	 */
	public VettiReceptor(ReceptorType id) {
		super(id);
	}
	
	@Override
	public TcpProtocol getProtocolInstance() {
		return new VettiProtocol(this);
	}
}
