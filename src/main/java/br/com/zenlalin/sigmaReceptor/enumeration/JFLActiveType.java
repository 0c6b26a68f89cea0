/*
 * Panel models keyed by a numeric type code, each with a name string. getActiveType returns the
 * constant whose code matches, or null when none does.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum JFLActiveType {

    /**
     * Several constants share a name, for example "ACTIVE20" for codes 0 and 4 and "ACTIVE20V3"
     * for 161 and 162. getName therefore cannot tell those models apart.
     */
    ACTIVE20GPRS(0,"ACTIVE20"),
    ACTIVE20GPRS2(4,"ACTIVE20"),
	ACTIVE20ULTRA(5,"ACTIVE20/ULTRA"),
	ACTIVE20ETHERNET(6,"ACTIVE20ETHERNET"),
	ACTIVECENTER(7,"ACTIVECENTER"),
	ACTIVE8ULTRA(30,"ACTIVE8ULTRA"),
	ACTIVE8ULTRAV2(43,"ACTIVE8ULTRAV20"),
	ACTIVE32DUO(160,"ACTIVE32DUO"),
	ACTIVE20ULTRAV3(161,"ACTIVE20V3"),
	ACTIVE8ULTRAV3(162,"ACTIVE20V3"),
	ACTIVE20ETH(163,"ACTIVE20ETHERNET"),
	ACTIVE100BUS(164,"ACTIVE100BUS"),
	VULCANO400(35,"VULCANO400"),
	VULCANO200(46,"VULCANO200");

	private int type;
	private String name;

	private JFLActiveType(int type, String name){
		this.type = type;
		this.name = name;
	}

	public static JFLActiveType getActiveType(int type){
		for( JFLActiveType jflType : values() ){
			if( jflType.type == type ){
				return jflType;
			}
		}
		return null;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	
}
