/*
 * Stores and reads GPRS authentication-failure records in the FALHA_AUTENTIC_GPRS table, each row
 * holding a central id, IMEI, port, failure type, receptor type, connection flag and the receptor
 * instance that saw it. The list queries left-join the company and receptor-instance tables and
 * share one row mapper, so their select lists must keep the columns that mapper reads. A two-day
 * cutoff on the last connection time splits rows into recent ones (listing by port and the status
 * report) and old ones. Every method takes its connection from the base class, closes what it
 * opened in finally and rethrows any SQLException to the caller.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.util.I18NUtils;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Intermediary layer between business(insert, update, delete) and database.
 */

public class DAOGPRSAutenticationFailure extends DAOBase implements IDAOGPRSAutenticationFailure {
    /**
     * Log4j logger obtained without a name, so it is named after this class.
     */
    Logger LOGGER = LogManager.getLogger();

    /**
     * @see DAOBase#DAOBase()
     */
    public DAOGPRSAutenticationFailure() {
        super();
    }

    /**
     * @see IDAOGPRSAutenticationFailure#getOldAutenticationFailures()
     */
    @Override
    public List<GPRSAutenticationFailure> getOldAutenticationFailures() throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<GPRSAutenticationFailure> list = null;
        try {
            // Selects failures whose last connection is more than two days before the database
            // clock; the two-day window in the recent-row queries uses the same cutoff but the
            // opposite comparison, so no row falls into both.
            pstmt = getConnection().prepareStatement("SELECT CD_FALHA_AUT_GPRS, " + "CD_CENTRAL, " + "IMEI, "
                    + "DT_ULTIMA_CONEXAO, " + "TP_FALHA, " + "NU_PORTA, " + "TP_RECEPTORA_GPRS,  " + "FG_CONECTADO, "
                    + "E.CD_EMPRESA, " + "E.NM_RAZAO_SOCIAL,  " + "RI.NM_HOSTNAME, " + "RI.NM_MAC, " +
                    "A.CD_RECEPTOR_GPRS_INSTANCE " + "FROM FALHA_AUTENTIC_GPRS  " + "A LEFT OUTER JOIN EMPRESA E "
                    + "WITH (NOLOCK) " + "ON A.CD_EMPRESA = E.CD_EMPRESA  "
                    + "LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI " +
                    "ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE) " +
                    "WHERE DT_ULTIMA_CONEXAO < DATEADD(DD,-2,GETDATE()) ");
            rs = pstmt.executeQuery();
            // The select list above includes the company columns because the shared mapper reads
            // CD_EMPRESA and NM_RAZAO_SOCIAL.
            list = populateGPRSAutenticationFailureList(rs);
            return list;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
        }
    }

    /**
     * @see IDAOGPRSAutenticationFailure#getAllGPRSAutenticationFailures(ConnectionListFilter)
     */
    @Override
    public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailures(ConnectionListFilter filter)
            throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        List<GPRSAutenticationFailure> list = null;
        try {
            stmt = getConnection().createStatement();
            // The whole SQL text, including any filter conditions, comes from the filter, so it
            // runs through a plain Statement with no bound parameters.
            rs = stmt.executeQuery(SQLGPRSAutenticationFailure.mountGetAllAuthenticationFailures(filter));
            list = populateGPRSAutenticationFailureList(rs);
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
        }
        return list;
    }

    @Override
    public List<GPRSAutenticationFailure> getAllGPRSAutenticationFailuresByPort(Integer port) throws SQLException {
        ResultSet rs = null;
        List<GPRSAutenticationFailure> list = null;
        PreparedStatement pstmt = null;
        try {
            // Only rows seen within the last two days on the given port are returned, newest
            // first, and the mapper keeps that order.
            pstmt = getConnection().prepareStatement(
                    "SELECT  CD_FALHA_AUT_GPRS, CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO, TP_FALHA, NU_PORTA,  "
                            + "TP_RECEPTORA_GPRS, FG_CONECTADO, A.CD_EMPRESA, E.NM_RAZAO_SOCIAL, "
                            + "RI.NM_HOSTNAME, RI.NM_MAC, A.CD_RECEPTOR_GPRS_INSTANCE "
                            + "FROM FALHA_AUTENTIC_GPRS  A " + "LEFT OUTER JOIN EMPRESA E WITH (NOLOCK) "
                            + "ON A.CD_EMPRESA = E.CD_EMPRESA  "
                            + "LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI "
                            + "ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE) "
                            + "WHERE DT_ULTIMA_CONEXAO >= DATEADD(DD,-2,GETDATE()) AND NU_PORTA = ? "
                            + " ORDER BY DT_ULTIMA_CONEXAO DESC");
            // The Integer port is unboxed here, then widened and bound as a long.
            pstmt.setLong(1, port);
            rs = pstmt.executeQuery();
            list = populateGPRSAutenticationFailureList(rs);
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
        }
        return list;
    }

    @Override
    public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception {
        List<ConnectionStatusReport> list = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getConnection().createStatement();
            // Groups recent rows by receptor type and connection flag, so each type can appear on
            // at most two rows: one counting connected modules and one counting the rest.
            rs = stmt.executeQuery(
                    "SELECT TP_RECEPTORA_GPRS, FG_CONECTADO, count(1) NUMBER "
                            + "FROM FALHA_AUTENTIC_GPRS where DT_ULTIMA_CONEXAO >= DATEADD(DD,-2,GETDATE()) "
                            + "GROUP BY TP_RECEPTORA_GPRS, FG_CONECTADO");
            ConnectionStatusReport report = null;
            // Keyed by receptor type so both rows of the same type merge into one report; the
            // LinkedHashMap keeps types in the order the database returned them.
            Map<Integer, ConnectionStatusReport> reportMap = new LinkedHashMap<>();
            while (rs.next()) {
                int type = rs.getInt("TP_RECEPTORA_GPRS");
                report = reportMap.get(type);
                if (report == null) {
                    report = new ConnectionStatusReport();
                }
                report.setModuleType(type);
                int number = rs.getInt("NUMBER");
                // Flag 1 fills the connected count and any other value fills the disconnected
                // count. For example, rows (type 2, flag 1, 5) and (type 2, flag 0, 3) produce one
                // report for type 2 with 5 connected and 3 disconnected.
                if (rs.getInt("FG_CONECTADO") == 1) {
                    report.setConnectedModules(number);
                } else {
                    report.setDisconnectedModules(number);
                }
                // Putting the report back is harmless for an existing type and required for a new
                // one.
                reportMap.put(report.getModuleType(), report);
            }
            if (reportMap.values() != null) {
                list.addAll(reportMap.values());
            }
            return list;
        } catch (Exception e) {
            logger.error("getConnectionStatusReport: " + LogUtils.getExceptionMessage(e));
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * @see IDAOGPRSAutenticationFailure#getGPRSAutenticationFailuresById(Long)
     */
    @Override
    public GPRSAutenticationFailure getGPRSAutenticationFailuresById(Long idFailure) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        GPRSAutenticationFailure failure = null;
        try {
            // This lookup selects no company columns, so the row is mapped inline here rather than
            // through the shared mapper, and company id and name stay unset.
            pstmt = getConnection().prepareStatement("SELECT CD_FALHA_AUT_GPRS, " + "CD_CENTRAL, " + "IMEI, "
                    + "DT_ULTIMA_CONEXAO, " + "TP_FALHA, " + "NU_PORTA, " + "TP_RECEPTORA_GPRS, " + "FG_CONECTADO, " +
                    "RI.NM_HOSTNAME, " + "RI.NM_MAC, " + "A.CD_RECEPTOR_GPRS_INSTANCE " + " FROM FALHA_AUTENTIC_GPRS A "
                    + "LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI " +
                    "ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE) " + " WHERE CD_FALHA_AUT_GPRS = ?");
            pstmt.setLong(1, idFailure);
            rs = pstmt.executeQuery();
            // The id is the key, so at most one row is read; when none matches, the method returns
            // null.
            if (rs.next()) {
                failure = new GPRSAutenticationFailure();
                ReceptorGPRSInstance gprsInstance = new ReceptorGPRSInstance();
                failure.setId(rs.getLong("CD_FALHA_AUT_GPRS"));
                failure.setIdCentral(rs.getString("CD_CENTRAL"));
                failure.setImei(rs.getString("IMEI"));
                failure.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
                failure.setPort(rs.getInt("NU_PORTA"));
                failure.setLastConectionTime(new Date(rs.getTimestamp("DT_ULTIMA_CONEXAO").getTime()));
                failure.setType(rs.getInt("TP_FALHA"));
                // The receptor name is derived from the enum resolved on the line before, not read
                // from a column.
                failure.setReceptorName(failure.getReceptorType().toString());
                failure.setConnectionStatus(rs.getInt("FG_CONECTADO"));
                gprsInstance.setHashId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
                gprsInstance.setHostname(rs.getString("NM_HOSTNAME"));
                gprsInstance.setMac(rs.getString("NM_MAC"));
                failure.setReceptorGRPSInstance(gprsInstance);
            }
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
        }
        return failure;
    }

    /**
     * Populate GPRSAutenticationFailure List at the same order of the result set.
     * 
     * @param rs
     *            ResultSet
     * @return List of AutenticationFailure
     * @throws SQLException
     */
    private List<GPRSAutenticationFailure> populateGPRSAutenticationFailureList(ResultSet rs) throws SQLException {
        // Builds one failure and one receptor-instance object per row, in result-set order; an
        // empty result gives an empty list, never null.
        ArrayList<GPRSAutenticationFailure> list = new ArrayList<>();
        GPRSAutenticationFailure failure = null;
        while (rs.next()) {
            failure = new GPRSAutenticationFailure();
            ReceptorGPRSInstance gprsInstance = new ReceptorGPRSInstance();
            failure.setId(rs.getLong("CD_FALHA_AUT_GPRS"));
            failure.setIdCentral(rs.getString("CD_CENTRAL"));
            failure.setImei(rs.getString("IMEI"));
            failure.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
            failure.setPort(rs.getInt("NU_PORTA"));
            failure.setLastConectionTime(new Date(rs.getTimestamp("DT_ULTIMA_CONEXAO").getTime()));
            failure.setType(rs.getInt("TP_FALHA"));
            failure.setReceptorName(failure.getReceptorType().toString());
            failure.setConnectionStatus(rs.getInt("FG_CONECTADO"));
            // getLong returns 0 when CD_EMPRESA is SQL NULL.
            failure.setIdCompany(rs.getLong("CD_EMPRESA"));
            failure.setCompanyName(rs.getString("NM_RAZAO_SOCIAL"));
            gprsInstance.setHashId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
            gprsInstance.setHostname(rs.getString("NM_HOSTNAME"));
            gprsInstance.setMac(rs.getString("NM_MAC"));
            failure.setReceptorGRPSInstance(gprsInstance);
            // The left join leaves the company name null when a failure has no matching company,
            // and such rows show the localized "all" label instead.
            if (failure.getCompanyName() == null)
                failure.setCompanyName(I18NUtils.getString(I18N_A_M.ALL_FEMALE));
            list.add(failure);
        }
        return list;
    }

    /**
     * @see IDAOGPRSAutenticationFailure#insertGPRSAutenticationFailure(GPRSAutenticationFailure)
     */
    @Override
    public Long insertGPRSAutenticationFailure(GPRSAutenticationFailure failure) throws SQLException {
        CallableStatement cstmt = null;
        ResultSet rs = null;
        Long id = null;
        try {
            // Sends an insert and a SCOPE_IDENTITY select as one batch, so the new key is read in
            // the same scope as the insert. The last connection time comes from the database
            // clock, and every new row starts flagged as connected.
            cstmt = getConnection()
                    .prepareCall("INSERT INTO FALHA_AUTENTIC_GPRS " + "(CD_CENTRAL, "
                            + "IMEI, " + "DT_ULTIMA_CONEXAO, " + "TP_FALHA, " + "NU_PORTA, "
                            + "TP_RECEPTORA_GPRS, " + "CD_EMPRESA, " + "FG_CONECTADO, "
                            + "CD_RECEPTOR_GPRS_INSTANCE) "
                            + "VALUES (?," + "?," + "getDate()," + "?," + "?," + "?," + "?," + "1," + "?); "
                            + "SELECT SCOPE_IDENTITY();");
            cstmt.setString(1, failure.getIdCentral());
            cstmt.setString(2, failure.getImei());
            cstmt.setInt(3, failure.getType());
            cstmt.setInt(4, failure.getPort());
            cstmt.setInt(5, failure.getReceptorType().getValue());
            // A company is optional; a null id is bound as SQL NULL because setLong cannot take
            // null.
            if (failure.getIdCompany() != null)
                cstmt.setLong(6, failure.getIdCompany());
            else
                cstmt.setNull(6, java.sql.Types.INTEGER);
            // The failure must carry a receptor instance, or reading its hash id fails before
            // anything runs.
            cstmt.setString(7, failure.getReceptorGRPSInstance().getHashId());
            cstmt.executeUpdate();
            int iUpdCount = cstmt.getUpdateCount();
            boolean moreResults = true;

            // Walk every result of the batch to read the generated identity
            while (moreResults || iUpdCount != -1) {
                rs = cstmt.getResultSet();
                if (rs != null) {
                    if (rs.next()) {
                        // The identity arrives as a numeric value, and getLong converts it to the
                        // long returned as the new id.
                        id = rs.getLong(1);
                    }
                }
                moreResults = cstmt.getMoreResults();
                iUpdCount = cstmt.getUpdateCount();
            }
            return id;
        } catch (SQLException e) {
            try {
                // Tries to roll back the connection before rethrowing; a failure of the rollback
                // itself is only logged, so the caller still receives the original exception.
                getConnection().rollback();
            } catch (SQLException se) {
                logger.error("GADAO03: " + LogUtils.getExceptionMessage(e));
            }
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (cstmt != null)
                cstmt.close();
        }
    }

    /**
     * @see IDAOGPRSAutenticationFailure#updateGPRSAutenticationFailure(GPRSAutenticationFailure)
     */
    @Override
    public Long updateGPRSAutenticationFailure(GPRSAutenticationFailure failure) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        Long id = null;
        try {
            // With no id on the failure, the key is looked up by a query built from the failure's
            // other fields, and the first matching row is used.
            if (failure.getId() == null) {
                pstmt = getConnection().prepareStatement(SQLGPRSAutenticationFailure.mountGetIdFailure(failure));
                rs = pstmt.executeQuery();
                if (rs.next()) {
                    id = rs.getLong("CD_FALHA_AUT_GPRS");
                }
                // The lookup's result set and statement are closed and nulled here so the variable
                // can hold the update statement and finally does not close them twice.
                rs.close();
                rs = null;
                pstmt.close();
                pstmt = null;
            } else {
                id = failure.getId();
            }
            // When no key was found, nothing is updated and null is returned, which tells the
            // caller no row matched.
            if (id != null) {
                pstmt = getConnection().prepareStatement(SQLGPRSAutenticationFailure.mountUpdateFailure(failure));
                // The four parameters must follow the order of placeholders in the built update:
                // failure type, port, receptor type value, then the key.
                pstmt.setInt(1, failure.getType());
                pstmt.setInt(2, failure.getPort());
                pstmt.setInt(3, failure.getReceptorType().getValue());
                pstmt.setLong(4, id);
                pstmt.executeUpdate();
            }
            return id;
        } catch (SQLException e) {
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (pstmt != null)
                pstmt.close();
        }
    }

    /**
     * @see IDAOGPRSAutenticationFailure#updateConnectionStatus(GPRSAutenticationFailure)
     */
    @Override
    public int updateConnectionStatus(GPRSAutenticationFailure failure) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            // The row selection comes from SQL built from the failure; only the new status is
            // bound, and the returned count tells the caller how many rows changed, which may be
            // zero.
            pstmt = getConnection().prepareStatement(SQLGPRSAutenticationFailure.mountUpdateConnectionStatus(failure));
            pstmt.setInt(1, failure.getConnectionStatus());
            return pstmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (pstmt != null)
                pstmt.close();
        }
    }

    @Override
    public void initializeConnectionStatus() throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = getConnection().prepareStatement(
                    "UPDATE FALHA_AUTENTIC_GPRS SET FG_CONECTADO = 0 WHERE CD_RECEPTOR_GPRS_INSTANCE = ?");
            // Marks as disconnected every row owned by the receptor instance currently held by
            // ReceptorsUI, leaving other instances' rows untouched.
            pstmt.setString(1, ReceptorsUI.getReceptorGPRSInstance().getHashId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (pstmt != null)
                pstmt.close();
        }
    }

    /**
     * @see IDAOGPRSAutenticationFailure#deleteFailures(List)
     */
    @Override
    public void deleteFailures(List<GPRSAutenticationFailure> failures) throws SQLException {
        Statement stmt = null;
        try {
            stmt = getConnection().createStatement();
            // The ids are sent as one comma-separated string built by the helper below.
            stmt.executeUpdate(SQLGPRSAutenticationFailure.mountDeleteFailures(getIdsFromFailures(failures)));
        } catch (SQLException e) {
            throw e;
        } finally {
            if (stmt != null)
                stmt.close();
        }
    }

    /**
     * Joins the failure ids after a leading 0, so the string is never empty even for a null or
     * empty list. For example, failures with ids 7 and 9 give "0,7,9", and an empty list gives
     * "0".
     */
    private String getIdsFromFailures(List<GPRSAutenticationFailure> failures) {
        String ids = "0";
        if (failures != null) {
            for (GPRSAutenticationFailure d : failures) {
                ids += "," + d.getId();
            }
        }
        return ids;
    }
}
