/*
 * Reads and writes one TOConfig. Reading declares only SQLException, while updating may throw any
 * Exception.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;

import java.sql.SQLException;

public interface IDAOConfig extends IDAOBase{

	public TOConfig getConfiguration() throws SQLException;
	public void updateConfiguration(TOConfig config) throws Exception;
}
