/*
 * SQL to look up a cell carrier's id by name and to insert a new carrier; the insert batch returns
 * the generated identity through SCOPE_IDENTITY().
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLCellCarrier 
{
	public static final String GET_ID_BY_NAME 								= "SELECT CD_OPERADORA_CELULAR FROM OPERADORA_CELULAR WHERE NM_OPERADORA = ?";

	public static String INSERT_CELL_CARRIER                        		= "INSERT INTO OPERADORA_CELULAR (NM_OPERADORA) VALUES (?); " +
																				"SELECT SCOPE_IDENTITY();";

}
