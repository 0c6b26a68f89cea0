package br.com.zenlalin.sigmaReceptor.enumeration;

/**
 * Columns of the receptor list, in the order of ReceptorTableModel's columns.
 */
public enum ReceptorsListField {
	/**
	 * STATUS has an empty database field, so no column name is passed for it.
	 */
	STATUS(""),
	NAME("NM_NOME"),
	RECEPTOR_TYPE("TP_RECEPTORA"),
	PORT("NM_PORTA"),
	COMPANY("NOME_EMPRESA"),
	NUMBER_OF_CONNECTIONS("NUMERO_CONECTADOS");

	/**
	 * Column name used by the list query. The enum's ordinal must match the table column index.
	 */
	private final String databaseField;

	private ReceptorsListField(String databaseField) {
		this.databaseField = databaseField;
	}

	public String getDatabaseField() {
		return this.databaseField;
	}
}
