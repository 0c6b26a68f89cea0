/*
 * Wraps a MySecurity command and its encoded command string for the CSTwo GPRS path, passing the
 * fixed value 27 to the shared superclass constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.cs;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class CSTwoGprsReceptedData extends MySecurityGprsReceptedData {

	public CSTwoGprsReceptedData(MySecurityCommand mysecurityCommand, String commandString) {
		super(mysecurityCommand, commandString, 27);
	}

}
