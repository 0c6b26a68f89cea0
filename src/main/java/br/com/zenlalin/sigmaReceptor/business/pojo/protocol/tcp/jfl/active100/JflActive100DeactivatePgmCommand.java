/*
 * Encodes a PGM deactivation as two bytes, ID 0x51 then the PGM number. It is laid out like the
 * activate command and differs from it only in the ID byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100DeactivatePgmCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x51;

    private final int pgm;

    public JflActive100DeactivatePgmCommand(int pgm, int sequenceNumber) {
        this.pgm = pgm;
    }

    public JflActive100DeactivatePgmCommand(int pgm) {
        this.pgm = pgm;
    }

    @Override
    public String toString() {
        // The (byte) cast keeps only the low 8 bits of pgm.
        return Utils.toHexString(new byte[]{ID, (byte) pgm});
    }

}
