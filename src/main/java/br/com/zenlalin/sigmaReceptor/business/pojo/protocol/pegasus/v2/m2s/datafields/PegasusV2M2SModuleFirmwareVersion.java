/*
 * Renders a data area whose first three bytes hold a firmware version as a localized
 * "major.minor.patch" message, and getType reports it as a MESSAGE area.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Módulo de Versão de Firmware */
public class PegasusV2M2SModuleFirmwareVersion extends PegasusV2M2SDataArea {
    public PegasusV2M2SModuleFirmwareVersion(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        byte[] c = getContent();
        // Formatting the byte with %02X gives its unsigned hex digits, so parsing them back in
        // base 16 yields 0 to 255: byte 0x0A becomes 10 and 0xFF becomes 255 rather than -1. The
        // same applies to minor and patch.
        int major = Integer.parseInt(String.format("%02X", c[0]), 16);
        int minor = Integer.parseInt(String.format("%02X", c[1]), 16);
        int patch = Integer.parseInt(String.format("%02X", c[2]), 16);
        String version = String.format("%d.%d.%d", major, minor, patch);
        return I18NUtils.getString(I18N_A_M.MODULE_FIRMWARE_VERSION, version);
    }
}
