/*
 * Electrifier status codes, each with a message built from I18NUtils strings. The messages are
 * built once, when the enum is first loaded, so they use the locale that is active at that moment.
 * getStatus maps a numeric status to its constant by a linear search.
 */
package br.com.zenlalin.sigmaReceptor.enumeration;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.util.I18NUtils;

public enum JFLActive100EletrifierStatus {

    //@formatter:off
    NOT_PROGRAMED(0,   I18NUtils.getString(I18N_N_Z.NOT_CONFIGURED)),
    DISARMED_WITHOUT_TRIGGERING(1,  I18NUtils.getString(I18N_A_M.DISARMED) + ", " + I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING)),
    ARMED_WITHOUT_TRIGGERING(2,  I18NUtils.getString(I18N_A_M.ARMED)    + ", " + I18NUtils.getString(I18N_N_Z.WITHOUT_TRIGGERING)),
    /**
     * Each triggering code is its non-triggering code plus 128: 1 + 128 = 129 and 2 + 128 = 130.
     */
    DISARMED_TRIGGERING(129,  I18NUtils.getString(I18N_A_M.DISARMED) + ", " + I18NUtils.getString(I18N_N_Z.TRIGGERING)),
    ARMED_TRIGGERING(130,  I18NUtils.getString(I18N_A_M.ARMED)    + ", " + I18NUtils.getString(I18N_N_Z.TRIGGERING));
    //@formatter:on

    private int value;
    private String message;

    private JFLActive100EletrifierStatus(int value, String message) {
        this.value = value;
        this.message = message;
    }

    public static JFLActive100EletrifierStatus getStatus(int status) {
        for (JFLActive100EletrifierStatus jflStatus : values()) {
            if (jflStatus.getValue() == status) {
                return jflStatus;
            }
        }
        // Any value not listed, such as 3 or 128, returns null.
        return null;
    }

    public int getValue() {
        return value;
    }

    /**
     * The setters change the shared constant, so later getStatus lookups and every caller see the
     * new value.
     */
    public void setValue(int value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
