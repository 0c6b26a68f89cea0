/*
 * Reads and updates central records through a pooled IDAOCentral. Each method takes its own
 * connection from DataBaseConnectionPool and borrows a DAO bound to that connection. In finally it
 * hands the DAO back to DAOPool and then closes the connection. The two reads log any failure and
 * return null. The two updates commit, and on failure they log and rethrow.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

/**
 * Fachada com as operações com entidade {@link Central}, intermedia
 * operacionalidades com classes de persistência em banco.
 */
public class CentralFacade extends Facade {
	
	/**
	 * Returns the time the DAO reports for the client. Any failure, including failing to get a
	 * connection, is logged and turned into null, so a null result can mean either no data or an
	 * error.
	 */
	public Date getCentralDateByClientId(Long clientId) throws Exception {
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			return dao.getTimeInClient(clientId);
		} catch (Exception e) {
			LOGGER.error("CentralFacade.getCentralDateByClientId: " + e.getMessage());
			return null;
		} finally {
			// The null checks cover a failure before the connection or DAO was obtained. Because
			// the try body catches everything, only con.close() can still throw from here.
			if(dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if(con != null){
				con.close();
			}
		}
	}
	
	/**
	 * Follows the same contract as getCentralDateByClientId. The declared SQLException can only
	 * come from con.close() in finally.
	 */
	public Central getCentralByIdAndCompany(String idCentral, Long idCompany) throws SQLException {
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			return dao.getCentralById(idCentral, idCompany);
		} catch (Exception e) {
			LOGGER.error("CentralFacade.getCentralDateByClientId: " + e.getMessage());
			return null;
		} finally {
			if(dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if(con != null){
				con.close();
			}
		}
	}

	public void updateAssociatedCentralsReceptorGPRSId(String ids, String hashId) throws Exception {
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			// The hash written is read from the GPRS receptor instance currently held by
			// ReceptorsUI.
			dao.updateCentralsViaWebReceptorGPRSInstance(ids, ReceptorsUI.getReceptorGPRSInstance().getHashId());
			// The commit runs only after the DAO call succeeds; on failure nothing is committed
			// here.
			con.commit();
		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			// Rethrows after logging, so callers see the failure, unlike the read methods.
			throw e;
		} finally {
			if(dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if(con != null){
				con.close();
			}
		}
	}

	public void updateConnectionStatusOnCentralsWithoutInstanceId(String hashId) throws Exception {
		IDAOCentral dao = null;
		Connection con = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOCentral(con);
			dao.updateConnectionStatusOnCentralsWithoutInstanceId(hashId);
			// Commits the status update on this connection before it is closed.
			con.commit();
		} catch (Exception e) {
			LOGGER.error("GPFCD05: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if(dao != null) {
				DAOPool.getInstance().returnDAO(dao);
			}
			if(con != null){
				con.close();
			}
		}
	}

}
