/*
 * Decodes from the first content byte whether the alarm panel return was detected. The result is
 * reported as localized text plus one event under Pegasus code 4.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.HashMap;
import java.util.Map;

public class PegasusV2M2SAlarmPanelReturnStatus extends PegasusV2M2SDataArea {

	public PegasusV2M2SAlarmPanelReturnStatus(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		final String status = I18NUtils.getString((I18N) (isNotDetected() ? I18N_N_Z.NOT_DETECTED_LOWERCASE : I18N_A_M.DETECTED_LOWERCASE));
		return I18NUtils.getString(I18N_A_M.ALARM_PANEL_RETURN_STATUS, new Object[] {status});
	}
	
	/**
	 * The sense is inverted here: 0 means not detected, and any non-zero byte means detected.
	 */
	private boolean isNotDetected() {
		return (getContent()[0] == 0);
	}
	
	@Override
	public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
		final Map<Integer, PegasusV2EventType> map = new HashMap<Integer, PegasusV2EventType>(1);
		// Unlike the communication and mode fields, the zero byte is the fault case: not detected
		// gives VIOLATION and detected gives RESTORE.
		map.put(4, (isNotDetected() ? PegasusV2EventType.VIOLATION : PegasusV2EventType.RESTORE));
		return map;
	}

}
