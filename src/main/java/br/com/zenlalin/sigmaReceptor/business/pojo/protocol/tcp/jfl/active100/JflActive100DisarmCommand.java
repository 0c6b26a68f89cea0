/*
 * Encodes a disarm request as two bytes, ID 0x4F followed by the partition number, and renders
 * them as hex text. Both constructors store only the partition.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class JflActive100DisarmCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x4F;

    private final int partition;

    public JflActive100DisarmCommand(int partition, int sequenceNumber) {
        this.partition = partition;
    }

    public JflActive100DisarmCommand(int partition) {
        this.partition = partition;
    }

    @Override
    public String toString() {
        // Partition 2 gives the bytes 0x4F 0x02. Partitions above 255 keep only their low 8 bits.
        return Utils.toHexString(new byte[]{ID, (byte) partition});
    }

}
