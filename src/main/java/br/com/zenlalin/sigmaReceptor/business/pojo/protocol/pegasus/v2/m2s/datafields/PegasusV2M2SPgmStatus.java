/*
 * Decodes the first content byte into the on/off state of one relay and three PGM outputs, then
 * passes the four words to the localized PGM status message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

/** Status de PGM */
public class PegasusV2M2SPgmStatus extends PegasusV2M2SDataArea {
    public PegasusV2M2SPgmStatus(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        byte c = getContent()[0];
        // Bits 0 to 3, read through Utils.getBit, belong to relay 1, PGM 1, PGM 2 and PGM 3. Only
        // a bit value of 1 gives "on", and any other return is shown as "off". The four strings
        // are passed to PGM_STATUS in this order.
        String relay1 = I18NUtils.getString(Utils.getBit(c, 0) == 1 ? I18N_N_Z.ON_LOWERCASE : I18N_N_Z.OFF_LOWERCASE);
        String pgm1 = I18NUtils.getString(Utils.getBit(c, 1) == 1 ? I18N_N_Z.ON_LOWERCASE : I18N_N_Z.OFF_LOWERCASE);
        String pgm2 = I18NUtils.getString(Utils.getBit(c, 2) == 1 ? I18N_N_Z.ON_LOWERCASE : I18N_N_Z.OFF_LOWERCASE);
        String pgm3 = I18NUtils.getString(Utils.getBit(c, 3) == 1 ? I18N_N_Z.ON_LOWERCASE : I18N_N_Z.OFF_LOWERCASE);

        return I18NUtils.getString(I18N_N_Z.PGM_STATUS, relay1, pgm1, pgm2, pgm3);
    }
}
