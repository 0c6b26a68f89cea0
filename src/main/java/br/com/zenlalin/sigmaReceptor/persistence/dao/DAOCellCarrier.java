/*
 * Looks up and inserts carrier rows of OPERADORA_CELULAR by name, on the connection held by
 * DAOBase. The lookup is a plain parameterized query. The insert runs the call text from
 * SQLCellCarrier through a CallableStatement and collects the generated id from the result sets
 * that the call returns.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCellCarrier;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLCellCarrier;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOCellCarrier extends DAOBase implements IDAOCellCarrier {
    static Logger LOGGER = LogManager.getLogger();

    public DAOCellCarrier() {
        super();
    }
    
    public DAOCellCarrier(Connection con) {
        super(con);
    }

    /**
     * Recupera o id da operadora com base no nome informado.
     * 
     */
    @Override
    public Long getCellCarrierIdByName(String operadora) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Long result = null;

        try {
            pstmt = getConnection().prepareStatement("SELECT CD_OPERADORA_CELULAR FROM OPERADORA_CELULAR WHERE NM_OPERADORA = ?");
            pstmt.setString(1, operadora);
            rs = pstmt.executeQuery();
            // Returns null when no row has that name; with duplicates, only the first row's id is
            // used.
            if (rs.next()) {
                result = rs.getLong(1);
            }

        } catch (Exception e) {
            throw e;
        } finally {
        	// Close failures here propagate to the caller, while insertCellCarrier only logs them.
        	if(rs!=null) {
        		rs.close();
        	}
        	if(pstmt!=null) {
        		pstmt.close();
        	}
        }

        return result;
    }

    /**
     * Persiste uma nova operadora.
     * 
     * @throws SQLException
     *
     */
    @Override
    public Long insertCellCarrier(String operadora) throws SQLException {

        CallableStatement cstmt = null;
        ResultSet rs = null;
        Long id = null;

        try {
            cstmt = getConnection().prepareCall(SQLCellCarrier.INSERT_CELL_CARRIER);

            cstmt.setString(1, operadora);

            cstmt.executeUpdate();

            // Starts true so the loop body runs at least once for the first result.
            boolean isThereMoreResults = true;
            int iUpdCount = cstmt.getUpdateCount();

            // Walks every result of the call to find the generated id
            while (isThereMoreResults || iUpdCount != -1) {
                // By JDBC convention, results are exhausted only when getMoreResults is false and
                // getUpdateCount is -1. Update counts give a null result set and are skipped. If
                // several result sets have rows, the last one's first column wins, and id stays
                // null if none do.
                rs = cstmt.getResultSet();
                if (rs != null && rs.next()) {
                    id = rs.getLong(1);
                }
                // getMoreResults also closes the current result set, which is why rs is not closed
                // separately.
                isThereMoreResults = cstmt.getMoreResults();
                iUpdCount = cstmt.getUpdateCount();

            }
        } catch (SQLException e) {
            throw e;

        } finally {
            try {
                if (cstmt != null) {
                    cstmt.close();
                }
            } catch (Exception e) {
                logger.error("DAOCellCarrier: " + LogUtils.getExceptionMessage(e));
            }
        }

        return id;

    }
}
