/*
 * TCP receiver for VISONIC_POWER_MANAGER with IMEI authentication, returning a new
 * VisonicPowerManagerProtocol tied to this receiver on each call.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VisonicPowerManagerProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class VisonicPowerManagerReceptor extends TcpReceptor {

	public final static int ID = 29;

	/**
	 * Set to IMEI, which is also what getAutenticationType gives this type through its default
	 * branch, unlike the account mode used for VISONIC.
	 */
	public final static int AUTENTICATION_TYPE = TcpReceptor.IMEI_AUTENTICATION;

	public VisonicPowerManagerReceptor(){
		this.setType(ReceptorType.VISONIC_POWER_MANAGER);
    }
	
	public VisonicPowerManagerReceptor(ReceptorType id) {
       super(id);
    }

    @Override
    public TcpProtocol getProtocolInstance() {
        return new VisonicPowerManagerProtocol(this);
    }
}
