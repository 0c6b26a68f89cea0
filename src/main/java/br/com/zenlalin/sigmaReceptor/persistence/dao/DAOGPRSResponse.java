/*
 * Reads, inserts and purges queued GPRS responses in table RESPOSTA_GPRS on the connection DAOBase
 * supplies. Reads filter by receptor type with SQL text from SQLGPRSResponse, inserts take the
 * database clock as their time, and the purge removes rows two days old or older; SQL failures
 * reach the caller.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSResponse;
import br.com.zenlalin.sigmaReceptor.persistence.sql.SQLGPRSResponse;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DAOGPRSResponse extends DAOBase implements IDAOGPRSResponse {
	
	@Override
	public List<GPRSResponse> getByReceptorTypes(List<ReceptorType> receptorTypes) throws Exception {
		
		ArrayList<GPRSResponse> list = new ArrayList<GPRSResponse>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try{
			pstmt = this.getConnection().prepareStatement(SQLGPRSResponse.getByReceptorTypes(receptorTypes));
			// Each type's numeric value is bound in list order to placeholders 1 to n, so the
			// built SQL holds one placeholder per listed type.
			for (int i = 0; i < receptorTypes.size(); i++) {
				pstmt.setInt(i+1, receptorTypes.get(i).getValue());
			}
			
			rs = pstmt.executeQuery();

			while(rs.next()){
				
				list.add(populateFromRS(rs));
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			
			if(pstmt != null){
				pstmt.close();
			}
			
			if(rs != null){
				rs.close();
			}
		}
		return list;
	}

	@Override
	public void insert(GPRSResponse response) throws Exception {
		PreparedStatement pstmt = null;

		try{
			pstmt = this.getConnection().prepareStatement("INSERT INTO RESPOSTA_GPRS (CD_CLIENTE, DATA, MENSAGEM, TIPO_RECEPTORA)"
					+ " VALUES (?, getDate(), ?, ?) ");
			pstmt.setInt(1, response.getCdCliente());
			pstmt.setString(2, response.getMensagem());
			pstmt.setInt(3, response.getTipoReceptora());

			pstmt.execute();

		}catch(Exception ex){
			throw ex;
		}finally{
			if(pstmt != null){
				pstmt.close();
			}
		}

	}

	@Override
	public void delete() throws Exception {
		
		PreparedStatement pstmt = null;
		try{
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// The cutoff is the JVM's current time minus two calendar days: run at 10:00 on the
			// 12th, it deletes rows stamped at or before 10:00 on the 10th.
			cal.add(Calendar.DATE, -2);
			pstmt = this.getConnection().prepareStatement("DELETE FROM RESPOSTA_GPRS WHERE DATA <= ?");
			pstmt.setTimestamp(1, new Timestamp(cal.getTimeInMillis()));
			pstmt.execute();

		}catch(Exception ex){
			throw ex;
		}finally{
			if(pstmt !=null)
				pstmt.close();
		}
	}
	
	private GPRSResponse populateFromRS(ResultSet rs) throws Exception{
		GPRSResponse data = new GPRSResponse();
		data.setId(rs.getInt("ID"));
		data.setCdCliente(rs.getInt("CD_CLIENTE"));
		data.setData(rs.getDate("DATA"));
		data.setMensagem(rs.getString("MENSAGEM"));
		data.setTipoReceptora(rs.getInt("TIPO_RECEPTORA"));
		return data;
	}
}
