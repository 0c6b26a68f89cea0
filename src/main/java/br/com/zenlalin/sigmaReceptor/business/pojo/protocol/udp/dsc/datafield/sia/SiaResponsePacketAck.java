/*
 * Supplies the fixed SIA acknowledge block.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

/**
 * SIA DC-03 acknowledge block (function code '8').
 */
public class SiaResponsePacketAck extends SiaPacket {

    public static final char ACKNOWLEDGE = '8';

    @Override
    public byte[] getBytes() {
        // Built anew on each call: 0x00, 0x38 and parity 0xFF^0x00^0x38 = 0xC7.
        return emptyBlock(ACKNOWLEDGE);
    }

}
