/*
 * Holds SQL for DBRECEPCAOGPRS, which stores received GPRS messages. Rows are inserted with the
 * current time, read back per receptor instance in time order, and deleted by id. Two updates move
 * rows to a new receptor instance id, and a timed delete clears message types 11 and 13.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLGPRSReceptedData 
{
	/**
	 * Reads at most 100 rows per call with the oldest DATA first, so a backlog is read in arrival
	 * order over several calls.
	 */
	public final static String GET_ALL_RECEIVED_GPRS_EVENTS						= "SELECT TOP 100 ID" +
																						",CD_CENTRAL, MSGRECEBIDA" +
																						", DATA, TIPOMSGRECEBIDA" +
																						", NU_PORTA," +
																						"TP_PROTOCOLO, CD_EMPRESA, NM_RECEPTORA_GPRS, CD_CLIENTE" +
																						" FROM DBRECEPCAOGPRS  WHERE CD_RECEPTOR_GPRS_INSTANCE = ?" +
																						" ORDER BY DATA";
	
	public final static String INSERT_GPRS_RECEPTED_DATA						= "INSERT INTO dbRECEPCAOGPRS" +
																						"(CD_CENTRAL" +
																						", MSGRECEBIDA" +
																						", DATA" +
																						", TIPOMSGRECEBIDA" +
																						", NU_PORTA" +
																						", TP_PROTOCOLO" +
																						", CD_EMPRESA" +
																						", NM_RECEPTORA_GPRS" +
																						",  CD_CLIENTE" +
																						",  CD_RECEPTOR_GPRS_INSTANCE )"+
																						" VALUES (?, ?, getDate()" +
																						", ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Moves a central's rows to the instance given in the first parameter. A != test alone never
	 * matches NULL, so the IS NULL branch is what picks up rows with no instance.
	 */
	public final static String UPDATE_DBRECEPCAO_WITH_NEW_RECEPTOR_ID			= "UPDATE DBRECEPCAOGPRS SET CD_RECEPTOR_GPRS_INSTANCE = ? " +
																						"WHERE (CD_RECEPTOR_GPRS_INSTANCE != ? " +
																						"OR CD_RECEPTOR_GPRS_INSTANCE IS NULL) AND CD_CENTRAL = ? " +
																						"AND CD_EMPRESA = ?";

	/**
	 * The parameter is an age in minutes. DATEDIFF counts minute boundaries crossed, so a row from
	 * 10:00:59 is 1 minute old at 10:01:00.
	 */
	public final static String DELETE_OLD_AUTENTICATION_FAILURES_COMMAND		= "DELETE FROM DBRECEPCAOGPRS" +
																						" WHERE TIPOMSGRECEBIDA IN (11, 13)" +
																						" AND DATEDIFF(MINUTE, DATA, getdate()) > ?";


	public static String mountSQLDeleteReceptedData(String idsReceptedData)
	{
		return "DELETE FROM DBRECEPCAOGPRS WHERE ID IN ("+idsReceptedData+")";
	}
	
	/**
	 * Does the same reassignment as UPDATE_DBRECEPCAO_WITH_NEW_RECEPTOR_ID, but for many clients
	 * at once; ids is a ready-made comma-separated list of CD_CLIENTE values.
	 */
	public final static String mountSQLNewReceptorInstanceIdForCentrals(String ids)
	{
		return "UPDATE DBRECEPCAOGPRS SET CD_RECEPTOR_GPRS_INSTANCE = ? WHERE (CD_RECEPTOR_GPRS_INSTANCE != ? OR CD_RECEPTOR_GPRS_INSTANCE IS NULL) AND CD_CLIENTE IN ("+ids+")";

	}
}
