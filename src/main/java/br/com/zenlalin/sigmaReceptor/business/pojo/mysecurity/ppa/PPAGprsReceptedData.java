/*
 * Wraps a PPA command and its built message string as GPRS received data, passing the fixed value
 * 1 to the shared base constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ppa;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class PPAGprsReceptedData extends MySecurityGprsReceptedData {

	public PPAGprsReceptedData(MySecurityCommand command, String message) {
		super(command, message, 1);
	}

}
