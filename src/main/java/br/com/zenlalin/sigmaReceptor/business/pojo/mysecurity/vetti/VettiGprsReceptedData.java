/*
 * Wraps a Vetti command and its built message string as GPRS received data, passing the fixed
 * value 30 to the shared base constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.vetti;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class VettiGprsReceptedData extends MySecurityGprsReceptedData {

	public VettiGprsReceptedData(MySecurityCommand command, String message) {
		super(command, message, 30);
	}
}
