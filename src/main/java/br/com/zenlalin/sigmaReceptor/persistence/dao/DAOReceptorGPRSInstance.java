/*
 * Stores and reads the rows that register running receiver instances, each keyed by a hash id and
 * carrying an active flag. A new instance is inserted with FG_STATUS fixed to 1, together with its
 * host name and MAC. updateReceptorGPRSInstanceStatus can later rewrite that flag, and
 * getReceptorGPRSInstanceFromHashId loads the hash id and flag back.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSInstance;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOReceptorGPRSInstance extends DAOBase implements IDAOGPRSInstance {
	
	static Logger LOGGER = LogManager.getLogger();
	
	public DAOReceptorGPRSInstance() {
		
	}

	public DAOReceptorGPRSInstance(Connection con){
		super(con);
	}
	
	@Override
	public ReceptorGPRSInstance getReceptorGPRSInstanceFromHashId(String hashId) throws Exception {
		PreparedStatement pstmt = null;
		 ReceptorGPRSInstance receptorGPRSInstance = null;
		 ResultSet rs = null; 
		 try {
			 // Only the first matching row is mapped; when nothing matches the method returns
			 // null, so callers can tell an unregistered instance apart.
			 pstmt = getConnection().prepareStatement("SELECT CD_RECEPTOR_GPRS_INSTANCE, FG_STATUS FROM RECEPTOR_GPRS_INSTANCE WHERE CD_RECEPTOR_GPRS_INSTANCE = ?");
			 pstmt.setString(1, hashId);
			 rs = pstmt.executeQuery();
			 if (rs.next())
				 receptorGPRSInstance = populateReceptorGPRSInstanceFromRS(rs);
			 
		 } catch(Exception e) {
			 throw e;
		 }
		 finally {
			 try {
				 // Errors while closing are logged here rather than thrown, so they cannot replace
				 // the result or the query's own exception.
				 releaseDatabaseResources(rs, pstmt);	
			 } catch (Exception e) {
				 logger.error("CEDAO01: "+LogUtils.getExceptionMessage(e)); 
			 }
		}
		return receptorGPRSInstance;
	}

	/**
	 * Only the hash id and the status flag are loaded; host name and MAC stay unset on the
	 * returned object.
	 */
	private ReceptorGPRSInstance populateReceptorGPRSInstanceFromRS(ResultSet rs) throws Exception {
		ReceptorGPRSInstance instance = new ReceptorGPRSInstance();
		instance.setHashId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
		instance.setStatus(rs.getBoolean("FG_STATUS"));
		return instance;
	}

	private void releaseDatabaseResources(ResultSet rs, Statement stmt) throws SQLException {
		if(rs != null) rs.close();
		if(stmt != null) stmt.close();
	}
	
	@Override
	public void insertReceptorGPRSInstance(ReceptorGPRSInstance receptorGPRSInstance) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// The status is written as the literal 1, so a newly registered instance starts active
			// whatever isStatus reports on the object.
			pstmt = getConnection().prepareStatement("INSERT INTO RECEPTOR_GPRS_INSTANCE"
														+ "(CD_RECEPTOR_GPRS_INSTANCE, FG_STATUS, NM_HOSTNAME, NM_MAC)"
														+ " VALUES (?, 1, ?, ?) ");
			pstmt.setString(1, receptorGPRSInstance.getHashId());
			pstmt.setString(2, receptorGPRSInstance.getHostname());
			pstmt.setString(3, receptorGPRSInstance.getMac());
			pstmt.execute();
			logger.info("Inseriu na nova instancia de receptorGPRS: " + receptorGPRSInstance.getHashId());
		} catch (Exception ex) {
			// Only the hash id is logged; the original exception is then rethrown for the caller
			// to handle.
			logger.error("GPDAO02.dado recebido: " + receptorGPRSInstance.getHashId());
			throw ex;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException ex) {
				logger.error("GPDAO02: "+ LogUtils.getExceptionMessage(ex));
			}
		}
	}

	@Override
	public void updateReceptorGPRSInstanceStatus(ReceptorGPRSInstance receptorGPRSInstance) throws Exception {
		PreparedStatement pstmt = null;
		try {
			pstmt = getConnection().prepareStatement("UPDATE RECEPTOR_GPRS_INSTANCE SET FG_STATUS = ? WHERE CD_RECEPTOR_GPRS_INSTANCE = ?");
			// The flag is the only column changed; if no row has this hash id, the update affects
			// nothing and no error is raised.
			pstmt.setBoolean(1, receptorGPRSInstance.isStatus());
			pstmt.setString(2, receptorGPRSInstance.getHashId());
			pstmt.execute();
			logger.info("Atualizou status da instancia de receptorGPRS: " + receptorGPRSInstance.getHashId());
		} catch (Exception ex) {
			logger.error("GPDAO02.dado recebido: " + receptorGPRSInstance.getHashId());
			throw ex;
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (SQLException ex) {
				logger.error("GPDAO02: "+ LogUtils.getExceptionMessage(ex));
			}
		}
	}

}
