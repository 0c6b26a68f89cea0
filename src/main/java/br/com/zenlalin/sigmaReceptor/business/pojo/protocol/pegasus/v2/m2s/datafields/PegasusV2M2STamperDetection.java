/*
 * Reports tamper detection as a localized MESSAGE area, read from the first content byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Detecção de Tamper */
public class PegasusV2M2STamperDetection extends PegasusV2M2SDataArea {
    public PegasusV2M2STamperDetection(byte[] c) {
        super(c);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // A 0 byte maps to tamper detected and any nonzero value to not detected.
        return I18NUtils.getString(getContent()[0] == 0 ? I18N_N_Z.TAMPER_DETECTED : I18N_N_Z.TAMPER_NOT_DETECTED);
    }
}
