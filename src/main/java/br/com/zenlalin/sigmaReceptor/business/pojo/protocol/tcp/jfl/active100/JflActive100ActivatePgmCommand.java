/*
 * Encodes a PGM activation as two bytes, the ID 0x50 followed by the PGM number, and renders them
 * as hex text through Utils.toHexString.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100ActivatePgmCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x50;

    private final int pgm;

    public JflActive100ActivatePgmCommand(int pgm, int sequenceNumber) {
        this.pgm = pgm;
    }

    public JflActive100ActivatePgmCommand(int pgm) {
        this.pgm = pgm;
    }

    @Override
    public String toString() {
        // The cast keeps only the low 8 bits, so pgm 3 gives bytes 0x50 0x03 and pgm 256 gives
        // 0x50 0x00.
        return Utils.toHexString(new byte[]{ID, (byte) pgm});
    }

}
