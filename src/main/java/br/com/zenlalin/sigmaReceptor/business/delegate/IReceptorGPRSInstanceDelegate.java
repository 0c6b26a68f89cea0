/*
 * Contract to load a ReceptorGPRSInstance by hash id, to insert or update it, and to update its
 * status. Every method declares SQLException and Exception.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;

import java.sql.SQLException;

public interface IReceptorGPRSInstanceDelegate {
	public ReceptorGPRSInstance getReceptorGPRSInstanceByHashId(String hashId) throws SQLException, Exception;
	public void insertOrUpdateReceptorGPRSInstance(ReceptorGPRSInstance receptorGPRSInstance) throws SQLException, Exception;
	public void updateReceptorGPRSInstanceStatus(
			ReceptorGPRSInstance receptorGPRSInstance) throws SQLException, Exception;
}
