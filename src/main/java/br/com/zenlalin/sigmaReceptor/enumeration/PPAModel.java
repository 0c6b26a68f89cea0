/*
 * PPA models, each with a numeric id and command strings for querying signal level, connection
 * type, SIM card and operator. A null command marks a query that the model does not define.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum PPAModel {
	MONITUS	    (1, "G", null, null, null),
	/**
	 * UNIVERSAL defines no commands, so every command getter returns null for it.
	 */
	UNIVERSAL	(2, null, null, null, null),
	MONIP		(3, "WIYS", "WKOC", "CID", "WIYO"),
	ELLO		(4, "G", null, "CID", "O"),
	INFINIT		(5, "WIYS", "WKOC", "CID", "WIYO");

	private final Integer id;
	private final String cmdNivelSinal;
	private final String cmdTipoConexao;
	private final String cmdSimCard;
	private final String cmdOperadora;

	private PPAModel(Integer id, String cmdNivelSinal, String cmdTipoConexao, String cmdSimCard, String cmdOperadora) {
		this.id = id;
		this.cmdNivelSinal = cmdNivelSinal;
		this.cmdTipoConexao = cmdTipoConexao;
		this.cmdSimCard = cmdSimCard;
		this.cmdOperadora = cmdOperadora;
	}
	
	public Integer getId() {
		return id;
	}
	
	public String getCmdNivelSinal() {
		return cmdNivelSinal;
	}
	
	public String getCmdTipoConexao() {
		return cmdTipoConexao;
	}
	
	public String getCmdSimCard() {
		return cmdSimCard;
	}
	
	public String getCmdOperadora() {
		return cmdOperadora;
	}
	
	/**
	 * Ids 1 to 5 map to the constants in declaration order, and any other id returns null. The
	 * switch does not read the id field, so changing an id also requires changing this switch.
	 */
	public static PPAModel getModelFromId(int id){
		switch(id){
			case 1:
				return MONITUS;
			case 2:
				return UNIVERSAL;
			case 3:
				return MONIP;
			case 4:
				return ELLO;
			case 5:
				return INFINIT;
		}
		return null;
	}
	
}
