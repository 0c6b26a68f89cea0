/*
 * Builds the SQL that runs a per-client queue of outgoing GPRS commands in BUFFER_COMANDOS_GPRS.
 * Commands enter with zero attempts. GET_COMMANDS picks the lowest-id row per client once it is
 * new or was last tried more than 60 seconds ago, and mountUpdateCommands bumps the attempt count
 * of the picked ids. GET_EXPIRED_COMMANDS finds rows with five or more attempts, and the delete
 * statements remove rows by id.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLCommand 
{
	/**
	 * Attempts start at 0 and DT_ULTIMA_TENTATIVA at insert time. Parameters are command text,
	 * client, receptor type and file bytes.
	 */
	public final static String INSERT_COMMAND                  	= "INSERT INTO BUFFER_COMANDOS_GPRS" +
																		"(NM_COMANDO, CD_CLIENTE" +
																		",TP_RECEPTORA_GPRS," +
																		" NU_TENTATIVAS," +
																		"DT_ULTIMA_TENTATIVA," +
																		" BN_ARQUIVO) VALUES" +
																		" (?, ?, ?, 0, getDate()," +
																		"?)";

	/**
	 * MIN(CD_BUFFER_COMANDOS) per client returns only each client's lowest-id command. Example: a
	 * row with 2 attempts tried 30 seconds ago is skipped, and at 61 seconds it is returned again.
	 */
	public final static String GET_COMMANDS						= "SELECT CD_BUFFER_COMANDOS, C.ID_CENTRAL, NM_COMANDO, NU_TENTATIVAS, DT_ULTIMA_TENTATIVA, " +
																" B.TP_RECEPTORA_GPRS, C.ID_EMPRESA, " +
																" BN_ARQUIVO" +
																" FROM BUFFER_COMANDOS_GPRS B INNER JOIN DBCENTRAL C WITH(NOLOCK) ON B.CD_CLIENTE = C.CD_CLIENTE" +
																" WHERE CD_BUFFER_COMANDOS IN" +
																" (SELECT MIN(CD_BUFFER_COMANDOS) " +
																" FROM BUFFER_COMANDOS_GPRS" +
																" GROUP BY CD_CLIENTE)" +
																" AND (DATEDIFF(ss,DT_ULTIMA_TENTATIVA,getDate())>60" +
																" OR" +
																" NU_TENTATIVAS = 0)";

	/**
	 * This query is not limited to the lowest id per client, so it can return several commands of
	 * one client.
	 */
	public final static String GET_EXPIRED_COMMANDS				= "SELECT CD_BUFFER_COMANDOS, C.ID_CENTRAL, NM_COMANDO, NU_TENTATIVAS, DT_ULTIMA_TENTATIVA, " +
																" B.TP_RECEPTORA_GPRS, C.ID_EMPRESA" +
																" FROM BUFFER_COMANDOS_GPRS B INNER JOIN DBCENTRAL C WITH(NOLOCK) " +
																" ON B.CD_CLIENTE = C.CD_CLIENTE" +
																" WHERE NU_TENTATIVAS >= 5" +
																" AND DATEDIFF(ss,DT_ULTIMA_TENTATIVA,getDate())>60";


	public final static String GET_FILE 						= "SELECT BN_ARQUIVO FROM BUFFER_COMANDOS_GPRS WHERE CD_BUFFER_COMANDOS = ?";


	public final static String DELETE_ALL                       	= "DELETE FROM BUFFER_COMANDOS_GPRS";

	public final static String UPDATE_DATA_ULTIMA_TENTATIVA 	= "UPDATE  BUFFER_COMANDOS_GPRS SET DT_ULTIMA_TENTATIVA = getDate()" +
																	" WHERE CD_BUFFER_COMANDOS = ?";

	public final static String DELETE_COMMAND 					= " DELETE FROM BUFFER_COMANDOS_GPRS WHERE CD_BUFFER_COMANDOS = ?";

	/**
	 * ids goes into the IN list as-is, so it must already be a comma-separated list of numeric
	 * ids. An empty string yields IN (), which SQL Server rejects.
	 */
	public static final String mountUpdateCommands(String ids)
	{
		String sql = "UPDATE BUFFER_COMANDOS_GPRS SET NU_TENTATIVAS = NU_TENTATIVAS + 1, DT_ULTIMA_TENTATIVA = getDate()"
						+ " WHERE CD_BUFFER_COMANDOS in ("+ids+")";
		return sql;
	}

	public static final String mountDeleteCommands(String ids)
	{
		String sql = "DELETE FROM BUFFER_COMANDOS_GPRS WHERE CD_BUFFER_COMANDOS IN  ("+ids+")";
		return sql;
	}

	/**
	 * Here ids are client codes. Only the single smallest command id across all those clients is
	 * deleted, not one per client.
	 */
	public static String mountDeleteCommand(String ids)
	{
		return "DELETE FROM BUFFER_COMANDOS_GPRS WHERE CD_BUFFER_COMANDOS = " +
				"(SELECT MIN(CD_BUFFER_COMANDOS) FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE in ("+ids+"))";
	}

}
