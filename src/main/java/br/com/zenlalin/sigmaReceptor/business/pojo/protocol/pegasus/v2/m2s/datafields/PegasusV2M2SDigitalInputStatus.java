/*
 * Decodes a four-zone digital input status message, in which content bytes 0 to 3 hold the status
 * codes of zones 1 to 4 and each code is resolved through the nested InputStatus enum. toString
 * joins the four localized descriptions into one message. getPegasusCodeAndEventType maps zones 1
 * to 4 to Pegasus codes 13 to 16, each with the event type its status carries. Both paths read the
 * same bytes on every call, so the content needs at least four bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2EventType;
import br.com.zenlalin.util.I18NUtils;

import java.util.Map;
import java.util.TreeMap;

public class PegasusV2M2SDigitalInputStatus extends PegasusV2M2SDataArea {

    public PegasusV2M2SDigitalInputStatus(byte[] data) {
        super(data);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        String zone1Status = getZone1InputStatus().getDescription();
        String zone2Status = getZone2InputStatus().getDescription();
        String zone3Status = getZone3InputStatus().getDescription();
        String zone4Status = getZone4InputStatus().getDescription();

        return I18NUtils.getString(I18N_A_M.DIGITAL_INPUT_STATUS, zone1Status, zone2Status, zone3Status, zone4Status);
    }

    private InputStatus getZone1InputStatus() {
        return InputStatus.valueOfCode(getContent()[0]);
    }

    private InputStatus getZone2InputStatus() {
        return InputStatus.valueOfCode(getContent()[1]);
    }

    private InputStatus getZone3InputStatus() {
        return InputStatus.valueOfCode(getContent()[2]);
    }

    private InputStatus getZone4InputStatus() {
        return InputStatus.valueOfCode(getContent()[3]);
    }

    @Override
    public Map<Integer, PegasusV2EventType> getPegasusCodeAndEventType() {
        // A TreeMap returns codes 13 to 16 in ascending order when iterated. A zone in WIRE_FAULT
        // or TAMPER stores a null event type.
        Map<Integer, PegasusV2EventType> zoneStatus = new TreeMap<>();
        zoneStatus.put(13, getZone1InputStatus().getPegasusEventType());
        zoneStatus.put(14, getZone2InputStatus().getPegasusEventType());
        zoneStatus.put(15, getZone3InputStatus().getPegasusEventType());
        zoneStatus.put(16, getZone4InputStatus().getPegasusEventType());
        return zoneStatus;
    }

    /**
     * Each constant ties a wire code to a description key and an event type. Disabled and normal
     * map to restore, active maps to violation, and wire fault and tamper carry no event type.
     */
    private enum InputStatus {
        DISABLED((byte) 0, I18N_A_M.DISABLED_LOWERCASE, PegasusV2EventType.RESTORE),
        NORMAL((byte) 1, I18N_N_Z.NORMAL_LOWERCASE, PegasusV2EventType.RESTORE),
        ACTIVE((byte) 2, I18N_A_M.ACTIVE_LOWERCASE, PegasusV2EventType.VIOLATION),
        WIRE_FAULT((byte) 3, I18N_N_Z.WIRE_FAULT_LOWERCASE, null),
        TAMPER((byte) 4, I18N_N_Z.TAMPER_LOWERCASE, null);

        private final byte code;
        private final I18N descriptionKey;
        private final PegasusV2EventType eventType;

        InputStatus(byte code, I18N descriptionKey, PegasusV2EventType eventType) {
            this.code = code;
            this.descriptionKey = descriptionKey;
            this.eventType = eventType;
        }

        public String getDescription() {
            return I18NUtils.getString(this.descriptionKey);
        }

        public PegasusV2EventType getPegasusEventType() {
            return this.eventType;
        }

        /**
         * This is a linear search over the five constants, and it returns null when no code
         * matches. The getters above dereference the result directly, so they expect codes 0 to 4.
         */
        private static InputStatus valueOfCode(byte code) {
            for (final InputStatus e : values()) {
                if (code == e.code) {
                    return e;
                }
            }
            return null;
        }
    }

}
