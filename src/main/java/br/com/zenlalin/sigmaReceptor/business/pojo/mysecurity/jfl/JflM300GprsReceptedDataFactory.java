/*
 * Turns MySecurity commands into M300 payloads through one JFLM300Protocol per factory. Non-STATUS
 * types go to buildCommand with their type and partition, and the result is wrapped unchanged.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300Protocol;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

/**
 * Implementação da factory de dado enviado ao gprs
 * 
 *
 */
public class JflM300GprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
	
    private final JFLM300Protocol protocol = new JFLM300Protocol();

	@Override
    public JflM300GprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {
		if(MySecurityCommandType.STATUS.equals(command.getCommandType())){
			protocol.updateMySecuityStatusCommand(command.getClientId());
		} else {
			String _command = protocol.buildCommand(command.getCommandType(), command.getPartition());
			return new JflM300GprsReceptedData(command, _command);
		}
		// STATUS only passes the client id to the protocol's status update and falls through to
		// here, so callers receive null.
		return null;
	}
}
