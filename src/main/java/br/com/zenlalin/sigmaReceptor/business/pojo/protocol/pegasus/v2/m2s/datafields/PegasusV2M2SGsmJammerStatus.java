/*
 * Decodes a two-byte GSM jammer report into one localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SGsmJammerStatus extends PegasusV2M2SDataArea {

	public PegasusV2M2SGsmJammerStatus(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}

	@Override
	public String toString() {
		
		byte[] bytes = getContent();
		
		// A byte 0 of 0 means operative and any other value means jammed. The constants come from
		// two classes, so the conditional needs the I18N cast.
		String jammerStatus = I18NUtils.getString((I18N) (bytes[0] == 0 ? I18N_N_Z.OPERATIVE_LOWERCASE : I18N_A_M.JAMMED_LOWERCASE));
		// A byte 1 of 0 selects the low JDR text, and any other value selects the high one.
		String jdr = I18NUtils.getString(bytes[1] == 0 ? I18N_A_M.JDR_LOW : I18N_A_M.JDR_HIGH);
		
		return I18NUtils.getString(I18N_A_M.GSM_JAMMER_STATUS, jammerStatus, jdr);
	}

}
