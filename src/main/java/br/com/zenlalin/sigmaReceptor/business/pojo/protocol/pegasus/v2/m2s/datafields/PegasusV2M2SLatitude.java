/*
 * Renders a latitude message by scaling the content's integer down by one millionth.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SUtil;
import br.com.zenlalin.util.I18NUtils;

/**
 * Pojo do Data Area Type message que trata mensagem de latitude
 */
public class PegasusV2M2SLatitude extends PegasusV2M2SDataArea {

	public PegasusV2M2SLatitude(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}

	@Override
	public String toString() {
		// The content goes through the shared converter, and dividing by Math.pow gives a double,
		// so an integer of -23550000 becomes -23.55.
		return I18NUtils.getString(I18N_A_M.LATITUDE_VALUE, PegasusV2M2SUtil.convertToInt(getContent()) / Math.pow(10, 6));
	}

}
