/*
 * Payload type for M300 Plus commands: it hands the command and data to the parent with the fixed
 * constant 21.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class JflM300PlusGprsReceptedData extends MySecurityGprsReceptedData {

	public JflM300PlusGprsReceptedData(MySecurityCommand command, String data) {
		super(command, data, 21);
	}
}
