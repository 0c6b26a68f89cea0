/*
 * Declares storage for GPRSAutenticationFailure records. It covers inserts and updates that return
 * a Long, filtered, per-port and by-id lookups, listing of old records, connection-status updates
 * and bulk deletion by list.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;

import java.sql.SQLException;
import java.util.List;

public interface IDAOGPRSAutenticationFailure extends IDAOBase{

	public Long insertGPRSAutenticationFailure(GPRSAutenticationFailure failure) throws SQLException;
	
	public Long updateGPRSAutenticationFailure(GPRSAutenticationFailure failure) throws SQLException;
	
	/**
	 * Takes the same ConnectionListFilter type as IDAOCentral.getConnections.
	 */
	public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailures(ConnectionListFilter connectionListFilter) throws SQLException;

	public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailuresByPort(Integer port) throws SQLException;

	public List<GPRSAutenticationFailure> getOldAutenticationFailures() throws SQLException;
	
	/**
	 * Returns an int, unlike the Long returned by the insert and update methods.
	 */
	public int updateConnectionStatus(GPRSAutenticationFailure failure) throws SQLException;
	
	public void initializeConnectionStatus() throws SQLException;
	
	public void deleteFailures(List<GPRSAutenticationFailure> failures) throws SQLException;

	public GPRSAutenticationFailure getGPRSAutenticationFailuresById(Long codigo) throws SQLException;
	
	/**
	 * The only method here that declares the broad Exception; all the others declare SQLException
	 * alone.
	 */
	public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception;
}
