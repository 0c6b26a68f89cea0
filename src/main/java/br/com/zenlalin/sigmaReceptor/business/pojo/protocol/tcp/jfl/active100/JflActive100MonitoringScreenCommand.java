/*
 * Encodes the monitoring screen request as the single byte 0x56, rendered as hex text.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100MonitoringScreenCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x56;

    @Override
    public String toString() {
        return Utils.toHexString(new byte[]{ID});
    }

}
