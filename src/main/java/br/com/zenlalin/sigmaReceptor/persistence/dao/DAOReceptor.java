/*
 * Reads and writes GPRS receiver configuration rows and lists companies, using the JDBC connection
 * supplied by the DAOBase parent. Both receptor reads share one join: each receiver row is joined
 * to the central table, to count the clients currently connected through its port, and to the
 * company table, for the company name. populateReceptorFromRS then turns each row into a concrete
 * Receptor chosen by its type code. Inserts and updates bind the same six columns in the same
 * order, and turn a unique-key violation on the port into PortAlreadyUsedException.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;
import br.com.zenlalin.util.I18NUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOReceptor extends DAOBase implements IDAOReceptor {
	
	static Logger LOGGER = LogManager.getLogger();
	
	public DAOReceptor() {
		
	}
	
	public DAOReceptor(Connection con){
		super(con);
	}

	@Override
	public Receptor getReceptorByPort(Integer port) {
		// The receiver port is stored as text, so the central's numeric port is converted to
		// VARCHAR for the join. The LEFT OUTER JOIN keeps receivers with no matching central, and
		// COUNT of C.CD_CLIENTE then yields 0 because it skips the nulls. Only centrals with all
		// three flags set to 1 are counted.
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		query.append(" R.NM_PORTA,");
		query.append(" R.NM_NOME,");
		query.append(" R.CD_RECEPTORA_GPRS,");
		query.append(" R.CD_EMPRESA,");
		query.append(" R.TP_RECEPTORA,");
		query.append(" R.NM_NOME,");
		query.append(" R.NM_SENHA_CONTROLE,");
		query.append(" R.NM_PORTA_CONTROLE,");
		query.append(" E.NM_RAZAO_SOCIAL AS NOME_EMPRESA,");
		query.append(" COUNT(C.CD_CLIENTE) AS NUMERO_CONECTADOS");
		query.append(" FROM RECEPTORA_GPRS R WITH(NOLOCK)");
		query.append(" LEFT OUTER JOIN DBCENTRAL C WITH(NOLOCK) ON");
		query.append(" (R.NM_PORTA = CONVERT(VARCHAR(100), C.NU_PORTA_GPRS)");
		query.append(" AND C.STLIBERACAOIMEI=1 AND C.CTRL_CENTRAL = 1 AND C.STCONEXAOGPRS = 1)");
		query.append(" LEFT OUTER JOIN EMPRESA E WITH(NOLOCK) ON R.CD_EMPRESA = E.CD_EMPRESA");
		query.append(" WHERE R.NM_PORTA = ?");
		// Every non-aggregated column in the select list must also appear in the GROUP BY, so a
		// column added to the SELECT has to be added here too, or the query fails.
		query.append(" GROUP BY");
		query.append(" R.NM_PORTA,");
		query.append(" R.NM_NOME,");
		query.append(" R.CD_RECEPTORA_GPRS,");
		query.append(" R.CD_EMPRESA,");
		query.append(" R.TP_RECEPTORA,");
		query.append(" R.NM_NOME,");
		query.append(" R.NM_SENHA_CONTROLE,");
		query.append(" R.NM_PORTA_CONTROLE,");
		query.append(" E.NM_RAZAO_SOCIAL");
		
		try(PreparedStatement stmt = getConnection().prepareStatement(query.toString()))
		{
			// The port is bound as a string to match the text column; for example, port 9000 is
			// sent as "9000".
			stmt.setString(1, String.valueOf(port));
			
			ResultSet rs = stmt.executeQuery();
			
			// Only the first row is read; when no receiver has this port the method returns null
			// instead of throwing.
			if(rs.next())
				return populateReceptorFromRS(rs);
			else return null;
		}
		catch(Exception ex){
			// Any failure, checked or not, is logged and rethrown as an unchecked
			// RuntimeException, so callers do not have to declare SQLException.
			logger.error("REDAO01:" + LogUtils.getExceptionMessage(ex));
			throw new RuntimeException(ex);
		}
	}
	
	@Override
	public List<Receptor> getAllReceptors() throws Exception {
				
		List<Receptor> receptors = new ArrayList<Receptor>();

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			StringBuilder query = new StringBuilder();
			query.append("SELECT ");
			query.append("R.NM_PORTA,");
			query.append("R.NM_NOME,");
			query.append("R.CD_RECEPTORA_GPRS,");
			query.append("R.CD_EMPRESA,");
			query.append("R.TP_RECEPTORA,");
			query.append("R.NM_NOME,");
			query.append("R.NM_SENHA_CONTROLE,");
			query.append("R.NM_PORTA_CONTROLE,");
			query.append("E.NM_RAZAO_SOCIAL AS NOME_EMPRESA,");
			query.append("COUNT(C.CD_CLIENTE)");
			query.append("AS NUMERO_CONECTADOS");
			query.append(" FROM RECEPTORA_GPRS R WITH(NOLOCK)");
			query.append(" LEFT OUTER JOIN DBCENTRAL C WITH(NOLOCK) ON");
			query.append(" (R.NM_PORTA = CONVERT(VARCHAR(100), C.NU_PORTA_GPRS)");
			query.append(" AND C.STLIBERACAOIMEI=1 AND C.CTRL_CENTRAL = 1 AND C.STCONEXAOGPRS = 1)");
			query.append("LEFT OUTER JOIN EMPRESA E WITH(NOLOCK) ON R.CD_EMPRESA = E.CD_EMPRESA ");
			query.append("GROUP BY");
			query.append(" R.NM_PORTA,");
			query.append(" R.NM_NOME,");
			query.append(" R.CD_RECEPTORA_GPRS,");
			query.append(" R.CD_EMPRESA,");
			query.append(" R.TP_RECEPTORA,");
			query.append(" R.NM_NOME,");
			query.append(" R.NM_SENHA_CONTROLE,");
			query.append(" R.NM_PORTA_CONTROLE,");
			query.append(" E.NM_RAZAO_SOCIAL");
			// Same join and grouping as getReceptorByPort but without the port filter; rows come
			// back ordered by receiver id.
			query.append(" ORDER BY CD_RECEPTORA_GPRS");
			
			stmt = getConnection().prepareStatement(query.toString());
			rs = stmt.executeQuery();

			while (rs.next()) {
				// A row that throws InvalidReceptorTypeException or a NullPointerException while
				// being mapped is logged and skipped, so one bad configuration does not stop the
				// others from loading. SQL errors still reach the outer catch and abort the whole
				// list.
				try {
					Receptor receptor = populateReceptorFromRS(rs);
					receptors.add(receptor);
				} catch (NullPointerException | InvalidReceptorTypeException e) {
					// On error populating the receptor ignores that
					// configuration
					logger.error("REDAO06: " + e.getMessage());
				}
			}
		} catch (Exception ex) {
			logger.error("REDAO01:" + LogUtils.getExceptionMessage(ex));
			throw ex;
		} finally {
			// The result set is closed before its statement, and a failure while closing is only
			// logged, so it cannot replace the returned list or an earlier exception.
			try {
				if (rs != null) {
					rs.close();
				}
				if (stmt != null) {
					stmt.close();
				}
			} catch (Exception e) {
				logger.error("REDAO01:" + LogUtils.getExceptionMessage(e));
			}
		}
		return receptors;
	}
	
	private Receptor populateReceptorFromRS(ResultSet rs) throws SQLException, InvalidReceptorTypeException {
		// The stored type code picks the concrete Receptor subclass through the factory; an
		// InvalidReceptorTypeException from this step is what getAllReceptors treats as a
		// skippable row.
		Receptor receptor = ReceptorFactory.createReceptor (ReceptorType.getReceptorType(rs.getInt("TP_RECEPTORA")));
		receptor.setName(rs.getString("NM_NOME"));
		receptor.setPort(rs.getInt("NM_PORTA"));
		// JDBC getLong and getInt return 0 for SQL NULL. A receiver without a company therefore
		// still gets a Company, with id 0 and a null name, and a receiver without a control port
		// gets port 0.
		receptor.setCompany(new Company(rs.getLong("CD_EMPRESA"), rs.getString("NOME_EMPRESA")));
		receptor.setNumberConnected(rs.getInt("NUMERO_CONECTADOS"));
		receptor.setId(rs.getLong("CD_RECEPTORA_GPRS"));
		receptor.setViawebPassword(rs.getString("NM_SENHA_CONTROLE"));
		receptor.setViawebPort(rs.getInt("NM_PORTA_CONTROLE"));
		return receptor;
	}

	@Override
	public void insertReceptor(Receptor receptor) throws SQLException, PortAlreadyUsedException {
		PreparedStatement pstmt = null;
		try {
			pstmt = getConnection().prepareStatement("INSERT INTO RECEPTORA_GPRS (TP_RECEPTORA, NM_PORTA, CD_EMPRESA, NM_NOME, NM_SENHA_CONTROLE, NM_PORTA_CONTROLE) VALUES (?, ?, ?, ?, ?, ?)");
			pstmt.setInt(1, receptor.getType().getValue());
			pstmt.setInt(2, receptor.getPort());
			// A company without an id is stored as NULL instead of failing on unboxing; the
			// receptor must still hold a non-null Company.
			if (receptor.getCompany().getId() != null){
				pstmt.setLong(3, receptor.getCompany().getId());
			}else{
				pstmt.setNull(3, java.sql.Types.INTEGER);
			}pstmt.setString(4, receptor.getName());
			// Only VIAWEB receivers keep a control password and port; for every other type both
			// columns are written as NULL.
			if (receptor.getType() == ReceptorType.VIAWEB) {
				pstmt.setString(5, receptor.getViawebPassword());
				pstmt.setInt(6, receptor.getViawebPort());
			}
			else {
				pstmt.setNull(5, java.sql.Types.VARCHAR);
				pstmt.setNull(6, java.sql.Types.INTEGER);
			}
			pstmt.execute();			
		
		} catch (SQLException e) {
			logger.error("REDAO02: "+ e.getMessage());
			// The unique key on the port is recognised by its constraint name inside the driver
			// message and turned into a localized PortAlreadyUsedException. Any other SQL error is
			// rethrown as is.
			if(e.getMessage().indexOf("AKRECEPTORAGPRS01") > -1){
				throw new PortAlreadyUsedException(I18NUtils.getString(I18N_N_Z.RECEIVER_ALREADY_REGISTERED_FOR_PORT));
			}else{
				throw e;
			}
		}
		finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				logger.error("REDAO02: "+LogUtils.getExceptionMessage(e)); 
			}
		}
	}

	@Override
	public void updateReceptor(Receptor receptor, Integer oldPort) throws SQLException, PortAlreadyUsedException {
		PreparedStatement pstmt = null;
		try {
			// The row is matched by receiver id, so the port itself may change here; the bindings
			// follow the same order and NULL rules as insertReceptor.
			pstmt = getConnection().prepareStatement("UPDATE RECEPTORA_GPRS SET TP_RECEPTORA = ? , NM_PORTA = ?, CD_EMPRESA = ?, NM_NOME = ?, NM_SENHA_CONTROLE =?, NM_PORTA_CONTROLE = ? WHERE CD_RECEPTORA_GPRS = ?");
			pstmt.setInt(1, receptor.getType().getValue());
			pstmt.setInt(2, receptor.getPort());
			if (receptor.getCompany().getId() != null){
				pstmt.setLong(3, receptor.getCompany().getId());
			}else{
				pstmt.setNull(3, java.sql.Types.INTEGER);
			}
			pstmt.setString(4, receptor.getName());
			if (receptor.getType() == ReceptorType.VIAWEB) {
				pstmt.setString(5, receptor.getViawebPassword());
				pstmt.setInt(6, receptor.getViawebPort());
			}
			else {
				pstmt.setNull(5, java.sql.Types.VARCHAR);
				pstmt.setNull(6, java.sql.Types.INTEGER);
			}
			pstmt.setLong(7, receptor.getId());
			pstmt.execute();
			
			
		} catch (SQLException e) {
				// Unlike insertReceptor, this path does not log the SQL error before mapping or
				// rethrowing it.
				if(e.getMessage().indexOf("AKRECEPTORAGPRS01")>-1){
					throw new PortAlreadyUsedException(I18NUtils.getString(I18N_N_Z.RECEIVER_ALREADY_REGISTERED_FOR_PORT));
				}else{
					throw e;
				}
			
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				logger.error("REDAO03: "+LogUtils.getExceptionMessage(e));
			}
		}
	}

	@Override
	public void deleteReceptor(Long id) throws SQLException {
		PreparedStatement pstmt = null;
		try {
			
			pstmt = getConnection().prepareStatement("DELETE FROM RECEPTORA_GPRS WHERE CD_RECEPTORA_GPRS = ?");
			// setLong unboxes the id, so a null id throws NullPointerException before the
			// statement runs. Deleting an id that does not exist affects no rows and raises
			// nothing.
			pstmt.setLong(1, id);
			pstmt.execute();
				
		} catch (SQLException e) {
			throw e;
		} finally {
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception e) {
				logger.error("REDAO04: "+LogUtils.getExceptionMessage(e));
			}
		}
	}



	@Override
	public List<Company> getAllCompanies() throws Exception {
		
		ArrayList<Company> companies = new ArrayList<Company>();
		Statement stmt = null;
		ResultSet rs = null;
		// Companies come back in alphabetical order of NM_RAZAO_SOCIAL; an empty table yields an
		// empty list, not null.
		String query = "SELECT CD_EMPRESA, NM_RAZAO_SOCIAL FROM EMPRESA ORDER BY NM_RAZAO_SOCIAL";
		try {
			stmt = getConnection().createStatement();
			rs = stmt.executeQuery(query);		
			Company c = null;
			while(rs.next()){

				c = new Company(rs.getLong("CD_EMPRESA"), rs.getString("NM_RAZAO_SOCIAL"));
				companies.add(c);
			} 
		}catch(Exception ex){
			// The driver message goes through TranslateError only for the log entry; the caller
			// receives the original exception.
			logger.error("REDAO05:" + TranslateError.translateError(ex.getMessage()));
			throw ex;
		}
		finally{
			try {
		         if(rs != null)
		        	 rs.close();
		         if(stmt != null)
		        	 stmt.close(); 
		      }catch(Exception e){
		    	  logger.error("REDAO05:"+LogUtils.getExceptionMessage(e));
		     }
		}	
		return companies;
	}
	
}
