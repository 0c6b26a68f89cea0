/*
 * Reports the outcome of the GSM modem firmware upgrade as a localized MESSAGE area, read from the
 * first content byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Status do Firmware OTA do Modem GSM */
public class PegasusV2M2SOtaStatus extends PegasusV2M2SDataArea {
    public PegasusV2M2SOtaStatus(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // A 0 byte reads as failure and any nonzero value reads as success, so there is no third,
        // unknown outcome.
        String status = I18NUtils.getString(getContent()[0] == 0 ? I18N_A_M.FAILURE_LOWERCASE : I18N_N_Z.SUCCESS_LOWERCASE);
        return I18NUtils.getString(I18N_A_M.GSM_MODEM_FIRMWARE_UPGRADE_STATUS, status);
    }
}
