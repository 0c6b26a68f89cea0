/*
 * Mobile operator codes 0 to 7, each mapped to the operator name stored in Sigma. getOperatorType
 * returns null for any other code.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum JFLOperatorType {
	VIVO(0, "Vivo"),
	/**
	 * BRASIL_TELECOM, OI and TELEMIG all carry the name "Oi", so the name alone does not identify
	 * one constant.
	 */
	BRASIL_TELECOM(1, "Oi"), 
	CLARO(2, "Claro"),
	OI(3, "Oi"),
	TIM(4, "TIM"),
	TELEMIG(5, "Oi"),
	NAO_ENCONTRADA(6, "Não encontrada"),
	PERSONALIZADA(7, "Personalizada");
	
	
	private final int operatorType;
	private final String sigmaName;
	
	private JFLOperatorType(int operatorType, String sigmaName) {
		this.sigmaName = sigmaName;
		this.operatorType =  operatorType;
	}

	public static JFLOperatorType getOperatorType(int type){
		for( JFLOperatorType jflType : values() ){
			if( jflType.operatorType == type ){
				return jflType;
			}
		}
		return null;
	}

	public String getSigmaName() {
		return sigmaName;
	}

	public int getOperatorType() {
		return operatorType;
	}
	
}
