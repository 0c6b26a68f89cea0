/*
 * Persists one CommandLog entry; insert declares PortAlreadyUsedException as well as the general
 * Exception.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;

public interface ILogDAO extends IDAOBase {

	public void insert(CommandLog log) throws PortAlreadyUsedException, Exception;
}
