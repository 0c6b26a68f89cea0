/*
 * Shows the time zone as the text "Timezone " followed by the whole content, converted by
 * PegasusV2M2SUtil.convertToInt. The label is a fixed string and is not passed through I18NUtils.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.PegasusV2M2SUtil;

/** TimeZone */
public class PegasusV2M2STimeZone extends PegasusV2M2SDataArea {
    public PegasusV2M2STimeZone(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        return "Timezone " + PegasusV2M2SUtil.convertToInt(getContent());
    }
}
