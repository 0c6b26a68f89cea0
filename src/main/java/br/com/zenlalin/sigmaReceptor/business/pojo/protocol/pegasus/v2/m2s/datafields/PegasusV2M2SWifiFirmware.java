/*
 * Turns a two-byte firmware version from the device into localized "major.minor" text, and always
 * types the area as a message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SWifiFirmware extends PegasusV2M2SDataArea {

    public PegasusV2M2SWifiFirmware(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        byte[] byteFirmware = getContent();
        // Each byte is read as unsigned 0 to 255 by formatting it as two hex digits and parsing it
        // back. Bytes 0x0A and 0x83 give "10.131", and content shorter than two bytes throws.
        int versaoMaior = Integer.parseInt(String.format("%02X", byteFirmware[0]), 16);
        int versaoMenor = Integer.parseInt(String.format("%02X", byteFirmware[1]), 16);        
        String firmwareMhcp = String.format("%d.%d", versaoMaior, versaoMenor);
        return I18NUtils.getString(I18N_N_Z.WIFI_FIRMWARE_VERSION, firmwareMhcp);
    }
}
