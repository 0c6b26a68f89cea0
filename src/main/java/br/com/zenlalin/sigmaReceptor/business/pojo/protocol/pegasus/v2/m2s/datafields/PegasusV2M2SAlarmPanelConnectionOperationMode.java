/*
 * Reports, from the first content byte, whether the alarm panel connection runs automatically or
 * is manually controlled. The result is given both as localized text and as one event under
 * Pegasus code 6.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.HashMap;
import java.util.Map;

public class PegasusV2M2SAlarmPanelConnectionOperationMode extends PegasusV2M2SDataArea {

	public PegasusV2M2SAlarmPanelConnectionOperationMode(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		final String mode = I18NUtils.getString(isAutomatic() ? I18N_A_M.AUTOMATIC_LOWERCASE : I18N_A_M.MANUAL_REMOTELLY_CONTROLLED_LOWERCASE);
		return I18NUtils.getString(I18N_A_M.ALARM_PANEL_CONNECTION_OPERATION_MODE, new Object[] {mode});
	}
	
	/**
	 * Byte 0 means automatic; every non-zero value is treated as manual.
	 */
	private boolean isAutomatic() {
		return (getContent()[0] == 0);
	}

	@Override
	public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
		final Map<Integer, PegasusV2EventType> map = new HashMap<Integer, PegasusV2EventType>(1);
		// Automatic mode restores code 6 and manual mode raises a VIOLATION on it, so a first byte
		// of 2 yields {6=VIOLATION}.
		map.put(6, (isAutomatic() ? PegasusV2EventType.RESTORE : PegasusV2EventType.VIOLATION));
		return map;
	}

}
