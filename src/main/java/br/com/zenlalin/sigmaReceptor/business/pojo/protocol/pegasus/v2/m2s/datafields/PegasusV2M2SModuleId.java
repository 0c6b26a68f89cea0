/*
 * Builds the module identifier string for an area typed ID: getId decodes every content byte, and
 * toString wraps the result in the localized module id message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** Identificação do Módulo */
public class PegasusV2M2SModuleId extends PegasusV2M2SDataArea {
    public PegasusV2M2SModuleId(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.ID;
    }

    @Override
    public String toString() {
        String id = getId();
        return I18NUtils.getString(I18N_A_M.MODULE_ID, id.toString());
    }

    public String getId() throws NumberFormatException {
        StringBuilder id = new StringBuilder();
        for (byte b : getContent()) {
            // Each byte becomes its unsigned value printed with at least two decimal digits, so
            // bytes 0x01, 0x17 give "0123". A byte of 100 or more adds three digits instead of
            // two.
            id.append(String.format("%02d", Integer.parseInt(String.format("%02X", b), 16)));
        }
        return id.toString();
    }
}
