package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Fachada com as operações com entidade {@linkplain ReceptedData}
 */
public class ReceptedDataFacade extends Facade {
	
	/**
	 * Age limit in minutes passed to the DAO: authentication failures older than 60 minutes are
	 * deleted.
	 */
	private static final int TIMEOUT_DELETE_FAILURES = 60;

	/**
	 * Insere os dados recebidos de {@linkplain Central}
	 * 
	 * @param receptedData
	 * @throws Exception
	 */
	public void insertReceptedData(ReceptedData receptedData) throws Exception {
		insertReceptedData(receptedData, null);
	}
	
	/**
	 * Insere os dados recebidos de {@linkplain Central} com a conexão informada
	 * 
	 * @param receptedData
	 * @param con
	 * @throws Exception
	 */
	public void insertReceptedData(ReceptedData receptedData, Connection con) throws Exception {
		// A connection supplied by the caller is committed here but never closed; the caller keeps
		// ownership of it. The commit also covers any earlier uncommitted work on that connection.
		// With null, this method opens its own connection and closes it.
		IDAOReceptedData dao = null;
		boolean releaseConnection = false;
		
		try{
			if (con == null) {
				con = DataBaseConnectionPool.getConnection();
				releaseConnection = true;
			}
			
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			dao.insertReceptedData(receptedData);
			con.commit();
		} catch(Exception se)	{
			LOGGER.error("RDFCD01: " + LogUtils.getExceptionMessage(se));
			throw se;
		} finally {
			try {
				// releaseConnection decides, not con != null, because a caller-supplied connection
				// is also non-null.
				if(releaseConnection && (con != null)) {
					con.close();
				}
			} catch(SQLException e) {
				LOGGER.error("RDFCD02: " + LogUtils.getExceptionMessage(e) );
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}


	/**
	 * Insere dados de {@linkplain ReceptedData} recusados
	 * 
	 * @param receptedData
	 * @throws Exception
	 */
	public void insertRefusedData(ReceptedData receptedData) throws Exception {
		// Reason 0 is the default used when no specific reason is given.
		insertRefusedData(receptedData, 0);
	}
	
	/**
	 * Insere dados de {@linkplain ReceptedData} recusados de um tipo específico
	 * 
	 * @param receptedData
	 * @param motivo
	 * @throws Exception
	 */
	public void insertRefusedData(ReceptedData receptedData, int motivo) throws Exception {
		Connection con = null;
		IDAOReceptedData dao = null;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOReceptedData(con);
			dao.insertRefusedData(receptedData, motivo);
			con.commit();
		} catch(Exception se) {
			LOGGER.error("RDFCD03: " + LogUtils.getExceptionMessage(se));
			throw se;
		} finally {
			try {
				if(con != null) {
					con.close();
				}
			} catch(SQLException e) {
				LOGGER.error("RDFCD04: " + LogUtils.getExceptionMessage(e) );
			}
			DAOPool.getInstance().returnDAO(dao);
		}
	}
	
	
	/**
	 * Deleta todos os Autentication Failures mais antigos que TIMEOUT_DELETE_FAILURES minutos.
	 * 
	 * @return quantidade de registros removidos
	 * @throws Exception
	 */
	public int deleteOldAutenticationFailuresCommand() throws Exception {
		Connection con = null;
		IDAOGPRSReceptedData dao = null;
		int numberOfDeletedRows = 0;
		
		try {
			con = DataBaseConnectionPool.getConnection();
			dao = DAOPool.getInstance().borrowDAOGPRSReceptedData(con);
			// The deleted-row count is returned only after the commit succeeds. On error the
			// exception is rethrown instead.
			numberOfDeletedRows = dao.deleteOldAutenticationFailuresCommand(TIMEOUT_DELETE_FAILURES);
			con.commit();
		} catch(Exception e)	{
			LOGGER.error("RDFCD03: " + LogUtils.getExceptionMessage(e));
			throw e;
		} finally {
			try {
				if(con != null){
					con.close();
				}	
			} catch(SQLException e) {
				LOGGER.error("RDFCD04: " + LogUtils.getExceptionMessage(e) );
			}
			DAOPool.getInstance().returnDAO(dao);
		}
		return numberOfDeletedRows;
	}
}
