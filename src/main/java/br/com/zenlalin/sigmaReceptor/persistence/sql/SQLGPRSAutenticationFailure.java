/*
 * Builds SQL for FALHA_AUTENTIC_GPRS, whose rows carry a central id, IMEI, failure type, port,
 * company and receptor instance. Fixed strings take positional parameters. The mount methods
 * instead write central id, IMEI and company straight into the text: strings are quoted through
 * escapeLiteral, and null fields are matched with IS NULL. Listing queries keep rows whose last
 * connection falls within the last two days, and GET_OLD_AUTENTIC_FAILURES returns the older ones.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class SQLGPRSAutenticationFailure 
{
	/**
	 * Inserts with DT_ULTIMA_CONEXAO set to now and FG_CONECTADO fixed at 1, and the trailing
	 * SELECT SCOPE_IDENTITY() returns the new id. Parameter order is central, IMEI, failure type,
	 * port, receptor type, company, then receptor instance.
	 */
	public final static String 	INSERT_AUTENTICATION_FAILURE 		=   "INSERT INTO FALHA_AUTENTIC_GPRS" +
																    		" (CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO," +
																    		" TP_FALHA, NU_PORTA, TP_RECEPTORA_GPRS," +
																    		" CD_EMPRESA, FG_CONECTADO," +
																    		" CD_RECEPTOR_GPRS_INSTANCE) VALUES (?,?," +
																    		"getDate(),?,?,?,?,1,?); " +
																    "SELECT SCOPE_IDENTITY();";

	/**
	 * The window is relative to the current time: run at noon, it includes rows back to noon two
	 * days earlier. The LEFT joins keep rows with no matching company or instance, leaving those
	 * columns null.
	 */
	public final static String 	SELECT_AUTENTIC_FAILURES_BY_PORT  	=  	"SELECT  CD_FALHA_AUT_GPRS, CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO, TP_FALHA, NU_PORTA, " +
															    			" TP_RECEPTORA_GPRS, FG_CONECTADO, A.CD_EMPRESA," +
															    			" E.NM_RAZAO_SOCIAL, RI.NM_HOSTNAME, RI.NM_MAC," +
															    			" A.CD_RECEPTOR_GPRS_INSTANCE FROM FALHA_AUTENTIC_GPRS  A" +
															    			" LEFT OUTER JOIN EMPRESA E WITH (NOLOCK)" +
															    			" ON A.CD_EMPRESA = E.CD_EMPRESA " +
															    			" LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI" +
															    			" ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE)" +
															    			" WHERE DT_ULTIMA_CONEXAO >= DATEADD(DD,-2,GETDATE())" +
															    			" AND NU_PORTA = ? " +
															    			" ORDER BY DT_ULTIMA_CONEXAO DESC";

	/**
	 * Returns one count per pair of receptor type and connected flag, within the same two-day
	 * window.
	 */
	public final static String 	SELECT_STATUS_AUTH_FAILURES 		= 	"SELECT TP_RECEPTORA_GPRS, FG_CONECTADO, count(1) NUMBER " +
																			"FROM FALHA_AUTENTIC_GPRS where DT_ULTIMA_CONEXAO >= DATEADD(DD,-2,GETDATE()) GROUP BY TP_RECEPTORA_GPRS, FG_CONECTADO";

	public final static String 	SELECT_BY_ID 						= 	"SELECT CD_FALHA_AUT_GPRS, CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO, " +
																  			"TP_FALHA, NU_PORTA, TP_RECEPTORA_GPRS, FG_CONECTADO, " +
																  			"RI.NM_HOSTNAME, RI.NM_MAC, A.CD_RECEPTOR_GPRS_INSTANCE  " +
																  			"FROM FALHA_AUTENTIC_GPRS A " +
																  			"LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI " +
																  			"ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE)  " +
																  			"WHERE CD_FALHA_AUT_GPRS = ?";

	/**
	 * The strict < makes this the complement of the two-day window, so a row with a date falls in
	 * one set or the other, never both.
	 */
	public final static String 	GET_OLD_AUTENTIC_FAILURES 			=   "SELECT CD_FALHA_AUT_GPRS, CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO, TP_FALHA, " +
																    		"NU_PORTA, TP_RECEPTORA_GPRS,  FG_CONECTADO, E.CD_EMPRESA, E.NM_RAZAO_SOCIAL,  " +
																    		"RI.NM_HOSTNAME, RI.NM_MAC, A.CD_RECEPTOR_GPRS_INSTANCE " +
																    		"FROM FALHA_AUTENTIC_GPRS  A " +
																    		"LEFT OUTER JOIN EMPRESA E WITH (NOLOCK) " +
																    		"ON A.CD_EMPRESA = E.CD_EMPRESA  " +
																    		"LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI " +
																    		"ON (A.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE) " +
																    		"WHERE DT_ULTIMA_CONEXAO < DATEADD(DD,-2,GETDATE()) ";

	public final static String 	INITIALIZE_CONNECTION_STATUS 		=   "UPDATE FALHA_AUTENTIC_GPRS SET FG_CONECTADO = 0 WHERE CD_RECEPTOR_GPRS_INSTANCE = ?";


	// Doubles single quotes so the value stays inside its SQL string literal
	private static String escapeLiteral(Object value)
	{
		// Example: O'Neil becomes O''Neil. Callers only pass non-null values; String.valueOf would
		// turn null into the text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Looks up a failure's id by its identifying fields. WHERE 1=1 lets every condition be
	 * appended with AND, and each null field becomes IS NULL so that a stored NULL still matches.
	 */
	public final static String mountGetIdFailure(GPRSAutenticationFailure gprsAutenticationFailure)
	{
		String sql = "SELECT CD_FALHA_AUT_GPRS FROM FALHA_AUTENTIC_GPRS WITH(NOLOCK) "
				+ "WHERE 1=1 ";

		// For LINEAR_HCS the central id is left out, so the match rests on IMEI and company alone.
		// Example: IMEI 123 and company 4 give WHERE 1=1 AND IMEI = '123' AND CD_EMPRESA = 4.
		if(!ReceptorType.LINEAR_HCS.equals(gprsAutenticationFailure.getReceptorType()))
		{
			if(gprsAutenticationFailure.getIdCentral()!=null)
			{
				sql = sql + " AND CD_CENTRAL = '"+escapeLiteral(gprsAutenticationFailure.getIdCentral())+"' ";
			}
			else
			{
				sql = sql + " AND CD_CENTRAL IS NULL";
			}
		}

		if(gprsAutenticationFailure.getImei()!=null)
		{
			sql = sql + " AND IMEI = '"+escapeLiteral(gprsAutenticationFailure.getImei())+"' ";
		}
		else
		{
			sql = sql + " AND IMEI IS NULL ";
		}

		// Company narrows the match only when it is positive. A null or 0 company lets rows of any
		// company match.
		if(gprsAutenticationFailure.getIdCompany()!=null && gprsAutenticationFailure.getIdCompany()>0)
		{
			sql = sql + " AND CD_EMPRESA = " +  gprsAutenticationFailure.getIdCompany();
		}

		return sql;
	}


	/**
	 * Matches the same way as mountGetIdFailure, except that the central id is always part of the
	 * condition, whatever the receptor type.
	 */
	public final static String mountDeleteFailure(GPRSAutenticationFailure gprsAutenticationFailure)
	{
		String sql = "DELETE FROM FALHA_AUTENTIC_GPRS "
				+ "WHERE 1=1 ";


		if(gprsAutenticationFailure.getIdCentral()!=null)
		{
			sql = sql + " AND CD_CENTRAL = '"+escapeLiteral(gprsAutenticationFailure.getIdCentral())+"' ";
		}
		else
		{
			sql = sql + " AND CD_CENTRAL IS NULL";
		}


		if(gprsAutenticationFailure.getImei()!=null)
		{
			sql = sql + " AND IMEI = '"+escapeLiteral(gprsAutenticationFailure.getImei())+"' ";
		}
		else
		{
			sql = sql + " AND IMEI IS NULL ";
		}

		if(gprsAutenticationFailure.getIdCompany()!=null && gprsAutenticationFailure.getIdCompany()>0)
		{
			sql = sql + " AND CD_EMPRESA = " +  gprsAutenticationFailure.getIdCompany();
		}

		return sql;
	}

	/**
	 * The placeholders bind failure type, port and receptor type, then the row id in the WHERE
	 * clause, in that order. Central id, IMEI and instance are written into the text.
	 */
	public final static String mountUpdateFailure(GPRSAutenticationFailure gprsAutenticationFailure)
	{
		String sql = "UPDATE FALHA_AUTENTIC_GPRS SET DT_ULTIMA_CONEXAO = getDate()," +
				" TP_FALHA = ?, NU_PORTA = ?, TP_RECEPTORA_GPRS = ?, FG_CONECTADO = 1 ";
		if(gprsAutenticationFailure.getIdCentral()!=null)
		{
			sql = sql + ", CD_CENTRAL = '"+escapeLiteral(gprsAutenticationFailure.getIdCentral())+"' ";
		}
		else
		{
			sql = sql + ", CD_CENTRAL = NULL";
		}

		if(gprsAutenticationFailure.getImei()!=null)
		{
			sql = sql + ", IMEI = '"+escapeLiteral(gprsAutenticationFailure.getImei())+"' ";
		}
		else
		{
			sql = sql + ", IMEI = NULL ";
		}
		// getReceptorGRPSInstance() must be non-null here. When its hash id is null, the stored
		// instance column keeps its old value.
		if(gprsAutenticationFailure.getReceptorGRPSInstance().getHashId()!=null)
		{
			sql = sql + ", CD_RECEPTOR_GPRS_INSTANCE = '"+escapeLiteral(gprsAutenticationFailure.getReceptorGRPSInstance().getHashId())+"' ";
		}

		// The IMEI fragment and the optional instance fragment both end in a space, so WHERE stays
		// separated from the SET list.
		sql = sql + "WHERE CD_FALHA_AUT_GPRS = ? ";

		if(gprsAutenticationFailure.getIdCompany()!=null && gprsAutenticationFailure.getIdCompany()>0)
		{
			sql = sql + " AND CD_EMPRESA = " +  gprsAutenticationFailure.getIdCompany();
		}

		return sql;

	}

	/**
	 * TOP caps the rows at Config.getMaxGPRSAutenticationFailures(). The filter's company text is
	 * appended raw between the date condition and ORDER BY, so it must either be empty or continue
	 * the WHERE clause, for example starting with AND.
	 */
	public static final String mountGetAllAuthenticationFailures(ConnectionListFilter connectionListFilter)
	{
		String sql = 	"SELECT TOP " + Config.getMaxGPRSAutenticationFailures()+ " CD_FALHA_AUT_GPRS, CD_CENTRAL, IMEI, DT_ULTIMA_CONEXAO, TP_FALHA, NU_PORTA, " +
				" TP_RECEPTORA_GPRS, FG_CONECTADO, " +
				" C.CD_EMPRESA, " +
				" C.CD_RECEPTOR_GPRS_INSTANCE, " +
				" E.NM_RAZAO_SOCIAL, " +
				" RI.NM_HOSTNAME, RI.NM_MAC " +
				" FROM FALHA_AUTENTIC_GPRS  C" +
				" LEFT OUTER JOIN EMPRESA E WITH (NOLOCK) " +
				"ON C.CD_EMPRESA = E.CD_EMPRESA " +
				" LEFT OUTER JOIN RECEPTOR_GPRS_INSTANCE RI " +
				"ON (C.CD_RECEPTOR_GPRS_INSTANCE = RI.CD_RECEPTOR_GPRS_INSTANCE)" +
				" WHERE DT_ULTIMA_CONEXAO >= DATEADD(DD,-2,GETDATE()) "+
				connectionListFilter.getCompanyQueryAuthenticationFailure() +" ORDER BY DT_ULTIMA_CONEXAO DESC";

		return sql;
	}


	/**
	 * The only placeholder binds the new FG_CONECTADO value. The central id is matched for every
	 * receptor type, and every row sharing that central, IMEI and company is updated.
	 */
	public static final String mountUpdateConnectionStatus(GPRSAutenticationFailure gprsAutenticationFailure)
	{
		String sql = "UPDATE FALHA_AUTENTIC_GPRS SET FG_CONECTADO = ? WHERE 1=1 ";

		if(gprsAutenticationFailure.getIdCentral()==null)
		{
			sql = sql + " AND CD_CENTRAL IS NULL";
		}
		else
		{
			sql = sql + " AND CD_CENTRAL = '"+escapeLiteral(gprsAutenticationFailure.getIdCentral())+"'";
		}

		if(gprsAutenticationFailure.getImei()==null)
		{
			sql = sql + " AND IMEI IS NULL";
		}
		else
		{
			sql = sql + " AND IMEI = '"+escapeLiteral(gprsAutenticationFailure.getImei())+"'";
		}

		if(gprsAutenticationFailure.getIdCompany()!=null && gprsAutenticationFailure.getIdCompany()>0)
		{
			sql = sql + " AND CD_EMPRESA = " +  gprsAutenticationFailure.getIdCompany();
		}

		return sql;
	}


	/**
	 * ids is inserted verbatim as the IN list of failure ids.
	 */
	public static final String mountDeleteFailures(String ids)
	{
		return "DELETE FROM FALHA_AUTENTIC_GPRS WHERE CD_FALHA_AUT_GPRS IN (" + ids + " )";
	}

}
