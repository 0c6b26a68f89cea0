/*
 * Writes incoming event data through the connection held by DAOBase. insertReceptedData stores a
 * recognized event: its SQL text is built from the record, its optional fields are bound as typed
 * SQL NULL, and a debug line is logged after it runs. insertRefusedData stores unrecognized raw
 * input with its port and a motive code. In both, the statement is closed in finally.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLReceptedData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOReceptedData extends DAOBase implements IDAOReceptedData {

	static Logger LOGGER = LogManager.getLogger();

	public DAOReceptedData() {
		super();
	}

	/**
	 * Passes a caller-supplied connection to DAOBase, so inserts can share that connection.
	 */
	public DAOReceptedData(Connection con) {
		super(con);
	}

	@Override
	public void insertReceptedData(ReceptedData data) throws SQLException {

		PreparedStatement pstmt = null;

		try {

			// The SQL comes from SQLReceptedData.mountInsertReceptedData for this record; the 18
			// positional parameters below follow its placeholder order.
			pstmt = getConnection().prepareStatement(SQLReceptedData.mountInsertReceptedData(data));
			if (data.getIdCentral() == null) {
				pstmt.setNull(1, Types.VARCHAR);
			} else {
				pstmt.setString(1, data.getIdCentral());
			}
			pstmt.setString(2, data.getEvent());
			if (data.getPartition() == null) {
				pstmt.setNull(3, Types.VARCHAR);
			} else {
				pstmt.setString(3, data.getPartition());
			}
			pstmt.setString(4, data.getAux());
			pstmt.setInt(5, data.getPort());
			pstmt.setInt(6, data.getProtocol());
			// getIdReceptor must be non-null; intValue on null throws NullPointerException.
			pstmt.setLong(7, data.getIdReceptor().intValue());
			pstmt.setString(8, data.getReceptorName());
			if (data.getIdCompany() != null) {
				pstmt.setLong(9, data.getIdCompany());
			} else {
				pstmt.setNull(9, Types.INTEGER);
			}
			if (data.getIdCustomer() == null) {
				pstmt.setNull(10, Types.BIGINT);
			} else {
				pstmt.setLong(10, data.getIdCustomer());
			}
			pstmt.setString(11, data.getSystem5UniqueId());
			pstmt.setString(12, data.getLinearSerial());
			pstmt.setString(13, data.getLinearBlock());
			pstmt.setInt(14, data.getLinearUnity());
			pstmt.setBoolean(15, data.isLinear());
			pstmt.setString(16, data.getUser());
			pstmt.setString(17, data.getLinearCommand());
			// Parameter 18 is bound only when the record carries a date; otherwise it is left
			// unset.
			if (data.getData() != null) {
				pstmt.setTimestamp(18, new Timestamp(data.getData().getTime()));
			}
			pstmt.execute();

			// Logged only after execute succeeds, so a failed insert produces no debug line.
			StringBuilder sb = new StringBuilder("Inseriu na Recepcao: ");
			sb.append("Emp: ").append(data.getIdCompany()).append(", ");
			sb.append("C:").append(data.getIdCentral()).append(", ");
			sb.append("P:").append(data.getPartition()).append(", ");
			sb.append("E:").append(data.getEvent()).append(", ");
			sb.append("A:").append(data.getAux()).append(", ");
			sb.append("idClient: ").append(data.getIdCustomer());

			logger.debug(sb.toString());

		} catch (SQLException e) {

			throw e;

		} finally {

			// A failure while closing here propagates as SQLException instead of being logged.
			if (pstmt != null) {
				pstmt.close();
			}

		}

	}

	@Override
	public void insertRefusedData(ReceptedData rd, int motive) throws SQLException, Exception {

		PreparedStatement pstmt = null;

		try {

			pstmt = getConnection().prepareStatement(SQLReceptedData.INSERT_REFUSED_EVENT);
			pstmt.setString(1, rd.getNotRecognized());
			pstmt.setInt(2, rd.getPort());
			pstmt.setInt(3, motive);
			pstmt.execute();

		} catch (SQLException e) {

			throw e;

		} catch (Exception e) {

			// SQLException is rethrown unchanged above, while any other exception is wrapped in a
			// new Exception.
			throw new Exception(e);

		} finally {

			if (pstmt != null) {
				pstmt.close();
			}

		}
	}

}
