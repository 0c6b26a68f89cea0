/*
 * Builds CSTwo GPRS payloads. One CSTwoProtocol instance, shared by every call on this factory,
 * turns the command's type and partition into a command string, which is then wrapped together
 * with the command in a CSTwoGprsReceptedData.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.cs;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CSTwoProtocol;

public class CSTwoGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

	CSTwoProtocol protocol = new CSTwoProtocol();

	@Override
	public CSTwoGprsReceptedData getGprsReceptedData(MySecurityCommand mysecurityCommand) throws Exception {	
		String commandString = protocol.buildCommand(mysecurityCommand.getCommandType(), mysecurityCommand.getPartition());		
		return new CSTwoGprsReceptedData(mysecurityCommand, commandString);
	}

}
