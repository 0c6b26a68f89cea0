package br.com.zenlalin.sigmaReceptor.util;

/**
 * CRC-16 with the reflected polynomial 0xA001 (0x8005): CRC-16/MODBUS from init 0xFFFF, CRC-16/ARC from init 0.
 */
public final class CRC16 {

    private CRC16() {

    }

    public static int compute(byte[] data, int init) {
        // Only the low 16 bits of init are used.
        int crc = init & 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                // Reflected form: the low bit is tested, and the polynomial is XORed after the
                // right shift.
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
