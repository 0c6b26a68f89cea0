/*
 * Payload type for M300 commands: it hands the command and data to the parent with the fixed
 * constant 14.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class JflM300GprsReceptedData extends MySecurityGprsReceptedData {

	public JflM300GprsReceptedData(MySecurityCommand command, String data) {
		super(command, data, 14);
	}
}
