package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

/**
 * SIA DC-03 blocks: header (bit 7 reverse channel enable, bit 6 acknowledge
 * request, bits 0-5 data length), function code, data and column parity (0xFF
 * XOR every byte of header, function code and data).
 */
public abstract class SiaPacket {

    public static final int LENGTH_MASK = 0x3F;

    public abstract byte[] getBytes();

    static byte parity(byte[] bytes, int from, int to) {
        // The parity starts at 0xFF. Sign extension of negative bytes touches only bits above bit
        // 7, which the byte cast drops.
        int parity = 0xFF;
        for (int i = from; i < to; i++) {
            parity ^= bytes[i];
        }
        return (byte) parity;
    }

    /** A block without data and without acknowledge request. */
    static byte[] emptyBlock(char functionCode) {
        // Header 0x00 means length 0 and no acknowledge request. The parity is 0xFF XOR the
        // function code: '8' (0x38) gives 0xC7.
        byte[] block = {0x00, (byte) functionCode, 0};
        block[2] = parity(block, 0, 2);
        return block;
    }

}
