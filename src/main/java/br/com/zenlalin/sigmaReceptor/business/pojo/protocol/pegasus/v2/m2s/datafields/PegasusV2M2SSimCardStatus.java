/*
 * Shared base for the per-card SIM status areas: each subclass fixes the card number. toString
 * decodes three content bytes into card state, jammer state and jammer GPIO level for the
 * localized SIM status message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

/** SimCard 1 / SimCard 2 Status */
abstract class PegasusV2M2SSimCardStatus extends PegasusV2M2SDataArea {
    /**
     * Set by the subclass constructor (0 or 1 in the shown subclasses) and passed unchanged as the
     * first message argument.
     */
    private final int simCardNumber;

    public PegasusV2M2SSimCardStatus(byte[] content, int simCardNumber) {
        super(content);
        this.simCardNumber = simCardNumber;
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        byte[] c = getContent();
        // Byte 0 is looked up in SimCardStatus. Bytes 1 and 2 are each two-way flags, where only 0
        // gives operative or GPIO low.
        String cardStatus = SimCardStatus.valueOfCode(c[0]).getDescription();
        String jammerStatus = I18NUtils.getString(c[1] == 0 ? I18N_N_Z.OPERATIVE_LOWERCASE : I18N_A_M.JAMMED_LOWERCASE);
        String jammerGPIO = I18NUtils.getString(c[2] == 0 ? I18N_A_M.JAMMER_GPIO_LOW : I18N_A_M.JAMMER_GPIO_HIGH);

        return I18NUtils.getString(I18N_N_Z.SIMCARD_STATUS, simCardNumber, cardStatus, jammerStatus, jammerGPIO);
    }

    /**
     * Maps the card state codes 0, 1 and 2 to the localization key of their description.
     */
    private enum SimCardStatus {
        PRESENT((byte) 0, I18N_N_Z.PRESENT_LOWERCASE),
        FAILURE((byte) 1, I18N_A_M.FAILURE_LOWERCASE),
        NOT_TESTED((byte) 2, I18N_N_Z.NOT_TESTED_LOWERCASE);

        private final byte code;
        private final I18N descriptionKey;

        SimCardStatus(byte code, I18N descriptionKey) {
            this.code = code;
            this.descriptionKey = descriptionKey;
        }

        public String getDescription() {
            return I18NUtils.getString(descriptionKey);
        }

        /**
         * Scans the three constants, comparing the raw byte with each code. Any other code, such
         * as 3 or a negative byte, returns null.
         */
        private static SimCardStatus valueOfCode(byte code) {
            for (SimCardStatus simCardStatus : values()) {
                if (code == simCardStatus.code) return simCardStatus;
            }
            return null;
        }
    }
}
