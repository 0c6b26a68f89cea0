/*
 * Pairs each column of the connection list with the database field text that stands for it.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum ConnectionListField {
	/**
	 * SELECTION holds an empty string, so it names no database field.
	 */
	SELECTION(""),
	STATUS("STCONEXAOGPRS"),
	COMPANY("NM_RAZAO_SOCIAL"),
	CLIENT("FANTASIA"),
	ACCOUNT("ID_CENTRAL"),
	PARTITION("PARTICAO"),	
	MODULE("TP_RECEPTORA_GPRS"),
	PORT("NU_PORTA_GPRS"),
	/**
	 * This value is a comma-separated list that starts with STCONEXAOGPRS DESC, so it is only
	 * valid where a list with a direction qualifier is accepted.
	 */
	COMMUNICATION_MEAN("STCONEXAOGPRS DESC, NM_MEIO_GPRS"),
	SIGNAL_LEVEL("STCONEXAOGPRS DESC, NU_NIVEL_SINAL_GPRS"),
	SIMCARD("NM_IDENTIFICADOR_SIMCARD"),
        NM_OPERADORA("NM_OPERADORA"),
	LAST_RECEPTION_TIME("ULTIMARECEPCAOGPRS"),
        KEEP_ALIVE_TIME("FALHAKEEPALIVE"),
	MONITORING("CTRL_CENTRAL"),
	HOSTNAME("HOSTNAME"),
        MAC("MAC");
	
	private final String databaseField;

	private ConnectionListField(String databaseField) {
		this.databaseField = databaseField;
	}

	public String getDatabaseField() {
		return this.databaseField;
	}
}
