/*
 * Builds the Upload File command by passing the file name to the superclass constructor and adding
 * only the identifier bytes decoded from the hex constant.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

/**
 * Upload File [identifier=0x8003]
 */
public class PegasusV2S2MUploadFile extends PegasusV2S2MFile {
	public static final String IDENTIFIER = "8003";

	public PegasusV2S2MUploadFile(String fileName) {
		super(fileName);
	}

	@Override
	protected byte[] getIdentifier() {
		return Utils.hexToByteArray(IDENTIFIER);
	}

}
