/*
 * Reports battery over-temperature as normal or fault from the first content byte, as text only,
 * with the base class's empty event map.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SBatteryOverTemperature extends PegasusV2M2SDataArea {

	public PegasusV2M2SBatteryOverTemperature(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		// Zero reads as normal; any other value, such as 0x01, reads as fault.
		final String status = I18NUtils.getString((I18N) (getContent()[0] == 0 ? I18N_N_Z.NORMAL_LOWERCASE : I18N_A_M.FAULT_LOWERCASE));
		return I18NUtils.getString(I18N_A_M.BATTERY_OVER_TEMPERATURE, new Object[] {status});
	}

}
