/*
 * Reports which Wi-Fi access point the module is using, as a localized MESSAGE area read from the
 * first content byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Ponto de acesso Wi-Fi em uso (primário ou secundário) */
public class PegasusV2M2SWifiAccessPoint extends PegasusV2M2SDataArea {

    public PegasusV2M2SWifiAccessPoint(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // Only 0x00 means primary; every other value, including negative bytes, is shown as
        // secondary.
        String accessPoint = I18NUtils.getString(getContent()[0] == 0x00 ? I18N_N_Z.PRIMARY_MALE_LOWERCASE : I18N_N_Z.SECONDARY_MALE_LOWERCASE);
        return I18NUtils.getString(I18N_N_Z.WIFI_ACCESS_POINT, accessPoint);
    }
}
