/*
 * Describes the packet layout of each programmer type: the expected packet size, the index range
 * that holds the panel identifier and the index where the command begins. getType picks a layout
 * by packet size. getPanelIdentifier and getCommand then slice the input with that layout's
 * indices.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.util.Arrays;

public enum JFLProgrammerType {

	NONE(0,0,0,0, "N/A"),
	ACTIVE(64,8,62, 64, "ProgramadorAct20.exe"),
    M300(22,8,20, 22, "ProgramadorM300.exe"),
    /**
     * This constant has packageSize 0, the same as NONE. getType(0) returns NONE because NONE is
     * declared first.
     */
    LINHA_MONITORADA(0,4,14, 14, "Programador Linha Monitorada.exe");
	
	private final int packageSize;
	private final int imeiFirstIndex;
	private final int imeiLastIndex;
	private final int commandFirstIndex;
	private final String programerFile;
	
	private JFLProgrammerType(int packacgeSize, int imeiFirstIndex, int imeiLastIndex, int commandFirstIndex, String programerFile) {
		this.packageSize = packacgeSize;
		this.imeiFirstIndex = imeiFirstIndex;
		this.imeiLastIndex = imeiLastIndex;
		this.commandFirstIndex = commandFirstIndex;
		this.programerFile = programerFile;
	}

	public static JFLProgrammerType getType(int size) {
		for (JFLProgrammerType type : JFLProgrammerType.values()) {
			if (type.packageSize == size) {
				return type;
			}
		}
		return JFLProgrammerType.NONE;
	}
	
	/**
	 * In the String form the indices count characters, so ACTIVE takes characters 8 to 61. Those
	 * 54 hex digits go to Utils.hexToByteArray and are decoded with the default charset.
	 */
	public String getPanelIdentifier(String input) {
		return new String(Utils.hexToByteArray(input.substring(imeiFirstIndex, imeiLastIndex)));
	}
	
	public String getPanelIdentifier(byte[] input) {
		// The byte form uses the same indices on raw bytes. copyOfRange pads with zero bytes when
		// the input ends before imeiLastIndex, and throws when imeiFirstIndex is past the end.
		return new String(Arrays.copyOfRange(input, imeiFirstIndex, imeiLastIndex));
	}

	public String getCommand(String input) {
		// Keeps everything from commandFirstIndex to the end, unlike the byte form, which drops
		// the last byte.
		return input.substring(commandFirstIndex);
	}
	
	public byte[] getCommand(byte[] input) {
		// Stops before the last byte, so a 100-byte input with index 22 gives 77 bytes. It throws
		// IllegalArgumentException when commandFirstIndex is greater than length - 1.
		return Arrays.copyOfRange(input, commandFirstIndex, input.length -1);
	}

	public String getProgramerFilename() {
		return programerFile;
	}
}
