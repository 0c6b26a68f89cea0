/*
 * Payload type for M300 ETH commands: it hands the command and data to the parent with the fixed
 * constant 10.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class JflM300ETHGprsReceptedData extends MySecurityGprsReceptedData {

	public JflM300ETHGprsReceptedData(MySecurityCommand command, String data) {
		super(command, data, 10);
	}
}
