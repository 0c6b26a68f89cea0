package br.com.zenlalin.sigmaReceptor.enumeration;

public enum MySecurityCommandType {

	// 0 - Desarmar
	DISARM(32),
	// 1 - Armar
	ARM(16),
	// 2 - Estado partitions
	STATUS(0),
	// 3 - PGM Armar(Ativar 1)
	PGM_ARM,
	// 4 - PGM Desarmar(Desativar 0)
	PGM_DISARM,
	// 5 - PGM Estado
	PGM_STATUS(-1),
	// 6 - PGM Ativar 1
	PGM_ACTIVATE(48),
	// 7 - PGM Desativar 0
	PGM_DEACTIVATE(64),
	// 8 - Inibir zonas de arme
	INHIBT_ARM_ZONE(17),
	// 9 - Estado da zonas de inibição de arme
	STATUS_INHIBIT,
	// 10 - Login
	LOGIN;
	
	private final Byte commandCode;
	
	/**
	 * These constants have no command byte, so getCommandCode throws for them.
	 */
	private MySecurityCommandType(){
		this.commandCode = null;
	}
	
	private MySecurityCommandType(int commandCode){
		this.commandCode = (byte) commandCode;
	}

	public byte getCommandCode() {
		// Applies to PGM_ARM, PGM_DISARM, STATUS_INHIBIT and LOGIN.
		if(commandCode == null) throw new UnsupportedOperationException();
		return commandCode;
	}

	/**
	 * Index by ordinal, so the declaration order must match the numbered comments from 0 to 10;
	 * values outside that range throw.
	 */
	public static MySecurityCommandType valueOf(int index) {
		return MySecurityCommandType.values()[index];
	}
	
}
