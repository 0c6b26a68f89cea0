/*
 * Decodes a one-byte dual monitoring status, where 0 means normal operation and any other value
 * means failure. The same test drives the localized text and a single-entry map that reports
 * Pegasus code 7 as RESTORE when normal and VIOLATION otherwise.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.HashMap;
import java.util.Map;

public class PegasusV2M2SDualMonitoringStatus extends PegasusV2M2SDataArea {

    public PegasusV2M2SDualMonitoringStatus(byte[] data) {
        super(data);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        // The two keys come from different constant classes, so the conditional is cast to I18N
        // before the lookup.
        String status = I18NUtils.getString((I18N) (isNormal() ? I18N_N_Z.NORMAL_OPERATION_LOWERCASE : I18N_A_M.FAILURE_LOWERCASE));
        return I18NUtils.getString(I18N_A_M.DUAL_MONITORING_STATUS, status);
    }

    private boolean isNormal() {
        return getContent()[0] == 0;
    }

    @Override
    public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
        // The capacity is 1 because exactly one code is stored.
        Map<Integer, PegasusV2EventType> communicatorStatus = new HashMap<>(1);
        communicatorStatus.put(7, isNormal() ? PegasusV2EventType.RESTORE : PegasusV2EventType.VIOLATION);
        return communicatorStatus;
    }

}
