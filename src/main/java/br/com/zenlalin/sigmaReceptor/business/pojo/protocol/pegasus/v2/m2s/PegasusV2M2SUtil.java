/*
 * Holds a static helper for decoding little-endian numeric fields.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class PegasusV2M2SUtil {
	
	private PegasusV2M2SUtil() {

	}

	/**
	 * Reverses a copy of the bytes, so {0x2C, 0x01} parses as hex 012C, giving 300.
	 */
	public static int convertToInt(byte[] data) {
		byte[] reversed = ArrayUtils.clone(data);
		ArrayUtils.reverse(reversed);
		return Integer.parseInt(Utils.toHexString(reversed), 16);
	}

}
