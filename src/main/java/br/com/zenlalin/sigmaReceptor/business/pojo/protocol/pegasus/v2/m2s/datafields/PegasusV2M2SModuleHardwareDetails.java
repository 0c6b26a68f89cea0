/*
 * Turns the first content byte of a hardware-details area into a localized list of six
 * capabilities, each shown as present or absent. The list is wrapped in the module hardware
 * details message, and getType reports a MESSAGE area.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

/** Detalhes do Hardware do Módulo */
public class PegasusV2M2SModuleHardwareDetails extends PegasusV2M2SDataArea {
    public PegasusV2M2SModuleHardwareDetails(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        byte c = getContent()[0];

        StringBuilder sb = new StringBuilder();
        // Bits 0 through 5, as read by Utils.getBit, stand for internal battery, GPRS, Ethernet,
        // digital inputs, digital outputs and Wi-Fi, in that order. A 0 bit selects the "no ..."
        // key and any other value selects the present key. The six parts are joined with ", ", and
        // bits 6 and 7 are not read.
        sb.append(I18NUtils.getString(Utils.getBit(c, 0) == 0 ? I18N_N_Z.NO_INTERNAL_BATTERY : I18N_A_M.INTERNAL_BATTERY))
                .append(", ").append(I18NUtils.getString(Utils.getBit(c, 1) == 0 ? I18N_N_Z.NO_GPRS_INTERFACE : I18N_A_M.GPRS_INTERFACE))
                .append(", ").append(I18NUtils.getString(Utils.getBit(c, 2) == 0 ? I18N_N_Z.NO_ETHERNET_INTERFACE : I18N_A_M.ETHERNET_INTERFACE))
                .append(", ").append(I18NUtils.getString(Utils.getBit(c, 3) == 0 ? I18N_N_Z.NO_DIGITAL_INPUTS : I18N_A_M.DIGITAL_INPUTS))
                .append(", ").append(I18NUtils.getString(Utils.getBit(c, 4) == 0 ? I18N_N_Z.NO_DIGITAL_OUTPUTS : I18N_A_M.DIGITAL_OUTPUTS))
                .append(", ").append(I18NUtils.getString(Utils.getBit(c, 5) == 0 ? I18N_N_Z.NO_WIFI_INTERFACE : I18N_N_Z.WIFI_INTERFACE));

        return I18NUtils.getString(I18N_A_M.MODULE_HARDWARE_DETAILS, sb.toString());
    }
}
