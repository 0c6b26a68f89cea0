/*
 * Contract for turning a MySecurity command into the GPRSReceptedData the receptor processes;
 * implementations may throw any Exception.
 */
package br.com.zenlalin.sigmaReceptor.business.factory.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public interface MySecurityGprsReceptedDataFactory {
	GPRSReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception;
}
