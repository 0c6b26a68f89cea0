/*
 * Stores and reads the GPRS reception rows of table DBRECEPCAOGPRS, each method preparing its own
 * statement on the connection DAOBase supplies and closing it in a finally block. Received
 * messages are inserted with the database clock as their time and the id of the receptor instance
 * that got them. The reading method returns, oldest first, up to 100 rows tagged with the running
 * instance's hash id, and the delete method removes rows by the ID values those objects carry. Two
 * update methods move rows to a new instance id, and a purge drops old rows of two message types,
 * returning how many went.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOGPRSReceptedData extends DAOBase implements IDAOGPRSReceptedData{
	static Logger LOGGER = LogManager.getLogger();
	/**
	 * Construtor padrao
	 */
	public DAOGPRSReceptedData(){}

	/**
	 * Construtor padrao com a conexao
	 * @param con
	 */
	public DAOGPRSReceptedData(Connection con){
		super(con);
	}

	@Override
	public List<GPRSReceptedData> getAllGPRSReceivedEvents() throws Exception {
		ArrayList<GPRSReceptedData> data = new ArrayList<>();
		GPRSReceptedData msg;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try{
			// TOP 100 is SQL Server syntax and caps each call at 100 rows; ORDER BY DATA hands
			// them back oldest first, and the WHERE keeps rows of other receptor instances out.
			pstmt = getConnection().prepareStatement("SELECT TOP 100 ID,CD_CENTRAL, MSGRECEBIDA, DATA, TIPOMSGRECEBIDA, NU_PORTA,TP_PROTOCOLO, CD_EMPRESA, NM_RECEPTORA_GPRS, CD_CLIENTE FROM DBRECEPCAOGPRS " +
					" WHERE CD_RECEPTOR_GPRS_INSTANCE = ? ORDER BY DATA");
			// The hash id comes from the receptor instance held globally by ReceptorsUI, so the
			// result depends on that instance being set before this call.
			pstmt.setString(1, ReceptorsUI.getReceptorGPRSInstance().getHashId());

			rs = pstmt.executeQuery();

			while(rs.next()){
				msg = populateGPRSReceptedDataFromRS(rs);
				data.add(msg);

			}
		}catch(Exception ex){
			throw ex;
		}finally{
			// Close failures are logged and swallowed here, so they neither replace an exception
			// already thrown by the query nor stop the list from being returned.
			try {
				if(rs != null){
					rs.close();
				}
				if(stmt != null){
					stmt.close();
				}
				if(pstmt != null){
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("GPDAO01: " + LogUtils.getExceptionMessage(e));
			}
		}
		return data;
	}

	@Override
	public void insertGPRSReceptedData(GPRSReceptedData data) throws Exception {
		PreparedStatement pstmt = null;

		try{
			// DATA is filled by the database's getDate() rather than from the object, so ten
			// columns take only nine placeholders.
			pstmt = getConnection().prepareStatement("INSERT INTO dbRECEPCAOGPRS(CD_CENTRAL, MSGRECEBIDA, DATA, TIPOMSGRECEBIDA, " +
					"NU_PORTA, TP_PROTOCOLO, CD_EMPRESA, NM_RECEPTORA_GPRS,  CD_CLIENTE,  CD_RECEPTOR_GPRS_INSTANCE ) " +
					"VALUES (?, ?, getDate(), ?, ?, ?, ?, ?, ?, ?) ");
			pstmt.setString(1, data.getIdCentral());
			pstmt.setString(2, data.getMessage());
			pstmt.setInt(3, data.getMessageType());
			pstmt.setInt(4, data.getPort());
			pstmt.setInt(5, data.getIdProtocol());

			// Company, receptor name and customer may be null; setNull writes SQL NULL, since
			// passing a null Long to setLong would fail on unboxing.
			if(data.getIdCompany() != null){
				pstmt.setLong(6, data.getIdCompany());
			}else{
				pstmt.setNull(6, Types.INTEGER);
			}

			if(data.getReceptorName() != null){
				pstmt.setString(7, data.getReceptorName());
			}else{
				pstmt.setNull(7, Types.VARCHAR);
			}

			if(data.getIdCustomer() != null){
				pstmt.setLong(8, data.getIdCustomer());
			}else{
				pstmt.setNull(8, Types.INTEGER);
			}
			pstmt.setString(9, data.getReceptorGPRSInstanceId());

			pstmt.execute();
			logger.debug("Inseriu na recepcao GPRS: " + data);
		}catch(Exception ex){
			// The whole object is logged before rethrowing so the row that failed can be found in
			// the log.
			logger.error("GPDAO02.dado recebido: " + data);
			throw ex;
		}finally{
			try{
				if(pstmt != null){
					pstmt.close();
				}
			}catch (SQLException ex) {
				logger.error("GPDAO02: " + LogUtils.getExceptionMessage(ex));
			}
		}
	}

	/**
	 * Recebe um result set com todos os campos que dovem eser populados em GPRSReceptedData e monta o objeto a partir dele
	 * @param rs
	 * @return GPRSReceptedData
	 * @throws Exception
	 */
	private GPRSReceptedData populateGPRSReceptedDataFromRS(ResultSet rs) throws Exception {
		GPRSReceptedData data = new GPRSReceptedData();

		data.setIdCentral(rs.getString("CD_CENTRAL"));
		data.setMessage(rs.getString("MSGRECEBIDA"));
		data.setMessageType(rs.getInt("TIPOMSGRECEBIDA"));
		data.setData(rs.getTimestamp("DATA"));
		data.setPort(rs.getInt("NU_PORTA"));
		// ID is kept on the object because deleteGPRSReceptedData later builds its delete list
		// from these values.
		data.setId(rs.getInt("ID"));
		data.setIdProtocol(rs.getInt("TP_PROTOCOLO"));

		// getLong returns 0 for SQL NULL, so both NULL and 0 leave idCompany unset on the object;
		// the same holds for CD_CLIENTE below.
		if(rs.getLong("CD_EMPRESA") > 0){
			data.setIdCompany(rs.getLong("CD_EMPRESA"));
		}

		data.setReceptorName(rs.getString("NM_RECEPTORA_GPRS"));

		if(rs.getLong("CD_CLIENTE") > 0){
			data.setIdCustomer(rs.getLong("CD_CLIENTE"));
		}

		return data;
	}

	@Override
	public void deleteGPRSReceptedData(List<GPRSReceptedData> receivedEvents) throws Exception {
		PreparedStatement pstmt = null;
		String ids = null;

		try{
			// For events with ids 5 and 9 this yields "0,5,9", which SQLGPRSReceptedData places
			// into the statement text instead of binding it as a parameter.
			ids = getIdsFromReceivedEvents(receivedEvents);
			pstmt = getConnection().prepareStatement(SQLGPRSReceptedData.mountSQLDeleteReceptedData(ids));
			pstmt.execute();

		}catch(Exception ex){
			throw ex;
		}finally{
			// This close is not wrapped, so unlike the other methods a close failure here reaches
			// the caller.
			if(pstmt!=null){
				pstmt.close();
			}
		}
	}

	/**
	 * Monta a lista de ids a serem passados como parametros no IN para buscar e deletar eventos
	 * @param receivedEvents
	 * @return String
	 */
	private String getIdsFromReceivedEvents(List<GPRSReceptedData> receivedEvents) {
		// Starting from "0" keeps the list non-empty: a null or empty list gives "0" alone, and
		// ids 5 and 9 give "0,5,9".
		String ids = "0";
		if(receivedEvents != null){
			for(GPRSReceptedData d : receivedEvents){
				ids+=","+d.getId();
			}
		}
		return ids;
	}	


	@Override
	public void updateNewReceptorGPRSInstanceId(String hashId, String centralId, Long companyId) throws SQLException {
		PreparedStatement pstmt = null;

		try{
			// Rows already on hashId are skipped, and NULL instance rows are taken explicitly
			// because != never matches NULL; the "? IS NULL" branch lets a null companyId match
			// rows whose CD_EMPRESA is NULL, which "=" alone never would.
			pstmt = getConnection().prepareStatement("UPDATE DBRECEPCAOGPRS SET CD_RECEPTOR_GPRS_INSTANCE = ? " +
					"WHERE (CD_RECEPTOR_GPRS_INSTANCE != ? OR CD_RECEPTOR_GPRS_INSTANCE IS NULL)" +
					" AND CD_CENTRAL = ? AND (CD_EMPRESA = ? OR (CD_EMPRESA IS NULL AND ? IS NULL))");

			pstmt.setString(1, hashId);
			pstmt.setString(2, hashId);
			pstmt.setString(3, centralId);

			// Both company placeholders get the same value, or both get NULL, so the two sides of
			// the OR see one companyId.
			if(companyId != null){
				pstmt.setLong(4, companyId);
				pstmt.setLong(5, companyId);
			}else{
				pstmt.setNull(4, Types.INTEGER);
				pstmt.setNull(5, Types.INTEGER);
			}

			int updatedRows = pstmt.executeUpdate();
			if(updatedRows > 0){
				logger.debug("Atualizou "+updatedRows+" linhas na dbRecepcaoGPRS para a central: "+centralId+" idEmpresa: "+companyId
						+" instancia: "+hashId);
			}	

		}catch(SQLException ex){
			logger.error("GPDAO02.dados recebidos: hashId = " + hashId + " centralId = " + centralId + " companyId = " + companyId);
			throw ex;
		}finally{
			try{
				if(pstmt != null){
					pstmt.close();
				}
			}catch (SQLException ex) {
				logger.error("GPDAO02: " + LogUtils.getExceptionMessage(ex));
			}
		}
	}

	@Override
	public void updateNewReceptorGPRSInstanceIdInCentrals(String hashId, String ids) throws Exception{
		PreparedStatement pstmt = null;

		try{
			// The statement text is built from the ids string, and the two placeholders set below
			// both receive hashId.
			pstmt = getConnection().prepareStatement(SQLGPRSReceptedData.mountSQLNewReceptorInstanceIdForCentrals(ids));
			pstmt.setString(1, hashId);
			pstmt.setString(2, hashId);
			pstmt.execute();
			logger.debug("Atualizou na recepcao GPRS a coluna: " + hashId);
		}catch(Exception ex){
			logger.error("GPDAO02.dados recebidos: hashId = " + hashId + " ids = " + ids);
			throw ex;
		}finally{
			try{
				if(pstmt != null){
					pstmt.close();
				}
			}catch (SQLException ex) {
				logger.error("GPDAO02: " + LogUtils.getExceptionMessage(ex));
			}
		}
	}

	@Override
	public int deleteOldAutenticationFailuresCommand(int timeout) throws SQLException {
		PreparedStatement pstmt =null;
		try{
			// Deletes rows of message type 11 or 13 whose DATEDIFF in minutes exceeds timeout:
			// with timeout 30, a row at 31 is removed and one at 30 stays; the return value is the
			// count deleted.
			pstmt = this.getConnection().prepareStatement("DELETE FROM DBRECEPCAOGPRS "
					+ "WHERE TIPOMSGRECEBIDA IN (11, 13) "
					+ "AND DATEDIFF(MINUTE, DATA, getdate()) > ?");
			pstmt.setInt(1, timeout);
			return pstmt.executeUpdate();
		}catch(SQLException ex){
			throw ex;
		}finally{
			if(pstmt != null){
				pstmt.close();
			}
		}
	}
}
