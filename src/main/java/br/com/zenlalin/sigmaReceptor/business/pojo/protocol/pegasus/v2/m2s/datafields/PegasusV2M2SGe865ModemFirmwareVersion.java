/*
 * Formats a four-byte modem firmware version as version.major.minor inside a localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SGe865ModemFirmwareVersion extends PegasusV2M2SDataArea {

	public PegasusV2M2SGe865ModemFirmwareVersion(byte[] data) {
		super(data);
	}

	@Override
	public PegasusV2DataAreaType getType() {
		return PegasusV2DataAreaType.MESSAGE;
	}
	
	@Override
	public String toString() {
		
		byte[] bytes = getContent();
		
		// Formatting with %02X and parsing back as hex gives the byte's unsigned value, so 0xFF
		// becomes 255, not -1.
		int version = Integer.parseInt(String.format("%02X", bytes[0]), 16);
		int majorRevision = Integer.parseInt(String.format("%02X", bytes[1]), 16);
		// The minor part joins byte 2 in decimal with byte 3 as two digits. For example, 01 and 05
		// give 105, so bytes 0A 03 01 05 read 10.3.105.
		int minorRevision = Integer.parseInt(String.format("%d%02d", Integer.parseInt(String.format("%02X", bytes[2]), 16), Integer.parseInt(String.format("%02X", bytes[3]), 16)));
		
		String fullVersion = String.format("%d.%d.%d", version, majorRevision, minorRevision);
		
		return I18NUtils.getString(I18N_A_M.GE865_MODEM_FIRMWARE_VERSION, fullVersion);
	}

}
