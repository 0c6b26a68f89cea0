/*
 * Builds Vetti GPRS received data by passing the whole command to the factory's VettiProtocol
 * instance and wrapping the resulting string with the command.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.vetti;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VettiProtocol;

public class VettiGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory{

	VettiProtocol protocol = new VettiProtocol();
	
	@Override
	public VettiGprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {	
		String commandString = protocol.buildCommand(command);
		return new VettiGprsReceptedData(command, commandString);
	}
}
