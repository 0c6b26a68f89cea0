/*
 * Rebuilds a modem IMEI digit string from eight content bytes and reports it under the IMEI
 * data-area type.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;

public class PegasusV2M2SModemImei extends PegasusV2M2SDataArea {
	
	public PegasusV2M2SModemImei(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.IMEI;
	}
	
	public String getImei() {
		
		byte[] bytes = getContent();
		StringBuilder imei = new StringBuilder();
		for (int i = 0; i <= 6; i++) {
			// Each of bytes 0 to 6 adds its unsigned value as two decimal digits, so 0x23 adds 35.
			imei.append(String.format("%02d", Integer.parseInt(String.format("%02X", bytes[i]), 16)));
		}
		
		// Byte 7 adds only its high nibble, so 0x50 adds 5.
		imei.append(String.format("%01d", Integer.parseInt(String.format("%02X", (bytes[7] & 0xFF) >>> 4), 16)));
		
		return imei.toString();
	}

}
