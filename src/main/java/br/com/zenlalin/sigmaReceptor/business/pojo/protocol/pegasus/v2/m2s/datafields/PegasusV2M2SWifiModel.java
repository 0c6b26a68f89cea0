/*
 * Renders the Wi-Fi module model from the first content byte as localized text, and types the area
 * as a message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2M2SWifiModel extends PegasusV2M2SDataArea {

    public PegasusV2M2SWifiModel(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // Only code 0x01 maps to a fixed model name. Every other code, zero included, yields the
        // localized word for unknown.
        String modelo = getContent()[0] == 0x01 ? "CC3000" : I18NUtils.getString(I18N_N_Z.UNKNOWN_LOWERCASE);
        return I18NUtils.getString(I18N_N_Z.WIFI_MODEL, modelo);
    }
}
