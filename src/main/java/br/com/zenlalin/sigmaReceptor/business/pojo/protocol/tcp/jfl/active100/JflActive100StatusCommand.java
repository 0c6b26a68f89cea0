/*
 * Encodes the status request as the single byte 0x93, rendered as hex text.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100StatusCommand extends JflActive100AbstractCommand {

    /**
     * 0x93 is above the byte range, so the cast is needed and stores it as a negative byte.
     */
    public static final byte ID = (byte) 0x93;

    @Override
    public String toString() {
        return Utils.toHexString(new byte[]{ID});
    }

}
