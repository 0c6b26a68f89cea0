/*
 * Reads the processor settings and the JFL and Vetti programmer connection settings through the
 * DAO's connection, and runs a version update. Each read method uses a plain Statement and maps
 * only the first row into a new object. It returns null when the table has no rows. Failures are
 * logged through DAOBase.logger. The reads wrap the exception in a new Exception, while
 * updateVersion rethrows the original. None of these methods closes the connection, so it stays
 * open for the caller.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.ProgrammerConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.Settings;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.ISigmaSettingsDAO;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SigmaSettingsSQL;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SigmaSettingsDAO extends DAOBase implements ISigmaSettingsDAO {
	
	static Logger LOGGER = LogManager.getLogger();
	
	public SigmaSettingsDAO(Connection con) {
		super(con);
	}
	
	@Override
	public void updateVersion() throws Exception {
		PreparedStatement pstmt = null;
		try {
			Connection con = getConnection();
			// The SQL text lives in SigmaSettingsSQL.UPDATE_VERSION. Because execute() is used,
			// any result or update count is discarded.
			pstmt = con.prepareStatement(SigmaSettingsSQL.UPDATE_VERSION);
			pstmt.execute();
		} catch (Exception e) {
			DAOBase.logger.error("SigmaSettingsDAO.updateVersion: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			if (pstmt != null) pstmt.close();
		}
	}

	@Override
	public Settings getSettings() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		Settings s = null;
		try {
			stmt = getConnection().createStatement();
			// Selects every column but reads only the first row; any later rows are ignored.
			rs = stmt.executeQuery("SELECT * FROM CONFIGURACAO_PROCESSADOR WITH(NOLOCK)");
			if (rs.next()) {
				s = new Settings();
				s.setNotificateKeepAliveFailures(rs.getBoolean("FG_NOTIFICAR_FALHA_KEEPALIVE"));
				s.setNotificationRecipientEmail(rs.getString("NM_EMAIL_DESTINATARIO"));
				s.setProcessEventsEnabled(rs.getBoolean("FG_PROCESSAR_EVENTOS"));
				// getInt gives 0 for SQL NULL. The boolean columns likewise give false for NULL,
				// so empty columns turn into 0 or false settings.
				s.setEventsInBufferAlarmLimit(rs.getInt("NU_EVENTOS_BUFFER"));
				s.setNotificateBufferOverflow(rs.getBoolean("FG_NOTIFICAR_BUFFER_OVERFLOW"));
				s.setEmailBufferNotification(rs.getString("NM_EMAIL_BUFFER_OVERFLOW"));
				s.setExecuteVerifications(rs.getBoolean("FG_EXECUTAR_VERIFICACOES"));
				s.setIdCentralErrorReport(rs.getString("CD_CENTRAL_INFORMA_ERRO"));
				s.setPartitionErrorReport(rs.getString("NU_PARTICAO_INFORMA_ERRO"));
				s.setExcludeUsedCompanies(rs.getBoolean("FG_DESCONSIDERAR_EMPRESAS_UTILIZADAS"));
				s.setRestartSerialPortOnKeepAliveFailure(rs.getBoolean("FG_REINICIAR_PORTA_KEEPALIVE"));
				// getLong returns 0 for SQL NULL and the result is autoboxed. So a NULL, zero or
				// negative CD_EMPRESA leaves the Settings company unset rather than storing 0.
				Long cdEmpresa = rs.getLong("CD_EMPRESA");
				if(cdEmpresa != null && cdEmpresa > 0){
					s.setCdEmpresa(cdEmpresa);
				}
			}
			return s;
		} catch (Exception e) {
			DAOBase.logger.error("STDAO01: " + e.getMessage());
			throw new Exception(e);
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}
	
	@Override
	public ProgrammerConfig getJFLProgrammerConfig() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		ProgrammerConfig config = null;
		try {
			stmt = getConnection().createStatement();
			// All three JFL values come from the first DBCONFIG row, and a NULL port is read as 0
			// by getLong.
			rs = stmt.executeQuery("SELECT FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL, NM_IP_RECEPTOR_GPRS, NU_PORTA_PROGRAMADOR_JFL FROM DBCONFIG WITH(NOLOCK)");
			if (rs.next()) {
				config =  new ProgrammerConfig();
				config.setHabilitarProgramador(rs.getBoolean("FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL"));
				config.setIpGPRS(rs.getString("NM_IP_RECEPTOR_GPRS"));
				config.setPorta(rs.getLong("NU_PORTA_PROGRAMADOR_JFL"));
			}
			return config;
		} catch (Exception e) {
			DAOBase.logger.error("STDAO02: " + e.getMessage());
			throw new Exception(e);
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}
	
	@Override
	public ProgrammerConfig getVettiProgrammerConfig() throws Exception {
		Statement stmt = null;
		ResultSet rs = null;
		ProgrammerConfig config = null;
		try {
			stmt = getConnection().createStatement();
			// Reads the same DBCONFIG row as the JFL method, but from the Vetti columns, including
			// a separate IP column. It fills the same ProgrammerConfig type.
			rs = stmt.executeQuery("SELECT FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI , NM_IP_VETTI_RECEPTOR_GPRS , NU_PORTA_PROGRAMADOR_VETTI  FROM DBCONFIG WITH(NOLOCK)");
			if (rs.next()) {
				config =  new ProgrammerConfig();
				config.setHabilitarProgramador(rs.getBoolean("FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI"));
				config.setIpGPRS(rs.getString("NM_IP_VETTI_RECEPTOR_GPRS"));
				config.setPorta(rs.getLong("NU_PORTA_PROGRAMADOR_VETTI"));
			}
			return config;
		} catch (Exception e) {
			DAOBase.logger.error("STDAO02: " + e.getMessage());
			throw new Exception(e);
		} finally {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		}
	}
}
