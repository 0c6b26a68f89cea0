/*
 * SQL for RESPOSTA_GPRS: inserts stamp the current time, deletes remove rows dated at or before a
 * given time, and getByReceptorTypes builds a read with one placeholder per receptor type.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import java.util.List;

public class SQLGPRSResponse 
{
	public final static String INSERT 		 = 	"INSERT INTO RESPOSTA_GPRS (CD_CLIENTE, DATA, MENSAGEM, TIPO_RECEPTORA) " +
												"VALUES (?, getDate(), ?, ?) ";

	public final static String DELETE 		 = 	"DELETE FROM RESPOSTA_GPRS WHERE DATA <= ?";


	public static final String getByReceptorTypes(List<ReceptorType> receptorsType)
	{
		String in = "";
		for(ReceptorType r : receptorsType)
		{
			in += "?,";
		}
		// Strips the trailing comma, so three types give ?,?,? . An empty list leaves in empty,
		// and substring(0, -1) then throws StringIndexOutOfBoundsException.
		return "SELECT * FROM RESPOSTA_GPRS WHERE TIPO_RECEPTORA IN ("+in.substring(0, in.length()-1)+") ORDER BY DATA";
	}
}
