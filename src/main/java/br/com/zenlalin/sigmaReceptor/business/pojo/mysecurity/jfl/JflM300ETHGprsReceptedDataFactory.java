/*
 * Turns MySecurity commands into M300 ETH payloads through one JFLM300ETHProtocol per factory.
 * Non-STATUS types go to buildCommand with their type and partition, and the result is wrapped
 * without an appended xor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300ETHProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

/**
 * Implementação da factory de dado enviado ao gprs
 * 
 *
 */
public class JflM300ETHGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
	
    private final JFLM300ETHProtocol protocol = new JFLM300ETHProtocol();

	@Override
    public JflM300ETHGprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {
		if(MySecurityCommandType.STATUS.equals(command.getCommandType())){
			protocol.updateMySecuityStatusCommand(command.getClientId());
		} else {
			String _command = protocol.buildCommand(command.getCommandType(), command.getPartition());
			return new JflM300ETHGprsReceptedData(command, _command);
		}
		// STATUS only passes the client id to the protocol's status update and reaches this line,
		// so callers get null and must handle it.
		return null;
	}
}
