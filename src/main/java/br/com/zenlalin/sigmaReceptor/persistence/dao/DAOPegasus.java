/*
 * Reads and writes the PEGASUS and PEGASUS_CENTRAL definitions and their per-client rows in
 * ASSOC_CENTRAL_PEGASUS, which hold the last generation time, using the connection supplied by
 * DAOBase. Each method prepares a statement, binds parameters and runs it. SQL errors are logged
 * with a PEGDAO code and rethrown. Result set and statement are closed in finally, where close
 * failures are logged rather than thrown. Every SELECT feeds getFromRS, so each must return its
 * seven columns. An object read by list or listPegasusCentral carries a null last-generation date
 * when its left join found no association row, and saveOrUpdateAssoc then inserts instead of
 * updating.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOPegasus;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLPegasus;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOPegasus extends DAOBase implements IDAOPegasus {

    static Logger LOGGER = LogManager.getLogger();

    @Override
    public Pegasus get(Integer id, Integer clientId) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Pegasus pegasus = null;
        try {
            stmt = getConnection().prepareStatement(SQLPegasus.GET_PEGASUS);
            // A null clientId is bound as 0. The id parameter must be non-null, because unboxing a
            // null Integer throws NullPointerException.
            stmt.setInt(1, clientId != null ? clientId : 0);
            stmt.setInt(2, id);
            rs = stmt.executeQuery();
            // Only the first matching row is mapped; with no match the method returns null.
            if (rs.next()) {
                pegasus = getFromRS(rs);
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO05: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO05: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return pegasus;
    }

    @Override
    public Pegasus getPegasusCentral(Integer idPegasus, Integer clientId) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Pegasus pegasus = null;
        try {
            stmt = getConnection().prepareStatement(SQLPegasus.GET_PEGASUS_CENTRAL);
            // Unlike get, a null clientId is not defaulted here, so unboxing throws
            // NullPointerException before the query runs.
            stmt.setInt(1, clientId);
            stmt.setInt(2, idPegasus);
            rs = stmt.executeQuery();
            if (rs.next()) {
                pegasus = getFromRS(rs);
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO08: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO08: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return pegasus;
    }

    @Override
    public List<Pegasus> list(Integer clientId) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Pegasus> list = new ArrayList<>();
        try {
            // The client filter sits in the ON clause, so every PEGASUS row is returned even
            // without an association. For those rows DT_ULTIMA_GERACAO is null, and getFromRS
            // reads the null CD_CLIENTE as 0.
            stmt = getConnection().prepareStatement("SELECT P.CD_PEGASUS, P.NM_DESCRICAO, P.NM_EVENTO, P.NU_FREQUENCIA, P.FG_ATIVO, A.DT_ULTIMA_GERACAO, A.CD_CLIENTE FROM PEGASUS P LEFT OUTER JOIN ASSOC_CENTRAL_PEGASUS A ON A.CD_PEGASUS = P.CD_PEGASUS AND A.CD_CLIENTE = ?");
            stmt.setInt(1, clientId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(getFromRS(rs));
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO01: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO01: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return list;
    }

    @Override
    public List<Pegasus> listPegasusCentral(Integer clientId) throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Pegasus> list = new ArrayList<>();
        try {
            // The same client id is bound twice: first to match association rows, then to keep
            // only the definitions owned by that central. CD_CLIENTE comes from P.CD_CENTRAL, so
            // it is set even when no association exists. The description is always an empty
            // string.
            stmt = getConnection().prepareStatement("SELECT P.CD_PEGASUS, '' as NM_DESCRICAO, P.NM_EVENTO, P.NU_FREQUENCIA, P.FG_ATIVO, A.DT_ULTIMA_GERACAO, P.CD_CENTRAL as CD_CLIENTE FROM PEGASUS_CENTRAL P LEFT OUTER JOIN ASSOC_CENTRAL_PEGASUS A ON A.CD_PEGASUS = P.CD_PEGASUS AND A.CD_CLIENTE = ? WHERE P.CD_CENTRAL = ?");
            stmt.setInt(1, clientId);
            stmt.setInt(2, clientId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(getFromRS(rs));
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO06: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO06: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return list;
    }

    @Override
    public List<Pegasus> listAssoc() throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Pegasus> list = new ArrayList<>();
        try {
            // Returns the associations that are due. The central must pass all four connection
            // flags, the definition must be active with a positive frequency, and the seconds
            // since the last generation must reach the frequency in minutes times 60. For example,
            // a frequency of 15 becomes due once 900 seconds have passed. A null DT_ULTIMA_GERACAO
            // makes DATEDIFF null, so such rows never qualify. The WHERE conditions on C and P
            // also drop associations with no matching central or definition.
            stmt = getConnection().prepareStatement("SELECT P.CD_PEGASUS, P.NM_DESCRICAO, P.NM_EVENTO, P.NU_FREQUENCIA, P.FG_ATIVO, A.DT_ULTIMA_GERACAO, A.CD_CLIENTE FROM ASSOC_CENTRAL_PEGASUS A LEFT OUTER JOIN PEGASUS P ON A.CD_PEGASUS = P.CD_PEGASUS LEFT OUTER JOIN dbCENTRAL C WITH(NOLOCK) ON A.CD_CLIENTE = C.CD_CLIENTE WHERE C.STCONEXAOGPRS = 1 AND C.TP_RECEPTORA_GPRS = 4 AND C.CTRL_CENTRAL = 1 AND C.STLIBERACAOIMEI = 1 AND P.FG_ATIVO = 1 AND P.NU_FREQUENCIA > 0 AND DATEDIFF(s, A.DT_ULTIMA_GERACAO, getdate()) >= P.NU_FREQUENCIA * 60");
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(getFromRS(rs));
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO04: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO04: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return list;
    }

    @Override
    public List<Pegasus> listAssocPegasusCentral() throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Pegasus> list = new ArrayList<>();
        try {
            // Unlike listAssoc, this query has no frequency or elapsed-time test. It instead
            // requires the central's FG_PEGASUS_ATIVO flag and a PEGASUS_CENTRAL row owned by the
            // same client, which the IS NOT NULL check enforces.
            stmt = getConnection().prepareStatement("SELECT P.CD_PEGASUS, '' as NM_DESCRICAO, P.NM_EVENTO, P.NU_FREQUENCIA, P.FG_ATIVO, A.DT_ULTIMA_GERACAO, A.CD_CLIENTE FROM ASSOC_CENTRAL_PEGASUS A LEFT OUTER JOIN PEGASUS_CENTRAL P ON A.CD_PEGASUS = P.CD_PEGASUS AND P.CD_CENTRAL = A.CD_CLIENTE LEFT OUTER JOIN dbCENTRAL C WITH(NOLOCK) ON A.CD_CLIENTE = C.CD_CLIENTE WHERE C.STCONEXAOGPRS = 1 AND C.TP_RECEPTORA_GPRS = 4 AND C.CTRL_CENTRAL = 1 AND C.STLIBERACAOIMEI = 1 AND C.FG_PEGASUS_ATIVO = 1 AND P.CD_PEGASUS_CENTRAL IS NOT NULL");
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(getFromRS(rs));
            }
        } catch (SQLException ex) {
            logger.error("PEGDAO07: " + TranslateError.translateError(ex.getMessage()));
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO07: " + LogUtils.getExceptionMessage(ex));
            }
        }
        return list;
    }

    @Override
    public void saveOrUpdateAssoc (Pegasus pegasus, Integer clientId, Date date) throws Exception {
        
        PreparedStatement pstmt = null;
        try {
            // Both statements bind in the same order: date, client, pegasus id. Only the SQL text
            // changes with the loaded date. If an UPDATE finds no row, it changes nothing and
            // raises no error.
            pstmt = getConnection().prepareStatement(
                    (pegasus.getDataUltimaGeracao() == null 
                    ? "INSERT INTO ASSOC_CENTRAL_PEGASUS (DT_ULTIMA_GERACAO, CD_CLIENTE, CD_PEGASUS) VALUES (?, ?, ?)" 
                    : "UPDATE ASSOC_CENTRAL_PEGASUS SET DT_ULTIMA_GERACAO = ? WHERE CD_CLIENTE = ? AND CD_PEGASUS = ?"));

            // The date argument must be non-null; getTime on null throws NullPointerException.
            pstmt.setTimestamp(1, new Timestamp(date.getTime()));
            pstmt.setInt(2, clientId);
            pstmt.setInt(3, pegasus.getId());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO02: " + LogUtils.getExceptionMessage(ex));
            }
        }
    }

    @Override
    public void deleteAssoc(Pegasus pegasus, Integer clientId) throws Exception {

        PreparedStatement pstmt = null;
        try {
            // Removes only the association row for this client and definition; the PEGASUS
            // definition itself stays.
            pstmt = getConnection().prepareStatement("DELETE FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = ? AND CD_PEGASUS = ?");
            pstmt.setInt(1, clientId);
            pstmt.setInt(2, pegasus.getId());
            pstmt.executeUpdate();
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                logger.error("PEGDAO03: " + LogUtils.getExceptionMessage(ex));
            }
        }
    }

    /**
     * Maps one row to a new Pegasus. getInt returns 0 for SQL NULL columns, so a missing client or
     * frequency reads as 0, while getTimestamp returns null for a missing date.
     */
    private Pegasus getFromRS(ResultSet rs) throws SQLException {

        Pegasus p = new Pegasus();
        p.setId(rs.getInt("CD_PEGASUS"));
        p.setDescricao(rs.getString("NM_DESCRICAO"));
        p.setEvento(rs.getString("NM_EVENTO"));
        p.setFrequencia(rs.getInt("NU_FREQUENCIA"));
        p.setAtivo(rs.getBoolean("FG_ATIVO"));
        p.setDataUltimaGeracao(rs.getTimestamp("DT_ULTIMA_GERACAO"));
        p.setCdCliente(rs.getInt("CD_CLIENTE"));
        return p;
    }
}
