/*
 * Builds PPA GPRS received data from a command: the factory's PPAProtocol builds the message
 * string from the command type and partition alone, and the result is wrapped with the original
 * command.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ppa;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PPAProtocol;

public class PPAGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory{

	PPAProtocol protocol = new PPAProtocol();
	
	@Override
	public PPAGprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {	
		String commandString = protocol.buildCommand(command.getCommandType(), command.getPartition());
		return new PPAGprsReceptedData(command, commandString);
	}
}
