/*
 * Names the modem model from content byte 0 in a localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SModemModel extends PegasusV2M2SDataArea {

	public PegasusV2M2SModemModel(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		
		String modemModel;
		// Only code 1 maps to a known model, which is given as a fixed untranslated name. Every
		// other value, including 0, gives the localized unknown text.
		if (getContent()[0] == 1) {
			modemModel = "TELIT_GE865";
		} else {
			modemModel = I18NUtils.getString(I18N_N_Z.UNKNOWN_LOWERCASE);
		}
		
		return I18NUtils.getString(I18N_A_M.MODEM_MODEL, modemModel);
	}

}
