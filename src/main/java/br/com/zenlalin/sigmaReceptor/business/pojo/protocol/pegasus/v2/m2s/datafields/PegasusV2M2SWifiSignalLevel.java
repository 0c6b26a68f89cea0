/*
 * Renders a one-byte Wi-Fi signal level as a localized decimal value, and types the area as a
 * message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SWifiSignalLevel extends PegasusV2M2SDataArea {

    public PegasusV2M2SWifiSignalLevel(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        String hexString = String.format("%02X", getContent()[0]);
        // The byte is taken as unsigned and divided by 100, so 0x4B (75) gives 0.75 and 0xFF gives
        // 2.55.
        float intensidadeSinal = Integer.parseInt(hexString, 16)/100f;
        return I18NUtils.getString(I18N_N_Z.WIFI_SIGNAL_LEVEL, intensidadeSinal);
    }
}
