package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reset GPRS data counter [identifier=0x800c]
 * This command resets both monthly and daily GPRS transmitted and received data counters
 */
public class PegasusV2S2MResetGprsDataCounter extends PegasusV2S2MDataArea {
	public static final String IDENTIFIER = "800C";

	@Override
	protected byte[] getIdentifier() {
		return Utils.hexToByteArray(IDENTIFIER);
	}

	@Override
	protected byte[] getContent() {
		// This command has no content; the frame carries only the identifier.
		return ArrayUtils.EMPTY_BYTE_ARRAY;
	}

}
