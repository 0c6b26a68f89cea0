/*
 * Reads and writes the DBCENTRAL table and its joins (EMPRESA, the Pegasus tables,
 * VIEW_CTRL_HORARIO_CENTRAL). It turns rows into Central and related objects and applies status,
 * IMEI, password, signal, ICCID and receiver-instance updates. Most methods share one shape:
 * prepare SQL on getConnection(), either fixed text here or text built by SQLCentral that can vary
 * with idCompany or an encoded id list; bind parameters by position; map each row, often through
 * populateCentralFromRS or populateCentralFromRSBasicFields; then close the result set and
 * statement in finally or try-with-resources. Keep-alive scans and the startup status reset are
 * scoped to the running receiver instance through
 * ReceptorsUI.getReceptorGPRSInstance().getHashId(), so they only touch centrals assigned to that
 * instance. Database errors reach the caller, except in updateConnectionStatusWithoutValidation
 * and updateICCID, which log them instead.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionStatusReport;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccount;
import br.com.zenlalin.sigmaReceptor.business.thread.UpdateStatusThread;
import br.com.zenlalin.sigmaReceptor.enumeration.PPAModel;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLCentral;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.DuplicatedCentralException;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every method that prepares a statement closes it before returning, but none closes the
 * connection from getConnection(), so the connection's lifetime belongs to DAOBase or to whoever
 * supplied it. Failures while closing are mostly logged under a short code (CEDAOnn or the method
 * name) so that a close error does not replace the result or the original exception.
 */
public class DAOCentral extends DAOBase implements IDAOCentral {

	/**
	 * log4j logger obtained with the no-argument LogManager.getLogger(), which names it after the
	 * calling class.
	 */
	static Logger LOGGER = LogManager.getLogger();

    public DAOCentral() {
        super();
    }

    public DAOCentral(Connection con) {
        super(con);
    }

