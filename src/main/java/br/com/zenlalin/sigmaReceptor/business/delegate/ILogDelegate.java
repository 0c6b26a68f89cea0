/*
 * Contract for persisting a CommandLog. insert may throw any checked exception.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;

public interface ILogDelegate {
	public void insert(CommandLog log) throws Exception;
}
