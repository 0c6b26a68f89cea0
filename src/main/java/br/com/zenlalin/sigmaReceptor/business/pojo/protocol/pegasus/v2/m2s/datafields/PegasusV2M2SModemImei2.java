/*
 * Renders a SIM card number followed by a modem IMEI as one localized line, reading nine content
 * bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SModemImei2 extends PegasusV2M2SDataArea {
	
	public PegasusV2M2SModemImei2(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		
		byte[] bytes = getContent();
		
		StringBuilder imei = new StringBuilder();
		
		// Byte 0 is the SIM card number, read as an unsigned value.
		imei.append(I18NUtils.getString(I18N_N_Z.SIMCARD_NUMBER, Integer.parseInt(String.format("%02X", bytes[0]), 16)));
		
		imei.append(" ").append(I18NUtils.getString(I18N_A_M.IMEI)).append(": ");
		
		// Bytes 1 to 7 add two decimal digits each, and then byte 8 adds its high nibble. This is
		// the IMEI-only layout shifted one byte along.
		for (int i = 1; i <= 7; i++) {
			imei.append(String.format("%02d", Integer.parseInt(String.format("%02X", bytes[i]), 16)));
		}
		
		imei.append(String.format("%01d", Integer.parseInt(String.format("%02X", (bytes[8] & 0xFF) >>> 4), 16)));
		
		return imei.toString();
	}

}
