/*
 * Reads and writes the path stored per hostname and ProgrammerType through a pooled
 * IDAOProgrammerPath. Each method opens its own connection, borrows a DAO bound to it, and in
 * finally closes the connection and returns the DAO. get logs errors and returns null, so null
 * means either no path or a failure. insert and update commit on success; on failure they log and
 * rethrow, and a failure to close is only logged.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.enumeration.ProgrammerType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOProgrammerPath;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;

public class ProgrammerPathFacade extends Facade {

	public String get(String hostname, ProgrammerType type) throws Exception {
		Connection con = null;
		IDAOProgrammerPath dao = null;
		// Stays null when the lookup throws.
		String path = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOProgrammerPath(con);
			path = dao.get(hostname, type);
		} catch(Exception e) {
			LOGGER.error("PPFacade01: " + LogUtils.getExceptionMessage(e) );
		} finally {
			if(con != null){
				// Unlike insert and update, a failed close here is not caught and propagates from
				// the method.
				con.close();
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return path;
	}
	
	public void insert(String hostname, String caminho, ProgrammerType type) throws Exception {
		Connection con = null;
		IDAOProgrammerPath dao = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOProgrammerPath(con);
			dao.insert(hostname, caminho, type);
			// The commit only happens after the insert succeeds, so a failed insert leaves nothing
			// committed here.
			con.commit();
		}catch(Exception se){
			LOGGER.error("PPFacade02: " + LogUtils.getExceptionMessage(se));
			throw se;
		} finally {
			// The close failure is caught so that returnDAO below still runs and the original
			// exception is not replaced.
			try {
				if(con != null) {
					con.close();
				}
			} catch(SQLException e) {
				LOGGER.error("PPFacade03: " + LogUtils.getExceptionMessage(e) );
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}
	
	/**
	 * Same contract as insert, but for an existing hostname and type pair.
	 */
	public void update(String hostname, String caminho, ProgrammerType type) throws Exception {
		Connection con = null;
		IDAOProgrammerPath dao = null;
		
		try{
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOProgrammerPath(con);
			dao.update(hostname, caminho, type);
			con.commit();
		}catch(Exception se){
			LOGGER.error("PPFacade04: " + LogUtils.getExceptionMessage(se));
			throw se;
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch(SQLException e) {
				LOGGER.error("PPFacade05: " + LogUtils.getExceptionMessage(e) );
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}
}
