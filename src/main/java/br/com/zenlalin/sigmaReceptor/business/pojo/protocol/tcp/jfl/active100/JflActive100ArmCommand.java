/*
 * Encodes an arm request as the bytes ID 0x4E and partition, rendered as hex text. The partition
 * field is protected, so subclasses can reuse it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100ArmCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x4E;

    protected final int partition;

    public JflActive100ArmCommand(int partition) {
        this.partition = partition;
    }

    @Override
    public String toString() {
        // Partition 1 gives bytes 0x4E 0x01. Values above 255 keep only their low 8 bits.
        return Utils.toHexString(new byte[]{ID, (byte) partition});
    }

}
