/*
 * Writes a command-sending audit entry for each central in a CommandLog, one row per central. For
 * every central it asks a CentralFacade, borrowed from the shared FacadePool, for that central's
 * date. It combines that date with the user and command data from the log and inserts the row, and
 * the facade is handed back to the pool in finally.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.ILogDAO;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogDAO extends DAOBase implements ILogDAO {
	static Logger LOGGER = LogManager.getLogger();
	
	public LogDAO() {
		
	}

	public LogDAO(Connection con){
		super(con);
	}
	
	@Override
	public void insert(CommandLog commandLog) throws Exception {
		PreparedStatement pstmt = null;
		CentralFacade centralFacade = null;
		try {
			centralFacade = FacadePool.getInstance().borrowCentralFacade();
			pstmt = getConnection().prepareStatement("INSERT INTO LOG_ENVIO_COMANDOS_GPRS"
														+ " (CD_USUARIO, NM_LOGIN_PESSOA, "
														+ "NM_NOME_PESSOA, CD_CLIENTE, ID_CENTRAL, PARTICAO, FANTASIA, RAZAO, "
														+ "TX_COMANDO, DT_ENVIO_COMANDO, TP_RECEPTORA )"
														+ " VALUES (?,?,?,?,?,?,?,?,?,?,?)");
			// One prepared statement is reused: every parameter is rebound on each pass before
			// execute, so values from the previous central never carry into the next row.
			for(Central central : commandLog.getCentral()) {
				Date dataCentral = centralFacade.getCentralDateByClientId(central.getIdCustomer());
				Calendar cal = Calendar.getInstance();      
				cal.setTime(dataCentral);
				// A missing user id is stored as NULL; login and name are written as given.
				if(commandLog.getIdPessoa() != null){
					pstmt.setLong(1, commandLog.getIdPessoa());
				}else{
					pstmt.setNull(1, java.sql.Types.INTEGER);
				}
				pstmt.setString(2, commandLog.getLoginPessoa());
				pstmt.setString(3, commandLog.getNomePessoa());
				pstmt.setLong(4, central.getIdCustomer());
				pstmt.setString(5, central.getId());
				pstmt.setString(6, central.getPartition());
				pstmt.setString(7, central.getFantasia());
				pstmt.setString(8, central.getRazaoSocial());
				pstmt.setString(9, commandLog.getTxCommando());
				// The timestamp is the central's own date from the facade, not the current time.
				pstmt.setTimestamp(10, new Timestamp(cal.getTimeInMillis()));
				pstmt.setInt(11, central.getReceptorType().getValue());
				pstmt.execute();				
			}
		} catch (SQLException e) {
			// SQL errors are logged and swallowed, so the caller is not told. Rows executed before
			// the failure are not removed here, and other exceptions still propagate.
			logger.error("LOGDAO01: "+e.getMessage());
		}
		finally {
			// Returning the facade in finally keeps the pool from losing it when an insert fails.
			FacadePool.getInstance().returnFacade(centralFacade);
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("LOGDAO02: "+ LogUtils.getExceptionMessage(e));
			}
		}
	}

}
