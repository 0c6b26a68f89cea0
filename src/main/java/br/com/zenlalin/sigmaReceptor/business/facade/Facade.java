package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class of the facades (pooled by FacadePool).
 */
public class Facade {

	protected static final Logger LOGGER = LogManager.getLogger();

	public Facade() {
	}

	/**
	 * Commits the pending work (when the pool hands out connections with autocommit off) and closes the connection.
	 * 
	 * @param con the connection, may be null
	 */
	protected void closeConnection(Connection con) {
		if (con == null) {
			return;
		}
		try {
			if (!con.getAutoCommit()) {
				con.commit();
			}
		} catch (SQLException e) {
			LOGGER.error("FACD01: " + LogUtils.getExceptionMessage(e));
		} finally {
			try {
				con.close();
			} catch (SQLException e) {
				LOGGER.error("FACD02: " + LogUtils.getExceptionMessage(e));
			}
		}
	}
}
