/*
 * Reports whether a telephone line is detected, read from the first content byte, both as a
 * localized message and as an event. getPegasusCodeAndEventType turns the same flag into a
 * violation or a restore under code 3.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.HashMap;
import java.util.Map;

/** Status de Linha Telefônica */
public class PegasusV2M2SPhoneLineStatus extends PegasusV2M2SDataArea {

    public PegasusV2M2SPhoneLineStatus(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        String status = I18NUtils.getString(isNotDetected() ? I18N_N_Z.NOT_DETECTED_LOWERCASE : I18N_A_M.DETECTED_LOWERCASE);
        return I18NUtils.getString(I18N_N_Z.PHONE_LINE_STATUS, status);
    }

    /**
     * Shared by toString and the event mapping, so both read the same byte the same way. Only 0
     * counts as not detected.
     */
    private boolean isNotDetected() {
        return getContent()[0] == 0;
    }

    @Override
    public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
        Map<Integer, PegasusV2EventType> map = new HashMap<>(1);
        // The map holds the single key 3: a missing line gives VIOLATION and any detected state
        // gives RESTORE.
        map.put(3, isNotDetected() ? PegasusV2EventType.VIOLATION : PegasusV2EventType.RESTORE);
        return map;
    }
}
