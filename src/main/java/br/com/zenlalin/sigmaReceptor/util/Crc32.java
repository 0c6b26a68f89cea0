/*
 * Computes a CRC-32 bit by bit with the reflected polynomial, feeding calculateCRC32's input to
 * createCRC32 in blocks of at most 256 bytes.
 */
package br.com.zenlalin.sigmaReceptor.util;

public class Crc32 {

    public static int calculateCRC32(byte[] data, int len, int prevcrc32) {
        int count = 0, marker = 0, crc32 = ~prevcrc32;

        do {
            count = (len - marker) > 256 ? 256 : (len - marker);
            byte[] tmp = new byte[count];
            System.arraycopy(data, marker, tmp, 0, count);
            // Passing ~crc32 undoes the inversion that createCRC32 applies on return, so the
            // register carries on unbroken across blocks.
            crc32 = createCRC32(tmp, count, ~crc32);
            marker += count;

        } while (len > marker);

        return crc32;

    }

    public static int createCRC32(byte[] data, int len, int prevcrc32) {

        int crc = prevcrc32;

        int poly = 0xedb88320;

        int temp;

        for (byte b : data) {
            // The mask drops the sign extension of negative bytes.
            temp = (crc ^ b) & 0xff;

            for (int i = 0; i < 8; i++) {
                if ((temp & 1) == 1) {
                    temp = ((temp >>> 1) ^ poly);

                } else {
                    temp = (temp >>> 1);
                }
            }
            crc = ((crc >>> 8) ^ temp);
        }
        crc ^= 0xffffffff;
        return crc;
    }
}
