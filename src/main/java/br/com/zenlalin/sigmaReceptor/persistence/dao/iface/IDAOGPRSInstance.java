/*
 * Looks up a ReceptorGPRSInstance by its String hash id, inserts one, and updates its status. The
 * status update is implicitly public, as every interface method is.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;

public interface IDAOGPRSInstance extends IDAOBase{

	public ReceptorGPRSInstance getReceptorGPRSInstanceFromHashId(String hashId) throws Exception;

	public void insertReceptorGPRSInstance(ReceptorGPRSInstance receptorInstance) throws Exception;
	
	void updateReceptorGPRSInstanceStatus(ReceptorGPRSInstance receptorInstance) throws Exception;
}
