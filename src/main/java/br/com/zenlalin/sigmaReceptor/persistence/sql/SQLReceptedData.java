/*
 * Builds the INSERT for a received event in RECEPCAO and holds a fixed INSERT for refused events;
 * TP_RECEPCAO is always written as the literal 'G'.
 */
package br.com.zenlalin.sigmaReceptor.persistence.sql;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;

public class SQLReceptedData {

    public static String mountInsertReceptedData(ReceptedData receptedData) {

	// If getData() is null, DT_RECEPCAO uses the server's getDate() and callers bind 17
	// parameters; otherwise an 18th placeholder must be bound with the date.
	String statementStr = "INSERT INTO RECEPCAO "
		+ "(CD_CENTRAL, NM_EVENTO, NU_PARTICAO, " + " NU_AUXILIAR, NU_PORTA, NU_PROTOCOLO, "
		+ "TP_RECEPTORA,  NM_RECEPTORA, CD_EMPRESA, CD_CLIENTE, "
		+ "CD_SYSTEM_5_IMAGEM_UNIQUE_ID, NM_LINEAR_SERIAL, NM_LINEAR_BLOCK, "
		+ "NU_LINEAR_UNITY, FL_LINEAR, NM_USER, NM_LINEAR_COMMAND, "
		+ "DT_RECEPCAO, TP_RECEPCAO) " + 
		
			"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + 
                (receptedData.getData() == null ? "getDate()" : "?")
        + ",'G')";

	return statementStr;
    }

    /**
     * Only the received text, port and refusal reason are bound; the server fills the reception
     * date.
     */
    public static String INSERT_REFUSED_EVENT = "INSERT INTO EVENTO_RECUSADO "
	    + " (NM_RECEBIDO,NU_PORTA, TP_MOTIVO_RECUSA, DT_RECEPCAO) " + "VALUES (?,?,?,getDate())";
}
