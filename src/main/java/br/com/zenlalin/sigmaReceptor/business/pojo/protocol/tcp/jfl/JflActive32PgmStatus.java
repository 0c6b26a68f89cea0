/*
 * Turns the status byte of four PGM outputs into readable text and into PgmStatus entries. Each
 * PGM uses two bits of the same byte. PGM n reads its triggered flag at bit position n-1 and its
 * enabled flag at position n+3, as Utils.getBit numbers them. getMessage and getPgmStatus both
 * loop over PGMs 1 to 4 and read the same stored value, so the two views always agree on the
 * triggered state.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.List;

public class JflActive32PgmStatus {

    /**
     * Sets the loop bound for both getMessage and getPgmStatus, and through it the bit positions
     * they read: PGM 4 reads positions 3 and 7.
     */
    private static final int TOTAL_PGMS = 4;

    private final int permissionStatus;

    public JflActive32PgmStatus(int permissionStatus) {
        this.permissionStatus = permissionStatus;
    }

    public String getMessage() {
        StringBuilder message = new StringBuilder();
        for (int pgmNumber = 1; pgmNumber <= TOTAL_PGMS; pgmNumber++) {
            message.append(getMessagePGM(pgmNumber));
            // Puts a separator only between entries, so the result has four lines and no trailing
            // newline.
            if (pgmNumber < TOTAL_PGMS) {
                message.append("\n");
            }
        }
        return message.toString();
    }

    public List<PgmStatus> getPgmStatus() {
        List<PgmStatus> pgmStatus = new ArrayList<>();
        for (int pgmNumber = 1; pgmNumber <= TOTAL_PGMS; pgmNumber++) {
            // Only the triggered bit reaches PgmStatus, as 1 or 0; the enabled bits at positions 4
            // to 7 show up only in the text.
            pgmStatus.add(new PgmStatus(pgmNumber, isPgmTrigerred(pgmNumber) ? 1 : 0));
        }
        return pgmStatus;
    }

    public boolean isPgmTrigerred(int pgmNumber) {
        return Utils.getBit(permissionStatus, pgmNumber - 1) == 1;
    }

    public String getMessagePGM(int pgmNumber) {
        // For PGM 2 this reads enabled at position 5 and triggered at position 1.
        int posEnabled = pgmNumber + 3;
        int posTriggered = pgmNumber - 1;
        String enabledText = Utils.getBit(permissionStatus, posEnabled) == 1 
                ? I18NUtils.getString(I18N_A_M.ENABLED_FEMALE_2) : I18NUtils.getString(I18N_A_M.DISABLED_FEMALE_2);
        String triggeredText = Utils.getBit(permissionStatus, posTriggered) == 1 
                ? I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER);
        return String.format("%s %d: %s, %s", I18NUtils.getString(I18N_N_Z.PGM), pgmNumber, triggeredText, enabledText);
    }

}
