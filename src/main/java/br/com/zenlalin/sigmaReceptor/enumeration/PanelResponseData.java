/*
 * Single-byte panel replies: ACK is 0x14 and NACK is 0x00, both read through getValue.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

public enum PanelResponseData {

	//@formatter:off
	ACK((byte) 0x14),
	NACK((byte) 0x00);
	//@formatter:on

	private byte value;

	private PanelResponseData(byte b) {
		this.value = b;
	}

	public byte getValue() {
		return value;
	}
}
