/*
 * Maps a packet's first byte to its type, with UNKNOWN as the fallback for any unlisted value.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s;

public enum PegasusV2M2SPacketType {

	ACK(6),

	NACK(21),

	DATA_PACKET(1),

	COMMAND_CONFIRMATION(4),

	DUPLICATE(22),

	UNKNOWN;

	private final int value;

	private PegasusV2M2SPacketType() {
		this.value = -1;
	}

	private PegasusV2M2SPacketType(int value) {
		this.value = value;
	}

	/**
	 * Callers pass a signed byte, so values 128-255 arrive negative and resolve to UNKNOWN.
	 */
	public static PegasusV2M2SPacketType get(int value) {
		for (PegasusV2M2SPacketType type : PegasusV2M2SPacketType.values()) {
			if (value == type.value) {
				return type;
			}
		}
		return UNKNOWN;
	}

}
