/*
 * A single insert into LOG_ENVIO_COMANDOS_GPRS that records the user, the client, central and
 * partition, the command text, the send date and the receptor type, through eleven positional
 * parameters in column order.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

public class SQLLog 
{
	public final static String INSERT_LOG							= "INSERT INTO LOG_ENVIO_COMANDOS_GPRS " +
																		"(CD_USUARIO, NM_LOGIN_PESSOA, NM_NOME_PESSOA, " +
																		"CD_CLIENTE, ID_CENTRAL, PARTICAO, FANTASIA, RAZAO, " +
																		"TX_COMANDO, DT_ENVIO_COMANDO, TP_RECEPTORA ) " +
																		"VALUES (?,?,?,?,?,?,?,?,?,?,?)";

}
