/*
 * Wraps a Viaweb command and its message string as GPRS received data, passing the fixed value 20
 * to the shared base constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.viaweb;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class ViawebGprsReceptedData extends MySecurityGprsReceptedData{

	public ViawebGprsReceptedData(MySecurityCommand command, String message) {
		super(command, message, 20);
	}
}
