/*
 * Holds the SQL text for the ASSOC_CENTRAL_PAINEL table, whose rows pair a client with a port, a
 * password and a connection flag. Callers bind values by position to the ? markers in each string.
 * Reads use WITH(NOLOCK), so in SQL Server they may see uncommitted rows.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLAssociacaoPainelCentral 
{
	/**
	 * Parameters bind as client code, then port. Several rows come back if the table holds more
	 * than one row for that pair.
	 */
	public final static String GET_ASSOCIACAO_CENTRAL_PAINEL_BY_CENTRAL_AND_PORTA 	= "SELECT CD_CENTRAL_PAINEL, NM_SENHA, " +
																							"NU_PORTA, CD_CLIENTE, ST_CONEXAO " +
																							"FROM ASSOC_CENTRAL_PAINEL WITH(NOLOCK) " +
																							"WHERE CD_CLIENTE = ?  AND NU_PORTA = ?";

	/**
	 * This field is not final, so the statement text can be reassigned at run time. Parameters
	 * bind as password, port, client, then connection status.
	 */
	public static String INSERT_ASSOCIACAO_CENTRAL_PAINEL 							= "INSERT INTO ASSOC_CENTRAL_PAINEL  (NM_SENHA, NU_PORTA, CD_CLIENTE, ST_CONEXAO) " +
																							"VALUES (?, ?, ?, ?)";

	/**
	 * Counts a client's rows whose ST_CONEXAO equals 1, the value the other statements here treat
	 * as connected.
	 */
	public final static String COUNT_ASSOCIACAO_CENTRAL_PAINEL_CONNECTADOS 			= "SELECT COUNT(*) FROM ASSOC_CENTRAL_PAINEL WITH(NOLOCK) " +
																							"WHERE CD_CLIENTE = ? AND ST_CONEXAO = 1";

	public final static String UPDATE_ASSOCIACAO_CENTRAL_PAINEL_STATUS 				= "UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = ? " +
																							"WHERE CD_CLIENTE = ? AND NU_PORTA = ?";

	/**
	 * Sets the status and the password together, keyed by the row's own id rather than by client
	 * and port.
	 */
	public final static String UPDATE_ASSOCIACAO_CENTRAL_PAINEL_PASSWORD 			= "UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = ?, NM_SENHA = ? " +
																							"WHERE CD_CENTRAL_PAINEL = ?";

	/**
	 * With no WHERE clause, this sets ST_CONEXAO to 0 on every row of the table.
	 */
	public final static String DISCONNECT_ALL_ASSOCIACAO_CENTRAL_PAINEL 			= "UPDATE ASSOC_CENTRAL_PAINEL SET ST_CONEXAO = 0";

	public final static String DELETE_ASSOCIACAO_CENTRAL_PAINEL_BY_PORTA 			= "DELETE FROM ASSOC_CENTRAL_PAINEL WHERE NU_PORTA = ?";
	
	public final static String DELETE_ASSOCIACAO_CENTRAL_PAINEL_BY_CLIENTE			= "DELETE FROM ASSOC_CENTRAL_PAINEL WHERE CD_CLIENTE = ?";

}
