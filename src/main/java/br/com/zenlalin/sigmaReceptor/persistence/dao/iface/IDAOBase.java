/*
 * Lets callers set and read a DAO's JDBC Connection.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import java.sql.Connection;

public interface IDAOBase {
	public void setConnection(Connection con);
	public Connection getConnection();
}
