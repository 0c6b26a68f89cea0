/*
 * Payload type for Active32-protocol GPRS commands: it hands the command and data to the parent
 * with the fixed constant 7.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

/**
 * Classe que encapsula o dado recebido do myseucrity
 * 
 *
 */
public class JflGprsReceptedData extends MySecurityGprsReceptedData {

	public JflGprsReceptedData(MySecurityCommand command, String data) {
		super(command, data, 7);
	}
	
}
