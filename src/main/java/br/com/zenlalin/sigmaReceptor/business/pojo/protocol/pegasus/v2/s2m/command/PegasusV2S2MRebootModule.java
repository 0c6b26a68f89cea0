package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reboot Module [identifier=0x8004]
 * As the name says, the Pegasus module will do a power reset immediately after processing this command.
 */
public class PegasusV2S2MRebootModule extends PegasusV2S2MDataArea {
	public static final String IDENTIFIER = "8004";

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
