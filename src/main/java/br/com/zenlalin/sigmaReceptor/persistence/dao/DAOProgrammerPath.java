/*
 * Stores the path of a programmer program for each pair of host name and programmer type, using
 * the SQL of SQLProgrammerPath. The type is saved as its enum constant name, so renaming a
 * ProgrammerType constant stops lookups of rows saved under the old name.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.enumeration.ProgrammerType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOProgrammerPath;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLProgrammerPath;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DAOProgrammerPath extends DAOBase implements IDAOProgrammerPath {

	@Override
	public String get(String hostname, ProgrammerType type) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(SQLProgrammerPath.GET)) {
			pstmt.setString(1, hostname);
			pstmt.setString(2, type.name());
			try (ResultSet rs = pstmt.executeQuery()) {
				// Null when nothing is saved for the pair; if several rows match, the first one
				// wins.
				return rs.next() ? rs.getString("NM_CAMINHO") : null;
			}
		}
	}

	@Override
	public void insert(String hostname, String path, ProgrammerType type) throws Exception {
		execute(SQLProgrammerPath.INSERT, hostname, path, type);
	}

	@Override
	public void update(String hostname, String path, ProgrammerType type) throws Exception {
		// The update statement takes the path first and the host name second, so these arguments
		// are swapped relative to insert.
		execute(SQLProgrammerPath.UPDATE, path, hostname, type);
	}

	private void execute(String sql, String first, String second, ProgrammerType type) throws Exception {
		try (PreparedStatement pstmt = getConnection().prepareStatement(sql)) {
			pstmt.setString(1, first);
			pstmt.setString(2, second);
			pstmt.setString(3, type.name());
			pstmt.execute();
		}
	}
}
