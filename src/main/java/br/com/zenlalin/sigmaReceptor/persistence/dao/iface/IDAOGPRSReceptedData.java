/*
 * Lists, inserts and bulk-deletes GPRSReceptedData records. It also replaces an old receptor
 * instance id with a new one, in a port-scoped form and in a Centrals form.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;

import java.sql.SQLException;
import java.util.List;

public interface IDAOGPRSReceptedData extends IDAOBase{

	public List<GPRSReceptedData> getAllGPRSReceivedEvents() throws Exception;

	public void insertGPRSReceptedData(GPRSReceptedData gprsReceptedData) throws Exception;

	public void deleteGPRSReceptedData(List<GPRSReceptedData> gprsReceptedDataList) throws Exception;
	
	public void updateNewReceptorGPRSInstanceId(final String oldInstanceId, final String newInstanceId, final Long port) throws SQLException;
	
	void updateNewReceptorGPRSInstanceIdInCentrals(final String oldInstanceId, final String newInstanceId) throws Exception;

	/**
	 * Takes a day count as an int and returns an int.
	 */
	int deleteOldAutenticationFailuresCommand(int days) throws SQLException;
}
