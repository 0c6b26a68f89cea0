/*
 * Statements for storing images in SYSTEM_5_IMAGEM and checking for a stored image by unique id
 * and file number.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class System5ImageSQL {

	public static final String INSERT_TO_VISONIC_IMAGES = " INSERT INTO SYSTEM_5_IMAGEM "+
		"(CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NU_ARQUIVO, BL_IMAGEM, DT_IMAGEM, SOURCE) "+
		"values (?, ?, ?, getDate(), 2)";
	
	/**
	 * Same as the Visonic insert apart from the fixed SOURCE value.
	 */
	public static final String INSERT_TO_INTELBRAS_IMAGES = " INSERT INTO SYSTEM_5_IMAGEM "+
		"(CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NU_ARQUIVO, BL_IMAGEM, DT_IMAGEM, SOURCE) "+
		"values (?, ?, ?, getDate(), 3)";
	
	/**
	 * The count is aliased IMAGE_EXISTS; zero means no row matches both parameters.
	 */
	public static final String CHECK_IF_IMAGE_EXISTS = "SELECT COUNT(CD_SYSTEM_5_IMAGEM) IMAGE_EXISTS FROM SYSTEM_5_IMAGEM WITH(NOLOCK) "+ 
			"WHERE CD_SYSTEM_5_IMAGEM_UNIQUE_ID = ? "+
			"AND NU_ARQUIVO = ?";
}
