/*
 * Reports which communication option the module is operating on, as a localized MESSAGE area built
 * from the first content byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Modo de operação do Módulo */
public class PegasusV2M2SModuleOperationMode extends PegasusV2M2SDataArea {
    public PegasusV2M2SModuleOperationMode(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // Only 0x00 maps to the first communication option. Every other byte value, including
        // negative ones, is shown as the second, backup option.
        String desc = I18NUtils.getString(getContent()[0] == 0x00 ? I18N_A_M.FIRST_COMMUNICATION_OPTION : I18N_N_Z.SECOND_COMMUNICATION_OPTION_BACKUP);
        return I18NUtils.getString(I18N_A_M.MODULE_OPERATION_MODE, desc);
    }
}
