package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

/**
 * SIA DC-03 reject block (function code '9'): the blocks must be sent again.
 */
public class SiaResponsePacketNack extends SiaPacket {

    public static final char REJECT = '9';

    @Override
    public byte[] getBytes() {
        // A new block on each call: 0x00, '9', 0xC6.
        return emptyBlock(REJECT);
    }

}
