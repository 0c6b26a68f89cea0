/*
 * Stores one CommandLog per call. It takes a pooled connection, borrows an ILogDAO bound to it,
 * inserts and commits. Insert and commit failures propagate to the caller, while a failed close is
 * only logged.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.ILogDAO;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fachada com as operações com entidade {@linkplain CommandLog}.
 */
public class LogFacade extends Facade {
	
	public void insert(CommandLog commandLog) throws Exception {
		Connection con = null;
		ILogDAO dao = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowLogDAO(con);
			dao.insert(commandLog);
			
			con.commit();
		}
		finally	{
			try {
				if(con != null) {
					con.close();
				}
			} catch(SQLException e) {
				LOGGER.error("LOGFCD01: " + LogUtils.getExceptionMessage(e) );
			}
			// Runs even if closing failed. dao is still null here if the connection or the borrow
			// failed.
			DAOPool.getInstance().returnDAO(dao);
		}
	}
}
