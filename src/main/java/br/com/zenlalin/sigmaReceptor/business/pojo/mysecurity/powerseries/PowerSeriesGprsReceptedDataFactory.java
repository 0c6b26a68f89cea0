/*
 * Turns a MySecurityCommand into PowerSeries GPRS received data: the factory's own
 * PowerSeriesProtocol builds the message string from the whole command, and that string is wrapped
 * together with the original command.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.powerseries;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.PowerSeriesProtocol;

public class PowerSeriesGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory{

	PowerSeriesProtocol protocol = new PowerSeriesProtocol();
	
	@Override
	public GPRSReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {	
		String commandString = protocol.buildCommand(command);
		return new PowerSeriesGprsReceptedData(command, commandString);
	}
}