    /**
     * Retorna dados da central buscando pelo id da central.
     * @param idCentral id da central a ser buscada.
     * @return Objeto retornado com os dados do banco.
     * @throws Exception 
     */
    @Override
    public Central getCentralById(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;

        try {
            // SQLCentral.mountGetCentralById builds SQL that depends on idCompany, with the
            // central id as its only placeholder. Only the first row is mapped, so if several
            // partitions share the id the caller gets whichever row the database returns first.
            // The method returns null when nothing matches. getCentralsById and
            // getPartitionedCentrals run the same SQL but keep every row.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralById(idCompany));

            pstmt.setString(1, idCentral);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                central = populateCentralFromRS(rs);
                // The receiver instance id is not part of populateCentralFromRS, so it is read
                // here. The SQL built for this lookup must therefore select
                // CD_RECEPTOR_GPRS_INSTANCE, or getString throws SQLException.
                central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                // Close errors are logged and swallowed, so a central that was already read is
                // still returned even if releasing the statement fails.
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO01: " + LogUtils.getExceptionMessage(e));
            }
        }
        return central;
    }
    
    /**
     * Retorna dados da central buscando pelo id da central, sem verificar se
     * o GPRS está ativo.
     * @param idCentral id da central a ser buscada.
     * @return Objeto retornado com os dados do banco.
     * @throws Exception 
     */
    @Override
    public Central getCentralSemVerificarGPRSAtivo(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;

        try {
            // The SQL comes from a different SQLCentral builder than getCentralById. Its result is
            // mapped the same way, without the receiver instance id, and null is returned when no
            // row matches.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralSemVerificarGPRSAtivo(idCompany));

            pstmt.setString(1, idCentral);

            rs = pstmt.executeQuery();

            if (rs.next()) {
                central = populateCentralFromRS(rs);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO00: " + LogUtils.getExceptionMessage(e));
            }
        }
        return central;
    }

    /**
     * Retorna uma lista de dados de todas centrais buscando por nome .
     * @param idCentral id da central a ser buscada.
     * @param idCompany empresa que tem acesso para ver essa central
     * @return Objeto retornado com os dados do banco.
     * @throws Exception 
     */
    @Override
    public List<Central> listCentrais(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;
        List<Central> lista = new ArrayList<>();
        try {
            // LIST_CENTRAIS is fixed SQL with the central id at position 1 and the company at
            // position 2. setLong unboxes idCompany, so a null company throws NullPointerException
            // before the query runs.
            pstmt = getConnection().prepareStatement(SQLCentral.LIST_CENTRAIS);
            pstmt.setString(1, idCentral);
            pstmt.setLong(2, idCompany);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                central = populateCentralFromRS(rs);
                // The GPRS port is read only in this list and in getConnections; other lookups
                // leave it unset on the Central.
                central.setPort(rs.getInt("NU_PORTA_GPRS"));
                lista.add(central);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("listCentraisComEmpresaConsideradaNaReceptoraTodas: " + LogUtils.getExceptionMessage(e));
            }
        }
        return lista;
    }
    
    @Override
    public List<Central> listCentraisComEmpresaConsideradaNaReceptoraTodas(String idCentral) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;
        List<Central> lista = new ArrayList<Central>();
        try {
            // Only the central id is bound here; the company condition, if any, is part of the
            // fixed SQL text itself.
            pstmt = getConnection().prepareStatement(SQLCentral.CENTRAIS_COM_EMPRESA_CONSIDERADA_NA_RECEPTORA_TODAS);
            pstmt.setString(1, idCentral);

            rs = pstmt.executeQuery();
            while (rs.next()) {
                central = populateCentralFromRS(rs);
                lista.add(central);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("listCentraisComEmpresaConsideradaNaReceptoraTodas: " + LogUtils.getExceptionMessage(e));
            }
        }
        return lista;
    }

    /**
     * Retorna a quantidade de linhas de todas centrais buscando por nome .
     * @param idCentral id da central a ser buscada.
     * @param idCompany empresa que tem acesso para ver essa central
     * @return Objeto retornado com os dados do banco.
     * @throws Exception 
     */
    @Override
    public int countCentraisComEmpresa(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            // Binds the same two parameters as listCentrais, so this count is meant to size that
            // list. The result stays 0 when the query returns no row.
            pstmt = getConnection().prepareStatement(SQLCentral.COUNT_CENTRAIS_COM_EMPRESA);
            pstmt.setString(1, idCentral);
            pstmt.setLong(2, idCompany);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("listCentraisComEmpresaConsideradaNaReceptoraTodas: " + LogUtils.getExceptionMessage(e));
            }
        }
        return result;
    }

    @Override
    public int countCentraisComEmpresaConsideradaNaReceptoraTodas(String idCentral) throws Exception  {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int result = 0;

        try {
            // Counting counterpart of listCentraisComEmpresaConsideradaNaReceptoraTodas, again
            // with only the central id bound. The result is 0 when no row is returned.
            pstmt = getConnection().prepareStatement(SQLCentral.COUNT_CENTRAIS_COM_EMPRESA_CONSIDERADA_NA_RECEPTORA_TODAS);
            pstmt.setString(1, idCentral);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("listCentraisComEmpresaConsideradaNaReceptoraTodas: " + LogUtils.getExceptionMessage(e));
            }
        }
        return result;
    }

    @Override
    public List<Central> getKeepAliveFailuresViaWeb(Date dataInicializacao) throws Exception {
        ArrayList<Central> failures = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection con = getConnection();
            // Selects centrals with receiver type 20 that are disconnected (STCONEXAOGPRS = 0),
            // monitored, IMEI-released, have keep-alive enabled and belong to this instance, and
            // that are overdue. Without a failure mark, the last GPRS reception is missing or
            // older than NU_TEMPO_CHECK_KEEPALIVE minutes. With a mark,
            // NU_INTERVALO_FALHA_KEEP_ALIVE must be positive and the mark older than that many
            // minutes. Example: interval 5 and last reception 400 s ago gives 400 > 300, so the
            // row qualifies.
            pstmt = con.prepareStatement("SELECT CD_CLIENTE, ID_CENTRAL, FALHAKEEPALIVE, ULTIMARECEPCAOGPRS, STCONEXAOGPRS, STPGMGPRS, IMEI,"
                    + " TP_RECEPTORA_GPRS, E.CD_EMPRESA, E.NM_RAZAO_SOCIAL, C.PARTICAO, C.NM_RESPOSTA_CALLBACK_PROGRAMADOR,"
                    + " C.TP_GPRS_PPA, C.NU_NIVEL_SINAL_GPRS, C.NM_MEIO_GPRS, C.NM_SENHA_COMANDO_INTELBRAS, C.CD_CLIENTE_PAINEL_ASSOCIADO, CTRL_CENTRAL,"
                    + " C.NM_MODELO_PAINEL, C.NM_VERSAO_PAINEL, C.RAZAO, C.FANTASIA"
                    + " FROM DBCENTRAL C INNER JOIN EMPRESA E ON C.ID_EMPRESA = E.CD_EMPRESA"
                    + " WHERE (((FALHAKEEPALIVE IS NULL AND (DATEDIFF(ss,ULTIMARECEPCAOGPRS, getdate()) > NU_TEMPO_CHECK_KEEPALIVE*60"
                    + " OR ULTIMARECEPCAOGPRS IS NULL) AND (DATEDIFF(ss,?, getdate()) > NU_TEMPO_CHECK_KEEPALIVE*60)) OR"
                    + " (FALHAKEEPALIVE IS NOT NULL AND NU_INTERVALO_FALHA_KEEP_ALIVE>0"
                    + " AND DATEDIFF(ss,FALHAKEEPALIVE,getDate())>NU_INTERVALO_FALHA_KEEP_ALIVE*60))"
                    + "AND (FG_KEEPALIVE_ATIVA=1) AND C.CTRL_CENTRAL = 1 AND STLIBERACAOIMEI=1)"
                    + " AND TP_RECEPTORA_GPRS = 20 AND C.STCONEXAOGPRS = 0 AND CD_RECEPTOR_GPRS_INSTANCE = ?");

            // Startup time fills the first placeholder, which goes through the same
            // seconds-versus-minutes test as the last reception. A central with no failure mark
            // therefore cannot be reported until the check interval has also passed since startup:
            // with interval 5, startup must be more than 300 s ago.
            pstmt.setTimestamp(1, new Timestamp(dataInicializacao.getTime()));
            // The instance hash id restricts the scan to centrals assigned to this receiver, so
            // several running instances do not report each other's centrals.
            pstmt.setString(2, ReceptorsUI.getReceptorGPRSInstance().getHashId());

            rs = pstmt.executeQuery();

            Central central = null;
            while (rs.next()) {
                // Only the basic mapper is used because this SELECT lists exactly those columns.
                // It has no SIM card or Pegasus columns, which populateCentralFromRS would
                // require.
                central = populateCentralFromRSBasicFields(rs);
                failures.add(central);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO07: " + LogUtils.getExceptionMessage(e));
            }
        }
        return failures;
    }

    /**
     * Retorna uma lista com todas as centrais que possuem mesmo id.
     * @param idCentral id da central a ser buscada.
     * @return Lista com todas as centrais que possuem mesmo id.
     * @throws Exception 
     */
    @Override
    public List<Central> getCentralsById(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;
        List<Central> lista = null;
        try {
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralById(idCompany));

            pstmt.setString(1, idCentral);

            // The list is created only after the statement is prepared. If preparation fails, the
            // exception is rethrown, so callers never get a null list back.
            lista = new ArrayList<>();
            rs = pstmt.executeQuery();
            while (rs.next()) {
                central = populateCentralFromRS(rs);
                lista.add(central);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO01: " + LogUtils.getExceptionMessage(e));
            }
        }
        return lista;
    }
    
    /**
     * Retorna uma lista com todas as centrais que possuem mesmo id,
     * empresa e tipo de receptora GPRS.
     * @param idCentral id da central a ser buscada.
     * @return Lista com todas as centrais que possuem mesmo id,
     * empresa e tipo de receptora GPRS.
     * @throws Exception 
     */
    @Override
    public List<Central> getByCompanyIdAndReceptorType(String idCentral, Long companyId, ReceptorType receptorType) throws Exception {
        // try-with-resources closes the statement, and JDBC closes its current result set along
        // with it. This is why rs is not released separately here.
        try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCentral.getByCompanyIdAndReceptorType(companyId, receptorType))) {
            pstmt.setString(1, idCentral);
            // The receptor type is used twice: SQLCentral receives it to shape the SQL, and its
            // numeric value is bound at position 2. The builder must therefore emit that second
            // placeholder. A null receptorType throws NullPointerException.
            pstmt.setInt(2, receptorType.getValue());

            List<Central> lista = new ArrayList<>();
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                lista.add(populateCentralFromRS(rs));
            }
            return lista;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Retorna a(s) central(ais) com a informação de particionamento.
     *
     * @param idCentral id da central a ser buscada
     * @return Central com informação sobre particionamento e se o KeepAlive está
     * ativo
     * @throws Exception
     */
    @Override
    public List<Central> getPartitionedCentrals(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralById(idCompany));

            pstmt.setString(1, idCentral);

            rs = pstmt.executeQuery();

            while (rs.next()) {
                central = populateCentralFromRS(rs);
                // The keep-alive flag is set only by this method, so the row must carry
                // FG_KEEPALIVE_ATIVA in the SQL shared with getCentralById. getBoolean reads SQL
                // NULL as false.
                central.setKeepAliveEnabled(rs.getBoolean("FG_KEEPALIVE_ATIVA"));
                list.add(central);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO01: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }

    /**
     * Retorna a lista de conexoes atuais com dados necessarios para disconnect control.
     * @param filter filtro das conexoes
     * @return lista de conexoes atuais
     * @throws Exception 
     */
    @Override
    public List<Central> getConnections(ConnectionListFilter filter) throws Exception {
        PreparedStatement pstmt = null;
        Central central = null;
        ResultSet rs = null;
        ArrayList<Central> connections = new ArrayList<>();

        try {
            // The SQL and all its conditions come from the filter through SQLCentral, and no
            // parameters are bound here.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetConnections(filter));

            rs = pstmt.executeQuery();
            // The fetch size is set on the result set after execution, as a hint for how many rows
            // each round trip to the driver brings back.
            rs.setFetchSize(1000);
            
            while (rs.next()) {
                central = populateCentralFromRS(rs);
                // Besides the shared mapping, this query supplies carrier, host, MAC, instance,
                // serial, port and GPRS password columns, and the mount method must select all of
                // them.
                central.setOperadoraCelular(rs.getString("OPERADORA"));
                central.setHostName(rs.getString("HOSTNAME"));
                central.setMac(rs.getString("MAC"));
                central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
                central.setNumeroSerialPainel(rs.getString("NM_SERIAL_PAINEL"));
                central.setPort(rs.getInt("NU_PORTA_GPRS"));
                central.setGprsPassword(rs.getString("NM_SENHA_GPRS"));
                
                connections.add(central);
            }
        } catch (Exception e) {
            // The failure is logged in translated form first and then rethrown, so the caller
            // still sees the original exception.
            logger.error("CEDAO02: " + TranslateError.translateError(e.getMessage()));
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO02: " + LogUtils.getExceptionMessage(e));
            }
        }

        return connections;
    }

    /**
     * Retorna uma lista de centrais com as informações CD_CLIENTE, ID_CENTRAL,
     * ID_EMPRESA, PARTICAO e TP_RECEPTORA_GPRS
     * @param ids Id de centrais codificadas
     * @return lista de centrais preenchida
     * @throws Exception 
     */
    @Override
    public List<Central> listByIds(String ids) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Central> list = new ArrayList<>();

        try {
            // The ids string is handed to SQLCentral, which places the encoded ids into the SQL
            // text; nothing is bound.
            pstmt = getConnection().prepareStatement(SQLCentral.mountListByIds(ids));
            rs = pstmt.executeQuery();

            while (rs.next()) {
				// Uses a minimal mapping with only five fields, so the other Central fields keep
				// their defaults.
				Central central = new Central();
				central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                central.setId(rs.getString("ID_CENTRAL"));
                central.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
                // Unlike the shared mappers, which read CD_EMPRESA from the EMPRESA join, this
                // reads the company straight from DBCENTRAL.ID_EMPRESA. getLong turns NULL into 0.
                central.setIdCompany(rs.getLong("ID_EMPRESA"));
                central.setPartition(rs.getString("PARTICAO"));
                list.add(central);
            }
        } catch (Exception e) {
            logger.error("CEDAO16: " + TranslateError.translateError(e.getMessage()));
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO16: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }
    
    /**
     * Retorna uma lista de centrais para timeout do Pegasus.
     * @return lista de centrais para timeout do Pegasus
     * @throws Exception 
     */
    @Override
    public List<CentralPegasusTimeout> listByGPRSTimeout() throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<CentralPegasusTimeout> list = new ArrayList<>();

        try {
            // Picks connected, monitored, IMEI-released centrals of receiver type 4 for which no
            // ASSOC_CENTRAL_PEGASUS row with Pegasus code 2 has a last-generation date. Because of
            // the LEFT JOIN, a missing association row also counts as null and the central is
            // included. The second LEFT JOIN adds every PEGASUS_CENTRAL column for the same code,
            // or nulls when there is no such row.
            pstmt = getConnection().prepareStatement("SELECT C.CD_CLIENTE, C.ID_CENTRAL, C.ID_EMPRESA, "
                    + "C.PARTICAO, C.TP_RECEPTORA_GPRS, C.FG_PEGASUS_ATIVO, C.NU_PEGASUS_SINAL_MINIMO, "
                    + "C.NU_PEGASUS_TIMEOUT_GPRS, C.NM_MODELO_PAINEL, C.NM_VERSAO_PAINEL, C.RAZAO, C.FANTASIA, "
                    + "C.DT_ULTIMA_COMUNICACAO_VIA_GPRS, "
                    + "P.* "
                    + "FROM DBCENTRAL C WITH (NOLOCK) "
                    + "LEFT JOIN ASSOC_CENTRAL_PEGASUS A ON A.CD_CLIENTE = C.CD_CLIENTE AND A.CD_PEGASUS = 2 "
                    + "LEFT JOIN PEGASUS_CENTRAL P ON P.CD_CENTRAL = C.CD_CLIENTE AND P.CD_PEGASUS = 2 "
                    + "WHERE A.DT_ULTIMA_GERACAO IS NULL "
                    + "AND C.TP_RECEPTORA_GPRS = 4 AND C.STCONEXAOGPRS = 1 AND C.CTRL_CENTRAL = 1 "
                    + "AND C.STLIBERACAOIMEI = 1 ");
            
            rs = pstmt.executeQuery();
            
            while (rs.next()) {
                CentralPegasusTimeout cpt = new CentralPegasusTimeout();
                Central c = new Central();
                c.setIdCustomer(rs.getLong("CD_CLIENTE"));
                c.setId(rs.getString("ID_CENTRAL"));
                c.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
                c.setIdCompany(rs.getLong("ID_EMPRESA"));
                c.setPartition(rs.getString("PARTICAO"));
                c.setPegasusAtivo(rs.getBoolean("FG_PEGASUS_ATIVO"));
                c.setPegasusSinalMinimo(rs.getInt("NU_PEGASUS_SINAL_MINIMO"));
                c.setPegasusTimeoutGprs(rs.getInt("NU_PEGASUS_TIMEOUT_GPRS"));
                // The last GPRS communication stays null when the column is NULL. The Pegasus
                // minimum signal and timeout are read through getInt, which turns NULL into 0.
                c.setLastCommunicationViaGPRS(rs.getTimestamp("DT_ULTIMA_COMUNICACAO_VIA_GPRS"));
                
                cpt.setCentral(c);
                
                /**
                 * O objeto de Pegasus só é preenchido quando existe registro
                 * em PEGASUS_CENTRAL para a central
                 */
                if (rs.getObject("CD_PEGASUS_CENTRAL") != null) {
                    Pegasus p = new Pegasus();
                    // These columns come from P.*, so renaming a PEGASUS_CENTRAL column breaks
                    // this mapping even though the SELECT list here does not change.
                    p.setId(rs.getInt("CD_PEGASUS"));
                    p.setCdCliente(rs.getInt("CD_CENTRAL"));
                    p.setEvento(rs.getString("NM_EVENTO"));
                    p.setFrequencia(rs.getInt("NU_FREQUENCIA"));
                    p.setAtivo(rs.getBoolean("FG_ATIVO"));

                    cpt.setPegasusTimeout(p);
                }
                
                // Every selected central is added, with or without a Pegasus object, so callers
                // must handle a null Pegasus timeout.
                list.add(cpt);
            }
        } catch (Exception e) {
            logger.error("CEDAO17: " + TranslateError.translateError(e.getMessage()));
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO17: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }

    /**
     * Realiza atualizacao da versão e modelo da central.
     *
     * @param version versão a ser atualizada.
     */
    @Override
    public void updatePanelVersionAndModel(String panelModel, String version, Long cdCentral) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Writes version and model together for a single customer code. Note the binding
            // order: version first, then model, although the method's parameters come in the
            // opposite order.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET NM_VERSAO_PAINEL = ?, "
                    + "NM_MODELO_PAINEL = ? WHERE CD_CLIENTE = ?");
            pstmt.setString(1, version);
            pstmt.setString(2, panelModel);
            pstmt.setLong(3, cdCentral);

            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO03: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Realiza atualização do numero serial do painel.
     *
     * @param numeroSerialPainel número serial do painel
     * @param cdCentral id da central selecionada.
     * @throws java.lang.Exception
     */
    @Override
    public void updatePanelSerialNumber(String numeroSerialPainel, Long cdCentral) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Overwrites the panel serial for a single customer code; a null serial is bound as a
            // string and stored as NULL.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET NM_SERIAL_PAINEL = ? WHERE CD_CLIENTE = ?");
            pstmt.setString(1, numeroSerialPainel);
            pstmt.setLong(2, cdCentral);

            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO08: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Realiza a atualização o status de conexao da central passada por
     * parametro.
     *
     * @param central
     * @param setKeepAliveFailure
     * @throws java.lang.Exception
     */
    @Override
    public void updateConnectionStatus(Central central, boolean setKeepAliveFailure) throws Exception {
        PreparedStatement pstmt = null;
        
        try {
            // POWER_SERIES centrals get their own SQL from SQLCentral. The two builders receive
            // the same central and flag, so both must lay out their placeholders in the order
            // bound below.
            if (central.getReceptorType() == ReceptorType.POWER_SERIES) {
                pstmt = getConnection().prepareStatement(SQLCentral.udpatePowerSeriesGPRSConnectionStatus(central, setKeepAliveFailure));
            } else {
                pstmt = getConnection().prepareStatement(SQLCentral.udpateGPRSConnectionStatus(central, setKeepAliveFailure));
            }
            
            // Placeholders are positional and some are optional, so each value's index moves with
            // what has already been bound. With reception bound and the flag set: reception at 1,
            // failure at 2, id at 3. Without reception, flag set: failure at 1, id at 2. Neither:
            // id at 1.
            int indexCentral = 1;
            int indexKeepAlive = 1;
            
            // The last-reception time is bound only when it is present and the status is unknown,
            // is 1, or the receptor is VIAWEB. For example, a POWER_SERIES central with status 0
            // skips it even when a timestamp exists, and the SQL builder must skip that
            // placeholder under the same test.
            if (central.getLastGPRSReception() != null && (central.getStatusConexaoGPRS() == null || 
            		central.getStatusConexaoGPRS() == 1 || central.getReceptorType() == ReceptorType.VIAWEB)) {
                pstmt.setTimestamp(1, new Timestamp((central.getLastGPRSReception()).getTime()));
                indexCentral++;
                indexKeepAlive++;
            }
            
            // When the flag is set, a slot is always used: it gets the failure time, or SQL NULL
            // typed as DATE, which writes NULL into the failure column.
            if (setKeepAliveFailure) {
                if (central.getKeepAliveFailure() != null) {
                    pstmt.setTimestamp(indexKeepAlive, new Timestamp((central.getKeepAliveFailure()).getTime()));
                } else {
                    pstmt.setNull(indexKeepAlive, Types.DATE);
                }
                indexCentral++;
            }
            
            // POWER_SERIES rows are matched by the customer code as text, other types by the
            // central id. For POWER_SERIES, getIdCustomer() must be non-null, or toString() throws
            // NullPointerException.
            if (central.getReceptorType() == ReceptorType.POWER_SERIES) {
                pstmt.setString(indexCentral, central.getIdCustomer().toString());
            } else {
                pstmt.setString(indexCentral, central.getId());
            }
            
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO03: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Realiza a atualização o status de conexao da central passada por
     * parametro, sem validação; erros são apenas registrados no log.
     *
     * @param central
     * @param status
     * @throws java.lang.Exception
     */
    @Override
    public void updateConnectionStatusWithoutValidation(Central central, boolean status) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // The status also selects which SQL SQLCentral builds, and the same value is bound as
            // 1 or 0 at position 1, with the customer code at position 2.
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateCentralStatus(status));
            pstmt.setInt(1, status ? 1 : 0);
            pstmt.setLong(2, central.getIdCustomer());
            pstmt.execute();
        } catch (Exception e) {
            // Failures are only logged and never reach the caller, who cannot tell whether the row
            // changed.
            logger.error("updateConnectionStatusWithoutValidation.catch: " + LogUtils.getExceptionMessage(e));
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException e) {
                logger.error("updateConnectionStatusWithoutValidation.finally: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Realiza a atualização o status de conexao da central passada por
     * parametro.
     *
     * @param central
     * @throws java.lang.Exception
     */
    @Override
    public void updateConnectionStatus(Central central) throws Exception {
        try {
            // No statement runs here; the central is handed to the shared UpdateStatusThread
            // instance through addBatch. Any exception from that call reaches the caller
            // unchanged.
            UpdateStatusThread.getInstance().addBatch(central);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Método que atualiza o modelo de monitoramento da central.
     *
     * @param ids Id de centrais codificadas
     * @param model modelo PPA desejado
     * @throws Exception
     */
    @Override
    public void updateModelPPA(String ids, PPAModel model) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // The encoded ids are placed into the SQL by SQLCentral, and only the model id is
            // bound. A null model throws NullPointerException at getId().
            pstmt = getConnection().prepareStatement(SQLCentral.updatePPAModel(ids));
            pstmt.setInt(1, model.getId());
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateModelPPA: " + LogUtils.getExceptionMessage(e));
            }
        }
    }
    
    /**
     * Método que atualiza o nível de sinal da central.
     *
     * @param ids id de centrais codificadas
     * @param level nível de sinal
     * @throws Exception
     */
    @Override
    public void updateSignLevel(String ids, Integer level) throws Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = getConnection().prepareStatement(SQLCentral.updateSignLevel(ids));
            // setInt unboxes level, so a null level throws NullPointerException and nothing is
            // written.
            pstmt.setInt(1, level);
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateSignLevel: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Método que atualiza o SimCard da central.
     *
     * @param centralsIds Id de centrais codificadas
     * @param simCard SimCard novo
     * @throws Exception
     */
    @Override
    public void updateSimCardIdentifier(String centralsIds, String simCard) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Same pattern as the other id-list updates: ids go into the SQL text and the new SIM
            // card value is the only bound parameter, stored as NULL when null.
            pstmt = getConnection().prepareStatement(SQLCentral.updateSimCardIdentifier(centralsIds));
            pstmt.setString(1, simCard);
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateSimCardIdentifier: " + LogUtils.getExceptionMessage(e));
            }
        }
    }
    
    /**
     * Método que atualiza o meio de comunicação da central.
     *
     * @param ids Id de centrais codificadas
     * @param mean Meio de comunicação do comando enviado
     * @throws Exception
     */
    @Override
    public void updateCommunicationMean(String ids, String mean) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Binds only the new communication mean; which centrals change is decided by the ids
            // embedded in the SQL.
            pstmt = getConnection().prepareStatement(SQLCentral.updateCommunicationMean(ids));
            pstmt.setString(1, mean);
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateCommunicationMean: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    @Override
    public void updateLastCommunicationViaGPRS(String ids) throws Exception {
        PreparedStatement pstmt = null;

        try {
            // Nothing is bound, so SQLCentral's statement must supply the new time itself, and the
            // ids string alone decides which rows change.
            pstmt = getConnection().prepareStatement(SQLCentral.updateLastCommunicationViaGPRS(ids));
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateLastCommunicationViaGPRS: " + LogUtils.getExceptionMessage(e));
            }
        }

    }

    @Override
    public void updateCarrierOperator(Long cdCentral, Long cellCarrierId) throws Exception {
        PreparedStatement pstmt = null;

        try {
            // Both Long arguments are unboxed by setLong, so a null carrier id or customer code
            // throws NullPointerException.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET CD_OPERADORA_CELULAR = ? WHERE CD_CLIENTE = ?");
            pstmt.setLong(1, cellCarrierId);
            pstmt.setLong(2, cdCentral);
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("updateCarrierOperator: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Realiza um populateobject a partir de um result set.
     *
     * @param rs result set com os dados da central.
     * @return Objeto central populado.
     * @throws SQLException.
     */
    private Central populateCentralFromRS(ResultSet rs) throws Exception {
        // Builds on the basic mapping and adds the SIM card and Pegasus columns. Any query passed
        // here must select all of them, or getString/getInt throws SQLException for the missing
        // column.
        Central central = populateCentralFromRSBasicFields(rs);

        central.setSimCard(rs.getString("NM_IDENTIFICADOR_SIMCARD"));

        // Pegasus
        central.setPegasusAtivo(rs.getBoolean("FG_PEGASUS_ATIVO"));
        central.setPegasusSinalMinimo(rs.getInt("NU_PEGASUS_SINAL_MINIMO"));
        central.setPegasusTimeoutGprs(rs.getInt("NU_PEGASUS_TIMEOUT_GPRS"));

        return central;
    }

    /**
     * Realiza um populateobject a partir de um result set.
     *
     * @param rs result set com os dados da central.
     * @return Objeto central populado.
     * @throws SQLException.
     */
    private Central populateCentralFromRSBasicFields(ResultSet rs) throws Exception {
        // Shared by the keep-alive scans and, through populateCentralFromRS, by most lookups.
        // Adding a read here means every one of those SELECTs must also supply the new column.
        Central central = new Central();
        central.setIdCustomer(rs.getLong("CD_CLIENTE"));
        central.setId(rs.getString("ID_CENTRAL"));
        // Timestamps stay null when the columns are NULL; callers such as updateConnectionStatus
        // test them for null.
        central.setKeepAliveFailure(rs.getTimestamp("FALHAKEEPALIVE"));
        central.setLastGPRSReception(rs.getTimestamp("ULTIMARECEPCAOGPRS"));
        central.setIMEI(rs.getString("IMEI"));
        // getInt returns 0 for NULL, so a NULL connection status is stored as 0, not null.
        central.setStatusConexaoGPRS(rs.getInt("STCONEXAOGPRS"));
        central.setStatusPGMGPRS(rs.getInt("STPGMGPRS"));
        // The receptor type is resolved from its stored number by ReceptorType.getReceptorType.
        central.setReceptorType(ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA_GPRS")));
        // The company comes from the EMPRESA join (E.CD_EMPRESA), which every SELECT fed to this
        // mapper includes through its INNER JOIN.
        central.setIdCompany(rs.getLong("CD_EMPRESA"));
        central.setCompanyName(rs.getString("NM_RAZAO_SOCIAL"));
        central.setPartition(rs.getString("PARTICAO"));
        central.setRespostaCallbackProgramador(rs.getString("NM_RESPOSTA_CALLBACK_PROGRAMADOR"));
        central.setPpaModelFromId(rs.getInt("TP_GPRS_PPA"));
        central.setSignLevel(rs.getInt("NU_NIVEL_SINAL_GPRS"));
        central.setCommunicationMean(rs.getString("NM_MEIO_GPRS"));
        central.setSenhaComandoIntelbras(rs.getString("NM_SENHA_COMANDO_INTELBRAS"));
        // rs.getLong yields 0 for SQL NULL, so after boxing painelAssociado is 0 rather than null
        // when no panel is associated.
        Long painelAssociado = rs.getLong("CD_CLIENTE_PAINEL_ASSOCIADO");
        if (painelAssociado != null || painelAssociado != 0) {
            central.setPainelAssociadoId(painelAssociado);
        }

        // The monitoring flag is read from CTRL_CENTRAL, which several of these queries also use
        // as a filter.
        central.setMonitoramentoHabilitado(rs.getBoolean("CTRL_CENTRAL"));
        central.setModeloPainel(rs.getString("NM_MODELO_PAINEL"));
        central.setVersaoPainel(rs.getString("NM_VERSAO_PAINEL"));
        central.setFantasia(rs.getString("FANTASIA"));
        central.setRazaoSocial(rs.getString("RAZAO"));
        return central;
    }

    /**
     * Retorna a(s) central(ais) com a informação do período do keepAlive.
     *
     * @param IMEI IMEI a ser buscado.
     * @return lista de centrais com determinado IMEI
     * @throws Exception
     */
    @Override
    public List<Central> getCentralsByImei(String IMEI, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            // SQLCentral builds the IMEI lookup for the given company, with the IMEI as the single
            // placeholder.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralByImei(idCompany));
            pstmt.setString(1, IMEI);
            rs = pstmt.executeQuery();
            Central central = null;

            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                central.setPartition(rs.getString("PARTICAO"));
                // Only keep-alive periods from 1 to 19 are kept; 0, negative values, NULL (read as
                // 0) and 20 or more all become 1. For example, 5 stays 5, while 30 and 0 both
                // become 1.
                int aux = rs.getInt("NU_TEMPO_CHECK_KEEPALIVE");
                if (aux > 0 && aux < 20) {
                    central.setKeepAliveFailurePeriod((short) aux);
                } else {
                    central.setKeepAliveFailurePeriod((short) 1);
                }
                // The GPRS password is carried on the result so that callers can check it without
                // a second query.
                central.setGprsPassword(rs.getString("NM_SENHA_GPRS"));
                // A NULL or non-positive company (getLong gives 0 for NULL) leaves the Central's
                // company unset instead of storing 0.
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                central.setControlarParticao(rs.getBoolean("FG_CONTROLAR_PARTICAO"));
                central.setAmtMobileEnabled(rs.getBoolean("FG_AMT_MOBILE"));
                central.setSimCard(rs.getString("NM_IDENTIFICADOR_SIMCARD"));
                central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
                // getDate keeps only the date part of the ICCID request time, unlike the
                // timestamps read elsewhere.
                central.setDtRequestICCID(rs.getDate("DT_REQUESTED_ICCID"));
                central.setPowerSeriesAccessCode(rs.getString("NM_POWER_SERIES_ACCESS_CODE"));
                central.setIMEI(rs.getString("IMEI"));

                list.add(central);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO04: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }

    /**
     * Retorna a(s) central(ais) com a informação do período do keepAlive.
     *
     * @param IMEI número serial do painel a ser buscado.
     * @return lista de centrais com determinado número serial
     * @throws Exception
     */
    @Override
    public List<Central> getCentralsBySerialNumber(String IMEI, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            // Despite the parameter name, the value bound is the panel serial number used by the
            // SQL from mountGetCentralBySerialNumber.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralBySerialNumber(idCompany));
            pstmt.setString(1, IMEI);
            rs = pstmt.executeQuery();
            Central central = null;

            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                central.setPartition(rs.getString("PARTICAO"));
                int aux = rs.getInt("NU_TEMPO_CHECK_KEEPALIVE");
                if (aux > 0 && aux < 20) {
                    central.setKeepAliveFailurePeriod((short) aux);
                } else {
                    central.setKeepAliveFailurePeriod((short) 1);
                }
                central.setGprsPassword(rs.getString("NM_SENHA_GPRS"));
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                central.setControlarParticao(rs.getBoolean("FG_CONTROLAR_PARTICAO"));
                central.setAmtMobileEnabled(rs.getBoolean("FG_AMT_MOBILE"));
                central.setSimCard(rs.getString("NM_IDENTIFICADOR_SIMCARD"));
                central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
                central.setDtRequestICCID(rs.getDate("DT_REQUESTED_ICCID"));
                central.setPowerSeriesAccessCode(rs.getString("NM_POWER_SERIES_ACCESS_CODE"));
                // The serial is read back instead of the IMEI, which is the one mapping difference
                // from getCentralsByImei.
                central.setNumeroSerialPainel(rs.getString("NM_SERIAL_PAINEL"));

                list.add(central);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO11: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }
    
     /**
     * Retorna a(s) central(ais) com o tipo de receptora igual a POWER_SERIES.
     *
     * @param IMEI IMEI a ser buscado.
     * @return lista de centrais com determinado IMEI
     * @throws Exception
     */
    @Override
    public List<Central> getPowerSeriesCentralsByImei(String IMEI, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            // Same row mapping as getCentralsByImei, but the SQLCentral builder limits the rows to
            // POWER_SERIES receivers.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetPowerSeriesCentralByImei(idCompany));
            pstmt.setString(1, IMEI);
            rs = pstmt.executeQuery();
            Central central = null;

            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                central.setPartition(rs.getString("PARTICAO"));
                int aux = rs.getInt("NU_TEMPO_CHECK_KEEPALIVE");
                if (aux > 0 && aux < 20) {
                    central.setKeepAliveFailurePeriod((short) aux);
                } else {
                    central.setKeepAliveFailurePeriod((short) 1);
                }
                central.setGprsPassword(rs.getString("NM_SENHA_GPRS"));
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                central.setControlarParticao(rs.getBoolean("FG_CONTROLAR_PARTICAO"));
                central.setAmtMobileEnabled(rs.getBoolean("FG_AMT_MOBILE"));
                central.setSimCard(rs.getString("NM_IDENTIFICADOR_SIMCARD"));
                central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
                central.setDtRequestICCID(rs.getDate("DT_REQUESTED_ICCID"));
                central.setPowerSeriesAccessCode(rs.getString("NM_POWER_SERIES_ACCESS_CODE"));
                central.setIMEI(rs.getString("IMEI"));

                list.add(central);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO04: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }

    @Override
    public List<Central> getCentralsComPainelAssociadoByIdCentral(Long idCentral) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            // Returns every central whose associated-panel column points to the given customer
            // code. They are included when monitored, or, for any of them, when the dbCONFIG flag
            // allows authentication with monitoring disabled; dbCONFIG is cross-joined so that
            // flag is available on each row.
            pstmt = getConnection().prepareStatement("SELECT CD_CLIENTE, ID_CENTRAL, FALHAKEEPALIVE, ULTIMARECEPCAOGPRS, STCONEXAOGPRS,"
                    + " STPGMGPRS, IMEI, TP_RECEPTORA_GPRS, E.CD_EMPRESA, E.NM_RAZAO_SOCIAL, C.PARTICAO, "
                    + "C.NM_RESPOSTA_CALLBACK_PROGRAMADOR, C.TP_GPRS_PPA,C.NU_NIVEL_SINAL_GPRS, "
                    + "C.NM_MEIO_GPRS, C.NM_SENHA_COMANDO_INTELBRAS, C.NM_IDENTIFICADOR_SIMCARD, "
                    + "C.FG_PEGASUS_ATIVO, C.NU_PEGASUS_SINAL_MINIMO, C.NU_PEGASUS_TIMEOUT_GPRS, C.FG_KEEPALIVE_ATIVA, "
                    + "C.CD_CLIENTE_PAINEL_ASSOCIADO, CTRL_CENTRAL, C.NM_MODELO_PAINEL, C.NM_VERSAO_PAINEL, C.RAZAO, C.FANTASIA FROM dbCONFIG CFG WITH (NOLOCK), "
                    + "dbCENTRAL C (NOLOCK) INNER JOIN EMPRESA E (NOLOCK) ON C.ID_EMPRESA = E.CD_EMPRESA "
                    + "WHERE CD_CLIENTE_PAINEL_ASSOCIADO = ? AND (CTRL_CENTRAL = 1 OR CFG.FG_PERMITIR_AUTENTICACAO_MONITORAMENTO_DESABILITADO = 1)");
            // The key is bound as a long because CD_CLIENTE_PAINEL_ASSOCIADO holds a customer
            // code, not a central id string.
            pstmt.setLong(1, idCentral);
            rs = pstmt.executeQuery();
            Central central = null;

            while (rs.next()) {
                central = populateCentralFromRS(rs);
                list.add(central);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO04: " + LogUtils.getExceptionMessage(e));
            }
        }

        return list;
    }

    /**
     * Ajusta os status de conexão e outros status para os valores iniciais.
     *
     * @throws Exception
     */
    @Override
    public void initializeConnectionStatus() throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Only rows of this instance that are IMEI-released and currently marked connected are
            // reset: status and PGM status go to 0, and port and keep-alive failure are cleared.
            // Rows of other instances keep their state.
            pstmt = this.getConnection().prepareStatement("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, NU_PORTA_GPRS = NULL,"
                    + " FALHAKEEPALIVE = NULL, STPGMGPRS = 0  WHERE STLIBERACAOIMEI = 1 AND CD_RECEPTOR_GPRS_INSTANCE = ? AND STCONEXAOGPRS = 1 ");
            pstmt.setString(1, ReceptorsUI.getReceptorGPRSInstance().getHashId());
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO05: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Atualiza o tempo de falha de keep alive na central.
     *
     * @param idCentral
     * @throws Exception
     */
    @Override
    public void updateKeepAliveFailure(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Marks a keep-alive failure for one central id. The SQLCentral builder decides from
            // idCompany how the company is matched, so only the central id is bound.
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateKeepAliveFailure(idCompany));
            pstmt.setString(1, idCentral);
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO06: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Atualiza o tempo de falha de keep alive nas centrais.
     *
     * @param list lista de centrais a ser atualizadas com keepalive.
     * @throws Exception
     */
    @Override
    public void updateKeepAliveFailure(List<Central> list) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // All centrals go through one prepared statement as a JDBC batch, so the whole list
            // costs one execution. An empty list adds nothing and executes an empty batch.
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateKeepAliveFailureBatch());

            for (Central c : list) {
                pstmt.setString(1, c.getId());
                // A null or non-positive company is bound as NULL typed BIGINT instead of 0, and
                // the batch SQL decides what a NULL company matches.
                if (c.getIdCompany() != null && c.getIdCompany() > 0) {
                    pstmt.setLong(2, c.getIdCompany());
                } else {
                    pstmt.setNull(2, Types.BIGINT);
                }
                pstmt.addBatch();
            }

            pstmt.executeBatch();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO06: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Retorna todas as centrais que falharam o keepalive.
     *
     * @param dataInicializacao data do inicio da aplicacao, para ser utilizado
     * na clausula where da query de busca.
     * @return lista com todas as centrais que falharam o keepalive.
     * @throws Exception
     */
    @Override
    public List<Central> getKeepAliveFailures(Date dataInicializacao) throws Exception {
        ArrayList<Central> failures = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            Connection con = getConnection();
            // Same overdue test as getKeepAliveFailuresViaWeb, except that this one covers every
            // receiver type other than 20 and does not require STCONEXAOGPRS = 0. The two scans
            // therefore split the centrals between them.
            pstmt = con.prepareStatement("SELECT CD_CLIENTE, ID_CENTRAL, FALHAKEEPALIVE, ULTIMARECEPCAOGPRS, STCONEXAOGPRS, "
                    + "STPGMGPRS, IMEI, TP_RECEPTORA_GPRS, E.CD_EMPRESA, E.NM_RAZAO_SOCIAL, C.PARTICAO, C.NM_RESPOSTA_CALLBACK_PROGRAMADOR, C.TP_GPRS_PPA,"
                    + " C.NU_NIVEL_SINAL_GPRS, C.NM_MEIO_GPRS, C.NM_SENHA_COMANDO_INTELBRAS, C.CD_CLIENTE_PAINEL_ASSOCIADO, CTRL_CENTRAL, C.NM_MODELO_PAINEL, C.NM_VERSAO_PAINEL, "
                    + "C.RAZAO, C.FANTASIA "
                    + "FROM DBCENTRAL C INNER JOIN EMPRESA E ON C.ID_EMPRESA = E.CD_EMPRESA WHERE (((FALHAKEEPALIVE IS NULL "
                    + "AND (DATEDIFF(ss,ULTIMARECEPCAOGPRS, getdate()) > NU_TEMPO_CHECK_KEEPALIVE*60 OR ULTIMARECEPCAOGPRS IS NULL) "
                    + "AND (DATEDIFF(ss,?, getdate()) > NU_TEMPO_CHECK_KEEPALIVE*60)) OR (FALHAKEEPALIVE IS NOT NULL AND "
                    + "NU_INTERVALO_FALHA_KEEP_ALIVE>0 AND DATEDIFF(ss,FALHAKEEPALIVE,getDate())>NU_INTERVALO_FALHA_KEEP_ALIVE*60))"
                    + "AND (FG_KEEPALIVE_ATIVA=1) AND C.CTRL_CENTRAL = 1 AND STLIBERACAOIMEI=1) AND TP_RECEPTORA_GPRS != 20 AND "
                    + "CD_RECEPTOR_GPRS_INSTANCE = ?");

            // Startup time and instance hash id are bound exactly as in the type-20 scan, with the
            // same seconds comparison.
            pstmt.setTimestamp(1, new Timestamp(dataInicializacao.getTime()));
            pstmt.setString(2, ReceptorsUI.getReceptorGPRSInstance().getHashId());

            rs = pstmt.executeQuery();

            Central central = null;
            while (rs.next()) {
                central = populateCentralFromRSBasicFields(rs);
                failures.add(central);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO07: " + LogUtils.getExceptionMessage(e));
            }
        }

        return failures;
    }

    /**
     * Retorna a senha da central.
     *
     * @param idCustomer
     * @return a senha em String
     * @throws Exception
     */
    @Override
    public String getCentralPassword(Long idCustomer, Long idCompany) throws Exception {
        String password = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // prepareCall is used for a plain query; CallableStatement extends PreparedStatement,
            // so binding and executeQuery work as usual.
            pstmt = getConnection().prepareCall(SQLCentral.mountGetCentralPassword(idCompany));
            pstmt.setLong(1, idCustomer);

            rs = pstmt.executeQuery();
            // Only the first row's password is returned; the method returns null when the customer
            // code is not found.
            if (rs.next()) {
                password = rs.getString("NM_SENHA_GPRS");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                releaseDatabaseResources(rs, pstmt);
            } catch (Exception e) {
                logger.error("CEDAO09:" + LogUtils.getExceptionMessage(e));
            }
        }

        return password;
    }

    @Override
    public List<Central> getCentralsByPassword(String password) throws Exception {
        List<Central> list = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Finds every IMEI-released central whose GPRS password equals the given value. The
            // result can hold centrals from several companies.
            pstmt = getConnection().prepareCall("SELECT CD_CLIENTE, ID_CENTRAL,ID_EMPRESA FROM DBCENTRAL WITH(NOLOCK) WHERE STLIBERACAOIMEI=1 AND NM_SENHA_GPRS = ?");
            pstmt.setString(1, password);

            rs = pstmt.executeQuery();
            Central central = null;
            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                list.add(central);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The release here is not wrapped, so a failure while closing propagates and can
            // replace an exception from the query.
            releaseDatabaseResources(rs, pstmt);
        }

        return list;
    }

    /**
     * Retorna true se a senha estiver correta e false caso nao esteja.
     *
     * @param idEmpresa
     * @param idCentral
     * @param password
     * @return
     * @throws Exception
     */
    @Override
    public boolean checkCentralPassoword(Long idEmpresa, String idCentral, String password) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The company, id and password are passed to SQLCentral, which builds them into the
            // SQL; nothing is bound. The method returns true when at least one row matches.
            pstmt = getConnection().prepareCall(SQLCentral.moutCheckCentralPassword(idEmpresa, idCentral, password));
            rs = pstmt.executeQuery();
            return rs.next();
        } catch (Exception e) {
            throw e;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }
    }

    /**
     * Retorna as centrais com o mesmo ID de central, possuindo a mesma senha,
     * porém separadas por partição.
     *
     * @param idCentral
     * @return lista com todas as centrais com determinado idCentral
     * @throws Exception
     */
    @Override
    public List<Central> getCentralsSamePassword(String idCentral, Long idCompany) throws Exception {
        List<Central> list = new ArrayList<>();
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
            // Lists the partitions sharing a central id within the company's scope, as built by
            // SQLCentral. Only the id, customer code and a positive company are mapped.
            pstmt = getConnection().prepareCall(SQLCentral.mountCentralsSamePassword(idCompany));
            pstmt.setString(1, idCentral);
            rs = pstmt.executeQuery();
            Central central = null;
            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                list.add(central);
            }
        } catch (Exception e) {
            // The logged hint states the rule this query relies on: all partitions of a central
            // share one NM_SENHA_GPRS. Rows that break it are the case to look for when this query
            // fails.
            logger.error("CEDAO15: " + LogUtils.getExceptionMessage(e) + " - "
                    + "Verificar se existem centrais com mesmo código (ID_CENTRAL), empresa(ID_EMPRESA), "
                    + "porém partição e NM_SENHA_GPRS diferentes. O NM_SENHA_GPRS tem que ser igual para "
                    + "todas as partições da central. ID_CENTRAL = " + idCentral + ", ID_EMPRESA=" + idCompany);
            throw e;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }

        return list;
    }

    /**
     * Retorna um report da quantidade de módulos GPRS conectados e
     * desconectados por tipo de receptora disponível.
     *
     * @return report
     * @throws Exception
     */
    @Override
    public List<ConnectionStatusReport> getConnectionStatusReport() throws Exception {
        List<ConnectionStatusReport> list = new ArrayList<>();
        Statement stmt = null;
        ResultSet rs = null;

        try {
            // A plain Statement is enough because the report SQL takes no parameters.
            stmt = getConnection().createStatement();
            rs = stmt.executeQuery("SELECT TP_RECEPTORA_GPRS, STCONEXAOGPRS, COUNT(1) NUMBER FROM DBCONFIG CFG WITH(NOLOCK), DBCENTRAL WITH(NOLOCK) "
                    + "WHERE (CTRL_CENTRAL = 1 OR CFG.FG_PERMITIR_AUTENTICACAO_MONITORAMENTO_DESABILITADO = 1) "
                    + "AND STLIBERACAOIMEI = 1 AND TP_RECEPTORA_GPRS IS NOT NULL GROUP BY TP_RECEPTORA_GPRS, STCONEXAOGPRS");

            ConnectionStatusReport report = null;
            // LinkedHashMap keeps the receiver types in the order they first appear in the result.
            Map<Integer, ConnectionStatusReport> reportMap = new LinkedHashMap<>();

            while (rs.next()) {
                int type = rs.getInt("TP_RECEPTORA_GPRS");
                // Looking the type up first lets the second status row for a type complete the
                // report created by the first row.
                report = reportMap.get(type);
                if (report == null) {
                    report = new ConnectionStatusReport();
                }

                report.setModuleType(type);
                int number = rs.getInt("NUMBER");
                // Status 1 fills the connected count; anything else, including NULL read as 0,
                // fills the disconnected count. For example, rows (4,1,10) and (4,0,3) merge into
                // one report for type 4 with 10 connected and 3 disconnected.
                if (rs.getInt("STCONEXAOGPRS") == 1) {
                    report.setConnectedModules(number);
                } else {
                    report.setDisconnectedModules(number);
                }

                reportMap.put(report.getModuleType(), report);
            }

            if (reportMap.values() != null) {
                list.addAll(reportMap.values());
            }

        } catch (Exception e) {
            logger.error("CEDAO10: " + LogUtils.getExceptionMessage(e));
            throw e;
        } finally {
            releaseDatabaseResources(rs, stmt);
        }
        return list;
    }

    /**
     * Atualiza o IMEI de todas as particoes de uma central.
     *
     * @param idCentral id da central a ser atualizado o imei
     * @param imei
     * @param idCompany id da empresa da central
     * @param receptorType
     * @return quantidade de linhas atualizadas
     * @throws Exception
     */
    @Override
    public int updateCentralImei(String idCentral, String imei, Long idCompany, ReceptorType receptorType) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            // The new IMEI is at 1, the receptor type value at 2 and the central id at 3. The
            // builder's WHERE clause uses the id, so every partition sharing it is updated. A null
            // receptorType throws NullPointerException.
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateCentralImei(idCompany));
            pstmt.setString(1, imei);
            pstmt.setInt(2, receptorType.getValue());
            pstmt.setString(3, idCentral);
            // executeUpdate returns the affected row count; 0 means no partition matched.
            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

    /**
     * Atualiza o IMEI de todas as particoes de uma central.
     *
     * @param idCustomer id do cliente da central a ser atualizado o imei
     * @param imei
     * @param idCompany id da empresa da central
     * @param receptorType
     * @return quantidade de linhas atualizadas
     * @throws Exception
     */
    @Override
    public int updateCentralImei(Long idCustomer, String imei, Long idCompany, ReceptorType receptorType) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateCentralImeiByIdCustomer(idCompany));
            pstmt.setString(1, imei);
            pstmt.setInt(2, receptorType.getValue());
            // The customer code is bound as a string, so the builder's placeholder for it must
            // accept text.
            pstmt.setString(3, idCustomer.toString());
            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

    @Override
    public int updateCentralImei(Central c, String imei, ReceptorType receptorType) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            // Besides the IMEI and receptor type, this update marks the IMEI as released and
            // clears the GPRS mean and signal level. It applies only to a monitored central
            // (CTRL_CENTRAL = 1), so an unmonitored customer code returns 0.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET IMEI =  ?, STLIBERACAOIMEI=1, TP_RECEPTORA_GPRS= ?, NM_MEIO_GPRS = NULL, NU_NIVEL_SINAL_GPRS = NULL WHERE CD_CLIENTE = ? AND CTRL_CENTRAL = 1 ");
            pstmt.setString(1, imei);
            pstmt.setInt(2, receptorType.getValue());
            pstmt.setLong(3, c.getIdCustomer());
            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

    @Override
    public void updateCentraisImei(List<Central> list, String imei, ReceptorType receptorType) throws Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET IMEI =  ?, STLIBERACAOIMEI=1, TP_RECEPTORA_GPRS= ?, NM_MEIO_GPRS = NULL, NU_NIVEL_SINAL_GPRS = NULL WHERE CD_CLIENTE = ? AND CTRL_CENTRAL = 1 ");

            // The IMEI and type are rebound for every entry with the same values; only the
            // customer code changes between batch entries.
            for (Central c : list) {
                pstmt.setString(1, imei);
                pstmt.setInt(2, receptorType.getValue());
                pstmt.setLong(3, c.getIdCustomer());
                pstmt.addBatch();
            }

            // The per-row counts from executeBatch are discarded, so callers cannot tell which
            // centrals were monitored and actually changed.
            pstmt.executeBatch();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                logger.error("CEDAO06: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Atualiza a senha da central de todas as partições.
     *
     * @param idCentral id da central a ser atualizada a senha
     * @param password nova senha a ser setada para a central
     * @param idCompany
     * @return quantidade de linhas atualizadas
     * @throws Exception
     */
    @Override
    public int updateCentralPassword(String idCentral, String password, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            // Password first, central id second. The SQLCentral builder matches by id, so all
            // partitions of the central receive the same password, as getCentralsSamePassword
            // expects.
            pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateCentralPassword(idCompany));
            pstmt.setString(1, password);
            pstmt.setString(2, idCentral);

            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            // Failures are wrapped in a new Exception, so callers see a generic Exception whose
            // cause holds the original error.
            throw new Exception(e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

    /**
     * Atualiza a senha da central informada.
     *
     * @param central
     * @param password nova senha a ser setada para a central
     * @param idCompany
     * @return quantidade de linhas atualizadas
     * @throws Exception
     */
    @Override
    public int updateCentralPassword(Central central, String password, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            // Updates a single customer code and, like the IMEI updates, clears the GPRS mean and
            // signal level. Only monitored rows are touched.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET NM_SENHA_GPRS = ?, NM_MEIO_GPRS = NULL, NU_NIVEL_SINAL_GPRS = NULL WHERE CD_CLIENTE = ? AND CTRL_CENTRAL = 1  ");
            pstmt.setString(1, password);
            pstmt.setLong(2, central.getIdCustomer());

            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

    /**
     * Retorna uma lista com todas as centrais com mesmo ID de central, porém de
     * partições diferentes.
     *
     * @param idCentral id da central para a busca
     * @return lista de centrais com mesmo idCentral, porém com partição
     * diferente.
     * @throws Exception
     */
    @Override
    public List<Central> getCentralsSameImei(String idCentral, Long idCompany) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        ArrayList<Central> list = new ArrayList<>();

        try {
            // Returns the partitions sharing the central id within the company scope of the
            // SQLCentral builder; only the id, customer code and a positive company are mapped.
            pstmt = getConnection().prepareStatement(SQLCentral.mountGetCentralsSameImei(idCompany));
            pstmt.setString(1, idCentral);
            rs = pstmt.executeQuery();
            Central central = null;
            while (rs.next()) {
                central = new Central();
                central.setId(rs.getString("ID_CENTRAL"));
                central.setIdCustomer(rs.getLong("CD_CLIENTE"));
                if (rs.getLong("ID_EMPRESA") > 0) {
                    central.setIdCompany(rs.getLong("ID_EMPRESA"));
                }
                list.add(central);
            }
        } catch (Exception ex) {
            // The logged hint states the rule: partitions of one central must share one IMEI. A
            // failure here points at rows that differ.
            logger.error("CEDAO13: " + LogUtils.getExceptionMessage(ex) + " - "
                    + "Verificar se existem centrais com mesmo código (ID_CENTRAL), empresa(ID_EMPRESA), "
                    + "porém partição e imei diferentes. O imei tem que ser igual para "
                    + "todas as partições da central. ID_CENTRAL = " + idCentral + ", ID_EMPRESA=" + idCompany);
            throw ex;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }

        return list;
    }

    /**
     * Retorna a data e hora atual do servidor SQL.
     *
     * @return data e hora atual do servidor SQL.
     * @throws Exception
     */
    @Override
    public Date getCurrentDate() throws Exception {
        Statement stmt = null;
        ResultSet rs = null;

        try {
            stmt = getConnection().createStatement();
            // Uses the database clock, not the JVM clock, so the result lines up with the
            // getdate() comparisons in the keep-alive scans.
            rs = stmt.executeQuery("SELECT GETDATE() AS DATA_ATUAL");
            Date dataAtual = null;
            if (rs.next()) {
                // The method returns null only if the server returns no row.
                dataAtual = new Date((rs.getTimestamp("DATA_ATUAL")).getTime());
            }

            return dataAtual;
        } catch (Exception e) {
            throw e;
        } finally {
            releaseDatabaseResources(rs, stmt);
        }

    }

    /**
     * Retorna as informações de Pegasus da central (ativo, sinal mínimo e
     * timeout GPRS), ou null se a central não existir.
     * @param clientId
     * @return
     * @throws Exception
     */
    @Override
    public CentralPegasusInfo getPegasusInfo(Integer clientId) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        CentralPegasusInfo cpi = null;
        try {
            // Reads the three Pegasus columns for one customer code; getBoolean and getInt map
            // NULL to false and 0.
            pstmt = getConnection().prepareStatement("SELECT FG_PEGASUS_ATIVO, NU_PEGASUS_SINAL_MINIMO, NU_PEGASUS_TIMEOUT_GPRS FROM dbCENTRAL WITH(NOLOCK) WHERE CD_CLIENTE = ?");
            pstmt.setInt(1, clientId);
            rs = pstmt.executeQuery();

            if (rs.next()) {
                cpi = new CentralPegasusInfo();
                cpi.setPegasusAtivo(rs.getBoolean("FG_PEGASUS_ATIVO"));
                cpi.setPegasusSinalMinimo(rs.getInt("NU_PEGASUS_SINAL_MINIMO"));
                cpi.setPegasusTimeoutGprs(rs.getInt("NU_PEGASUS_TIMEOUT_GPRS"));
            }

        } catch (Exception e) {
            throw e;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }
        return cpi;
    }

    /**
     * Retorna true se central possuir amt mobile ativo. Caso contrário, retorna
     * false.
     *
     * @param central central
     * @return
     * @throws Exception
     */
    @Override
    public boolean isAmtMobileEnabled(Central central) throws Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // IS_AMT_MOBILE_ENABLED takes the central id and the company. setLong unboxes the
            // company, so a central with no company set throws NullPointerException.
            pstmt = getConnection().prepareStatement(SQLCentral.IS_AMT_MOBILE_ENABLED);
            pstmt.setString(1, central.getId());
            pstmt.setLong(2, central.getIdCompany());
            rs = pstmt.executeQuery();

            // The filtering is done in SQL, so any returned row means the feature is on.
            return rs.next();
        } catch (Exception e) {
            throw e;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }
    }

    @Override
    public Date getClientTimeByIdCentralAndCompany(String idCentral, Long companyId)
            throws SQLException, CentralNotFoundException, DuplicatedCentralException {

        ResultSet rs = null;
        PreparedStatement pstmt = null;

        try {

            // With no company, the id can match centrals in several companies; the loop below
            // turns that case into DuplicatedCentralException.
            if (companyId == null) {

                pstmt = getConnection().prepareCall("SELECT ID_EMPRESA, DT_HORARIO_CENTRAL FROM DBCENTRAL C WITH(NOLOCK) "
                        + "INNER JOIN VIEW_CTRL_HORARIO_CENTRAL HC WITH(NOLOCK) ON C.CD_CLIENTE = HC.CD_CLIENTE "
                        + "WHERE C.ID_CENTRAL = ? AND C.CTRL_CENTRAL = 1 AND C.STLIBERACAOIMEI=1");

                pstmt.setString(1, idCentral);

            } else {

                pstmt = getConnection().prepareCall("SELECT ID_EMPRESA, DT_HORARIO_CENTRAL FROM DBCENTRAL C WITH(NOLOCK) "
                        + "INNER JOIN VIEW_CTRL_HORARIO_CENTRAL HC WITH(NOLOCK) ON C.CD_CLIENTE = HC.CD_CLIENTE "
                        + "WHERE C.ID_CENTRAL = ? AND C.CTRL_CENTRAL = 1 AND C.STLIBERACAOIMEI=1 AND C.ID_EMPRESA = ?");

                pstmt.setString(1, idCentral);
                pstmt.setLong(2, companyId);
            }

            rs = pstmt.executeQuery();

            Date time = null;
            // -1 marks that no dated row has been seen yet, since real company ids compared below
            // are expected to be positive.
            Long currentCompanyId = -1L;
            while (rs.next()) {

                // Rows with a NULL time are ignored entirely and take no part in the duplicate
                // check.
                if (rs.getTimestamp("DT_HORARIO_CENTRAL") != null) {

                    // Only the first dated row supplies the returned time; later rows are read
                    // only to check their company.
                    if (time == null) {
                        time = new Date(rs.getTimestamp("DT_HORARIO_CENTRAL").getTime());
                    }

                    // A later dated row from a different company throws. Same-company repeats are
                    // accepted: (7,t1),(7,t2) returns t1, while (7,t1),(9,t2) throws. The Long is
                    // unboxed, so the values are compared as numbers.
                    if (currentCompanyId > 0 && currentCompanyId != rs.getLong("ID_EMPRESA")) {
                        throw new DuplicatedCentralException();
                    }

                    currentCompanyId = rs.getLong("ID_EMPRESA");
                }
            }

            // No matching row, or only rows with a NULL time, ends in CentralNotFoundException
            // rather than a null return.
            if (time == null) {
                throw new CentralNotFoundException("Central not found: " + idCentral);
            }

            return time;

        } catch (SQLException e) {
            throw e;
        } finally {
            releaseDatabaseResources(rs, pstmt);
        }
    }

    /**
     * Closes the result set before the statement. It accepts any Statement, so PreparedStatement
     * and CallableStatement callers share it; null arguments are skipped.
     */
    private void releaseDatabaseResources(ResultSet rs, Statement stmt) throws SQLException {

        if (rs != null) {
            rs.close();
        }

        if (stmt != null) {
            stmt.close();
        }
    }

	@Override
	public void updateLastReceptionTime(DscAccount account, String hashId) throws SQLException {
		PreparedStatement pstmt = null;

        try {
        	// SQLCentral shapes the SQL from the account, and four values are bound in a fixed
        	// order: reception time, SIM, instance hash id, account. A null last-reception time
        	// throws NullPointerException.
        	pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateAccountInformation(account));

        	pstmt.setTimestamp(1, new Timestamp(account.getLastReceptionTime().getTime()));

			// A missing SIM is bound as a typed VARCHAR NULL so that the placeholder count stays
			// the same either way.
			if (account.getSim() != null) {
				pstmt.setString(2, account.getSim());
			} else {
				pstmt.setNull(2, Types.VARCHAR);
			}

			pstmt.setString(3, hashId);
			pstmt.setString(4, account.getAccount());

            pstmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
	}

	/**
	 * Habilita o GPRS da conta com o tipo de receptora informado.
	 * @param idCentral
	 * @param idCompany
	 * @param receptorType
	 * @return quantidade de linhas atualizadas
	 * @throws Exception
	 */
	@Override
	public int updateGprsForAccount(String idCentral, Long idCompany, ReceptorType receptorType) throws Exception {
        PreparedStatement pstmt = null;
        int affectedRows = 0;

        try {
            // The receptor type value is at 1 and the central id at 2. How the company is matched
            // comes from the SQLCentral builder for idCompany. Returns the affected row count.
            pstmt = getConnection().prepareStatement(SQLCentral.mountEnableGprsForAccount(idCompany));
            pstmt.setInt(1, receptorType.getValue());
            pstmt.setString(2, idCentral);
            affectedRows = pstmt.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
        return affectedRows;
    }

	@Override
	public Central getCentralByIdCustomer(Long idCustomer) throws Exception {
		PreparedStatement pstmt = null;
		Central central = null;
		ResultSet rs = null;
		try {
			// Extends the shared column set with the instance id and ARMADA. It joins
			// RECEPTOR_GPRS_INSTANCE with a LEFT OUTER JOIN so that centrals without an instance
			// still match, and cross-joins dbCONFIG for the disabled-monitoring flag.
			pstmt = getConnection().prepareStatement("SELECT CD_CLIENTE, ID_CENTRAL, FALHAKEEPALIVE, ULTIMARECEPCAOGPRS, STCONEXAOGPRS,"
					+ " STPGMGPRS, IMEI, TP_RECEPTORA_GPRS, E.CD_EMPRESA, E.NM_RAZAO_SOCIAL, C.PARTICAO, "
					+ "C.NM_RESPOSTA_CALLBACK_PROGRAMADOR, C.TP_GPRS_PPA,C.NU_NIVEL_SINAL_GPRS, "
					+ "C.NM_MEIO_GPRS, C.NM_SENHA_COMANDO_INTELBRAS, C.NM_IDENTIFICADOR_SIMCARD, "
					+ "C.FG_PEGASUS_ATIVO, C.NU_PEGASUS_SINAL_MINIMO, C.NU_PEGASUS_TIMEOUT_GPRS, C.FG_KEEPALIVE_ATIVA, "
					+ "C.CD_CLIENTE_PAINEL_ASSOCIADO, CTRL_CENTRAL, C.NM_MODELO_PAINEL, C.NM_VERSAO_PAINEL, "
					+ "C.RAZAO, C.FANTASIA, C.CD_RECEPTOR_GPRS_INSTANCE, C.ARMADA FROM dbCONFIG CFG WITH "
					+ "(NOLOCK), dbCENTRAL C (NOLOCK) INNER JOIN EMPRESA E (NOLOCK) ON C.ID_EMPRESA = E.CD_EMPRESA "
					+ " LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI ON (C.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE)"
					+ "WHERE CD_CLIENTE = ? AND (CTRL_CENTRAL = 1 OR CFG.FG_PERMITIR_AUTENTICACAO_MONITORAMENTO_DESABILITADO = 1)");
			pstmt.setLong(1, idCustomer);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				central = populateCentralFromRS(rs);
				// Instance id and ARMADA are not in populateCentralFromRS, so they are read here;
				// NULL ARMADA becomes false.
				central.setReceptorGprsInstanceId(rs.getString("CD_RECEPTOR_GPRS_INSTANCE"));
				central.setArmada(rs.getBoolean("ARMADA"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				releaseDatabaseResources(rs, pstmt);
			} catch (Exception e) {
				logger.error("CEDAO15: " + LogUtils.getExceptionMessage(e));
			}
		}
		return central;
	}

	/**
	 * Return null when there is no record in table VIEW_CTRL_HORARIO_CENTRAL.
	 * @param clientId
	 * @return
	 * @throws Exception
	 */
	@Override
	public Date getTimeInClient(Long clientId) throws Exception {
		PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {
        	// Looks up the central's clock time by customer code for monitored, IMEI-released rows
        	// only.
        	pstmt = getConnection().prepareStatement("SELECT DT_HORARIO_CENTRAL FROM DBCENTRAL C WITH(NOLOCK) "
                    + "INNER JOIN VIEW_CTRL_HORARIO_CENTRAL HC WITH(NOLOCK) ON C.CD_CLIENTE = HC.CD_CLIENTE "
                    + "WHERE C.CD_CLIENTE = ? AND C.CTRL_CENTRAL = 1 AND C.STLIBERACAOIMEI=1");

			pstmt.setLong(1, clientId);
			rs = pstmt.executeQuery();
            // Only the first row is checked. The method returns null when there is no row or its
            // time is NULL; the timestamp is read twice, once to test and once to convert.
            return rs.next() && rs.getTimestamp("DT_HORARIO_CENTRAL") != null
                    ? new Date(rs.getTimestamp("DT_HORARIO_CENTRAL").getTime())
                    : null;
        } catch (Exception e) {
            throw e;
        } finally {
        	releaseDatabaseResources(rs, pstmt);
        }
	}

	@Override
	public void updateCentralReceptorGPRSInstance(String centralId, Long companyId, String receptorGPRSInstanceId) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // Matches by central id and company, so every partition of that central moves to the
            // given instance.
            pstmt = getConnection().prepareStatement("UPDATE DBCENTRAL SET CD_RECEPTOR_GPRS_INSTANCE = ? WHERE ID_CENTRAL = ? AND ID_EMPRESA = ?");
            pstmt.setString(1, receptorGPRSInstanceId);
            pstmt.setString(2, centralId);
            // A null company is bound as an INTEGER-typed NULL, leaving the match on ID_EMPRESA to
            // SQL NULL comparison rules.
            if (companyId != null) {
            	pstmt.setLong(3, companyId);
            } else {
            	pstmt.setNull(3, Types.INTEGER);
            }

            pstmt.execute();
        } catch (SQLException e) {
            throw e;
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
        }
	}

	@Override
	public void updateCentralsViaWebReceptorGPRSInstance(String ids, String receptorGPRSInstanceId) throws Exception {
        // The ids are placed in the SQL text by mountUpdateCentralsByIds, and the instance id is
        // the only bound value.
        try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCentral.mountUpdateCentralsByIds(ids))) {
            pstmt.setString(1, receptorGPRSInstanceId);
            pstmt.execute();
        } catch (SQLException e) {
            throw e;
        }
	}

	@Override
	public void updateConnectionStatusOnCentralsWithoutInstanceId(String receptorGPRSInstanceId) throws Exception {
        // The fixed SQL takes the instance id as its only parameter; which rows and columns change
        // is defined in SQLCentral.
        try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCentral.UPDATE_CONNECTION_STATUS_ON_CENTRALS_WITHOUT_INSTANCE_ID)) {
            pstmt.setString(1, receptorGPRSInstanceId);
            pstmt.execute();
        } catch (SQLException e) {
            throw e;
        }
	}

	@Override
	public boolean centralHasConfiguredPgm(Long cdCliente) throws Exception {
        ResultSet rs = null;
        int result = 0;

        // COUNT_PGM_BY_ACCOUNT uses the customer code in two places, so the same value is bound at
        // 1 and 2.
        try (PreparedStatement pstmt = getConnection().prepareStatement(SQLCentral.COUNT_PGM_BY_ACCOUNT)) {
            pstmt.setLong(1, cdCliente);
            pstmt.setLong(2, cdCliente);

            rs = pstmt.executeQuery();
            if (rs.next()) {
                result = rs.getInt(1);
            }
        } catch (SQLException e) {
            throw e;
        }

        // Any positive count means a PGM is configured; an empty result leaves 0 and gives false.
        return result > 0;
	}

    @Override
    public void updateICCID(Central central) {
        PreparedStatement pstmt = null;
        try {

            // Binds SIM card, ICCID request time, central id and company in that order.
            // getDtRequestICCID() and getIdCompany() must be non-null, or NullPointerException
            // escapes, since only SQLException is caught.
            pstmt = getConnection().prepareStatement(SQLCentral.updateICCID());
            pstmt.setString(1, central.getSimCard());
            pstmt.setTimestamp(2, new Timestamp(central.getDtRequestICCID().getTime()));
            pstmt.setString(3, central.getId());
            pstmt.setLong(4, central.getIdCompany());
            pstmt.execute();
        } catch(SQLException ex) {
            // SQL errors go to java.util.logging at SEVERE instead of the class's log4j logger,
            // and are not rethrown, so callers cannot detect a failed ICCID update.
            java.util.logging.Logger.getLogger(DAOCentral.class.getName()).log(Level.SEVERE, null, ex);
        }
        finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (SQLException ex) {
                java.util.logging.Logger.getLogger(DAOCentral.class.getName()).log(Level.SEVERE, null, ex);
            }
        }            
    }
    
}
