/*
 * SQL for COMANDO_GPRS_MY_SECURITY. It fetches unsent commands for one receptor instance, flags a
 * command as sent by id, and stores a response on the commands of given centrals and command
 * types.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

public class SQLMySecurityCommand 
{
	/**
	 * The instance parameter and the STCONEXAOGPRS = 1 test apply only to the first group of
	 * receptor types. Types 26, 29 and 35 are returned whatever their connection state or
	 * instance.
	 */
	public static String GET_NOT_SENT_COMMANDS 				= "SELECT CMD.*,C.TP_RECEPTORA_GPRS,C.ID_CENTRAL, C.ID_EMPRESA " +
			  													  "FROM COMANDO_GPRS_MY_SECURITY CMD " +
			  													  "INNER JOIN DBCENTRAL C WITH(NOLOCK) ON CMD.CD_CLIENTE = C.CD_CLIENTE " +
			  													  "WHERE FG_ENVIADO = 0 AND CTRL_CENTRAL = 1 AND STLIBERACAOIMEI = 1 AND TP_RECEPTORA_GPRS IS NOT NULL " +
			  													  "AND ( " +
			  													  "     (C.STCONEXAOGPRS = 1 AND C.TP_RECEPTORA_GPRS IN (5, 7, 10, 14, 15, 18, 20, 1, 21, 22, 23, 27, 28, 30, 31, 33, 36) AND C.CD_RECEPTOR_GPRS_INSTANCE = ?) OR " +
			  													  "       C.TP_RECEPTORA_GPRS IN (26, 29, 35) " +
			  													  ") " +
			  													  "ORDER BY CD_COMANDO_GPRS_MY_SECURITY ";

	public static String MARK_AS_SENT 						= "UPDATE COMANDO_GPRS_MY_SECURITY SET FG_ENVIADO = 1 WHERE CD_COMANDO_GPRS_MY_SECURITY = ?";
	
	public static String updateCommandResponse(MySecurityCommandResponse response)
	{
		String update = "UPDATE COMANDO_GPRS_MY_SECURITY "
						+ "SET NM_RESPOSTA = ? "
					    + "WHERE CD_CLIENTE IN (";
		
		update += Utils.getCentralIds(response.getCentrals());
		
		update += ") AND TP_COMANDO IN(";
		
		// Command types are matched by enum ordinal, so reordering MySecurityCommandType changes
		// which rows match.
		for(MySecurityCommandType type : response.getTypes())
		{
			update += type.ordinal() + ",";
		}
		
		// The -1 closes the list after the trailing comma and matches no ordinal, so an empty type
		// list still yields valid SQL: IN(-1).
		update += "-1)";
		
		return update;
	}
}
