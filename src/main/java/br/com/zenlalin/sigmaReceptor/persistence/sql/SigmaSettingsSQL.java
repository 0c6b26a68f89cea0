/*
 * SQL Server statements for the settings tables, several using WITH(NOLOCK) so reads skip shared
 * locks and may see uncommitted rows.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

import br.com.zenlalin.sigmaConfig.business.SuiteVersion;

public class SigmaSettingsSQL {
	
	/**
	 * Concatenated once, when the class loads; with no WHERE clause it sets the version on every
	 * DBCONFIG row.
	 */
	public static String UPDATE_VERSION = "UPDATE DBCONFIG SET NU_VERSAO_GPRS = '"+SuiteVersion.getSuiteVersion()+"'";
	
	public static final String GET_SETTINGS = "SELECT * FROM CONFIGURACAO_PROCESSADOR WITH(NOLOCK)";
	
	public static final String GET_CONFIG_JFL = "SELECT FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL, "+
												"NM_IP_RECEPTOR_GPRS, "+
												"NU_PORTA_PROGRAMADOR_JFL "+
												"FROM DBCONFIG WITH(NOLOCK)";
	
	/**
	 * Returns the enable flag, IP and port in that column order, matching GET_CONFIG_JFL.
	 */
	public static final String GET_CONFIG_VETTI = "SELECT FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI "+ 
												", NM_IP_VETTI_RECEPTOR_GPRS "+ 
												", NU_PORTA_PROGRAMADOR_VETTI "+ 
												" FROM DBCONFIG WITH(NOLOCK)";
}
