/*
 * Shows the configuration file CRC32 carried in the content as a localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SCfgFileCrc32 extends PegasusV2M2SDataArea {

	public PegasusV2M2SCfgFileCrc32(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}

	@Override
	public String toString() {
		// The content bytes are passed to Utils.toHexString for display; no checksum is computed
		// or compared in this class.
		return I18NUtils.getString(I18N_A_M.CONFIGURATION_FILE_CRC32, new Object[] {Utils.toHexString(getContent())});
	}

}
