/*
 * SQL text for reading, inserting and updating a path in CAMINHO_PROGRAMADOR, with each row keyed
 * by hostname plus programmer type.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLProgrammerPath {

	public static String GET = "SELECT NM_CAMINHO FROM CAMINHO_PROGRAMADOR " + "WHERE NM_HOSTNAME = ? " + "AND PROGRAMMER_TYPE = ?";
	public static String INSERT = "INSERT INTO CAMINHO_PROGRAMADOR (NM_HOSTNAME, NM_CAMINHO, PROGRAMMER_TYPE) VALUES (?, ?, ?)";
	/**
	 * Binds the path first, then hostname and type, whereas INSERT takes hostname before path.
	 */
	public static String UPDATE = "UPDATE CAMINHO_PROGRAMADOR SET NM_CAMINHO = ? " + "WHERE NM_HOSTNAME = ? " + "AND PROGRAMMER_TYPE = ?";
}
