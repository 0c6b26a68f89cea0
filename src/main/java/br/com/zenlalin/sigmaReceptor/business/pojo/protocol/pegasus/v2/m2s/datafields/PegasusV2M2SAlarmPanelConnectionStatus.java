/*
 * Describes the alarm panel connection line as phone or virtual, chosen by the first content byte,
 * and keeps the base class's empty event map.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SAlarmPanelConnectionStatus extends PegasusV2M2SDataArea {

	public PegasusV2M2SAlarmPanelConnectionStatus(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		// A first byte of 0 selects the phone label; any other value, such as 1, selects virtual.
		final String line = I18NUtils.getString(getContent()[0] == 0 ? I18N_N_Z.PHONE_LOWERCASE : I18N_N_Z.VIRTUAL_LOWERCASE);
		return I18NUtils.getString(I18N_A_M.ALARM_PANEL_CONNECTION_STATUS, new Object[] {line});
	}

}
