/*
 * Holds one JDBC connection that every subclass query runs on, plus a log4j logger shared by all
 * subclasses; the no-argument constructor leaves the connection null until setConnection is
 * called.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOBase;

import java.sql.Connection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOBase implements IDAOBase {

	protected static Logger logger = LogManager.getLogger();
	
	private Connection connection;
	
	public DAOBase(Connection con) {
		this.connection = con;
	}
	
	public DAOBase() {
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public void setConnection(Connection con) {
		this.connection = con;
	}
}
