/*
 * Encodes a date and time update as ID 0x55 followed by the caller's datetime bytes unchanged,
 * rendered as hex text. The byte layout comes entirely from the caller.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class JflActive100UpdateDateTimeCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x55;

    protected final byte[] datetime;

    public JflActive100UpdateDateTimeCommand(byte[] datetime) {
        this.datetime = datetime;
    }

    @Override
    public String toString() {
        return Utils.toHexString(ArrayUtils.addAll(new byte[]{ID}, datetime));
    }

}
