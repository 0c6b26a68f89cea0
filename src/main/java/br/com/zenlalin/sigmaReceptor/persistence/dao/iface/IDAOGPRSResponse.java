/*
 * Inserts GPRSResponse records and reads them for a list of ReceptorType values. Its delete takes
 * no argument, so it cannot target a single record.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.List;

public interface IDAOGPRSResponse extends IDAOBase{
	
	public List<GPRSResponse> getByReceptorTypes(List<ReceptorType> types) throws Exception;
	public void insert(GPRSResponse response) throws Exception;
	public void delete() throws Exception;
	
}
