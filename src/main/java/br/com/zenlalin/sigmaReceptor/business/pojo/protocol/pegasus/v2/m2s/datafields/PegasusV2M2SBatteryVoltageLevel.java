/*
 * Reads a battery voltage from two content bytes as whole and fractional parts and shows it as
 * text. It also raises or restores Pegasus code 11 depending on whether the voltage falls below a
 * threshold.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.HashMap;
import java.util.Map;

public class PegasusV2M2SBatteryVoltageLevel extends PegasusV2M2SDataArea {

	public PegasusV2M2SBatteryVoltageLevel(byte[] data) {
		super(data);
	}
	
	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		return I18NUtils.getString(I18N_A_M.BATTERY_VOLTAGE_LEVEL, new Object[] {getVoltage()});
	}
	
	private double getVoltage() throws NumberFormatException {
		final byte[] bytes = getContent();
		final int beforeDecimal = bytes[0];
		final int afterDecimal = bytes[1];
		// The two bytes are joined as decimal text, so bytes 12 and 5 give 12.5, and bytes 12 and
		// 50 give "12.50", which is also 12.5.
		return Double.parseDouble(String.format("%d.%d", beforeDecimal, afterDecimal));
	}
	
	@Override
	public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
		final Map<Integer, PegasusV2EventType> map = new HashMap<Integer, PegasusV2EventType>();
		// The map is rebuilt from the current content on each call, so its single entry for code
		// 11 is VIOLATION below the threshold and RESTORE otherwise.
		map.put(11, (isBelowMinimun() ? PegasusV2EventType.VIOLATION : PegasusV2EventType.RESTORE));
		return map;
	}
	
	/**
	 * Below minimum when 75% of the voltage is under 9 volts.
	 */
	private boolean isBelowMinimun() {
		// The threshold works out to 12 volts: 12.0 * 0.75 = 9 is not below, while 11.9 * 0.75 =
		// 8.925 is.
		return (getVoltage() * 0.75) < 9;
	}

}
