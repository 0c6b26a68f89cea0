/*
 * Byte helpers: big-endian fixed-width encoding of int and long, unsigned byte sums, and
 * conversion between bytes and two-digit hex text.
 */
package br.com.zenlalin.sigmaReceptor.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteArrayUtils {

    private ByteArrayUtils() {

    }

    public static byte[] convertIntToByteArray(int value, int numBytes) {

        // Writes all four bytes big-endian and skips the leading ones, keeping the low numBytes
        // bytes: 0x01020304 with numBytes 2 gives {0x03, 0x04}.
        Buffer bb = ByteBuffer.allocate(4).putInt(value).position(4 - numBytes);
        byte[] arr = new byte[numBytes];

        ((ByteBuffer) bb).get(arr, 0, numBytes);

        return arr;
    }

    public static byte[] convertLongToByteArray(long value, int numBytes) {

        Buffer bb = ByteBuffer.allocate(8).putLong(value).position(8 - numBytes);
        byte[] arr = new byte[numBytes];

        ((ByteBuffer) bb).get(arr, 0, numBytes);

        return arr;
    }

    public static long sumValuesInArray(byte[] arr) {

        long sum = 0;

        for (byte b : arr) {

            if (b < 0) {

                // Adding 256 reads the byte as unsigned, so {-1, 2} sums to 257.
                sum = sum + (256 + b);

            } else {

                sum = sum + b;
            }
        }

        return sum;
    }

    public static String convertBytesToHexString(byte[] bytes) {

        String hex;

        String log = "";

        for (byte b : bytes) {

            // A negative byte widens to an int, so -1 prints FFFFFFFF and only FF is kept, while
            // 10 prints A and is padded to 0A.
            hex = Integer.toHexString(b).toUpperCase();

            if (hex.length() == 1) {

                hex = "0" + hex;

            } else if (hex.length() > 2) {

                hex = hex.substring(hex.length() - 2, hex.length());
            }

            log += " " + hex;
        }

        return log;
    }
    public static byte[] convertStringHexArrayToByte(final String[] hexArray) {
        final byte[] result = new byte[hexArray.length];
        for (int x = 0; x < hexArray.length; x++) {
            // The cast keeps the low 8 bits, so FF becomes -1.
            result[x] = (byte) Integer.parseInt(hexArray[x],16);
        }
        return result;
    }
}
