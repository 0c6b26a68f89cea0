/*
 * Reads and writes the DBCONFIG settings row: keep-alive events and flags, per-kit global command
 * passwords, Pegasus signal and GPRS timeout limits, programmer and AMT Remoto connection switches
 * and ports, and several server addresses. getConfiguration maps one row into a TOConfig.
 * updateConfiguration writes back only the four keep-alive columns, leaving the other settings as
 * they are. Both methods run on the connection held by DAOBase and close their statements in
 * finally, logging close failures instead of throwing them.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOConfig;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOConfig extends DAOBase implements IDAOConfig {
	static Logger LOGGER = LogManager.getLogger();

    @Override
    public TOConfig getConfiguration() throws SQLException {

        Statement stmt = null;
        ResultSet rs = null;
        TOConfig config = null;

        try {
            // A plain Statement suffices because the query has no parameters; WITH (NOLOCK) reads
            // without taking shared locks.
            stmt = getConnection().createStatement();
            rs = stmt.executeQuery("SELECT EVENTOFALHAKEEPALIVE, EVENTORESTKEEPALIVE, FG_RESTAURACAO_KEEPALIVE, FG_CONTROLE_KEEPALIVE, "
                    + "FG_SENHA_GLOBAL_COMANDO_INTELBRAS, NM_SENHA_GLOBAL_COMANDO_INTELBRAS, NU_PEGASUS_SINAL_MINIMO, NU_PEGASUS_TIMEOUT_GPRS, "
                    + "FG_HABILITAR_CONEXAO_AMT_REMOTO, NU_PORTA_CONEXAO_AMT_REMOTO, NU_PORTA_PROGRAMADOR_JFL, FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL, "
                    + "NM_URL_SERVIDOR_ZEUS, FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI,"
                    + "NU_PORTA_PROGRAMADOR_VETTI, NM_SENHA_GLOBAL_COMANDO_VETTI, NM_URL_SERVIDOR_TYCO_POWERMANAGE, FG_SENHA_GLOBAL_COMANDO_VETTI, EBS_OSM_IP, EBS_OSM_PORTA "
                    + "FROM DBCONFIG WITH (NOLOCK)");
            // Only the first row is read; an empty table gives a null config, so callers must
            // handle null.
            if (rs.next()) {
                config = new TOConfig();
                config.setKeepAliveFailureEvent(rs.getString("EVENTOFALHAKEEPALIVE"));
                config.setKeepAliveRestoreEvent(rs.getString("EVENTORESTKEEPALIVE"));
                // getInt returns 0 and getBoolean returns false when the column is SQL NULL, so a
                // NULL flag or number arrives as 0 or false, indistinguishable from a stored
                // value, while getString keeps NULL as null.
                config.setFlRestoreKeepAlive(rs.getInt("FG_RESTAURACAO_KEEPALIVE"));
                config.setFlKeepAlive(rs.getInt("FG_CONTROLE_KEEPALIVE"));
                // Configurações para kit de comunicação Intelbras
                config.setHabilitarSenhaGlobalComandoIntelbras(rs.getBoolean("FG_SENHA_GLOBAL_COMANDO_INTELBRAS"));
                config.setSenhaGlobalComandoIntelbras(rs.getString("NM_SENHA_GLOBAL_COMANDO_INTELBRAS"));
                // Configurações para kit de comunicação Vetti
                config.setHabilitarSenhaGlobalComandoVetti(rs.getBoolean("FG_SENHA_GLOBAL_COMANDO_VETTI"));
                config.setSenhaGlobalComandoVetti(rs.getString("NM_SENHA_GLOBAL_COMANDO_VETTI"));
                // Configurações para kit de comunicação Pegasus
                config.setPegasusSinalMinimo(rs.getInt("NU_PEGASUS_SINAL_MINIMO"));
                config.setPegasusTimeoutGprs(rs.getInt("NU_PEGASUS_TIMEOUT_GPRS"));
                // Configuração para conexão com aplicativo AMT Remoto
                config.setHabilitarConexaoAMTRemoto(rs.getBoolean("FG_HABILITAR_CONEXAO_AMT_REMOTO"));
                config.setPortaAMTRemoto(rs.getInt("NU_PORTA_CONEXAO_AMT_REMOTO"));
                // Configuração para conexão com programador JFL
                config.setHabilitarConexaoJFLProgramador(rs.getBoolean("FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL"));
                config.setPortaJFLProgramador(rs.getInt("NU_PORTA_PROGRAMADOR_JFL"));
                config.setZeusServerUrl(rs.getString("NM_URL_SERVIDOR_ZEUS"));
                // Configuração para conexão com programador Vetti
                config.setHabilitarConexaoVettiProgramador(rs.getBoolean("FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI"));
                config.setPortaVettiProgramador(rs.getInt("NU_PORTA_PROGRAMADOR_VETTI"));
                config.setPowerManagerUrl(rs.getString("NM_URL_SERVIDOR_TYCO_POWERMANAGE"));
                config.setEbsOsmIp(rs.getString("EBS_OSM_IP"));
                // This port is read as text, not as a number like the other ports.
                config.setEbsOsmPorta(rs.getString("EBS_OSM_PORTA"));                
            }
        } catch (SQLException e) {
            // The error is logged through TranslateError before being rethrown, so it appears in
            // the log even if the caller swallows it.
            logger.error("CODAO01: " + TranslateError.translateError(e.getMessage()));
            throw e;
        } finally {
            try {
            	if(rs!=null) {
            		rs.close();
            	}
            	if(stmt!=null) {
            		stmt.close();
            	}
            } catch (SQLException e) {
                // Close failures are only logged, so the config already built is still returned.
                logger.error("CODAO01: " + LogUtils.getExceptionMessage(e));
            }
        }
        return config;
    }

    @Override
    public void updateConfiguration(TOConfig config) throws Exception {
        PreparedStatement pstmt = null;
        try {
            // No WHERE clause, so every row of DBCONFIG is updated; the other columns read by
            // getConfiguration are not written here.
            pstmt = getConnection()
                    .prepareStatement("UPDATE DBCONFIG SET  EVENTOFALHAKEEPALIVE = ?,  EVENTORESTKEEPALIVE = ?, FG_RESTAURACAO_KEEPALIVE = ?, FG_CONTROLE_KEEPALIVE = ? ");
            pstmt.setString(1, config.getKeepAliveFailureEvent());
            pstmt.setString(2, config.getKeepAliveRestoreEvent());

            // The flags are written as ints, matching the getInt reads of these two columns.
            pstmt.setInt(3, config.getFlRestoreKeepAlive());
            pstmt.setInt(4, config.getFlKeepAlive());
            pstmt.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (pstmt != null)
                    pstmt.close();
            } catch (SQLException e) {
                logger.error("CODAO02: " + LogUtils.getExceptionMessage(e));
            }
        }
    }
}
