/*
 * Hex helpers that forward to Utils (upper-case output; pairs of digits in) and to base-16
 * parsing, where "FF" gives 255 and values beyond the int or long range throw.
 */
package br.com.zenlalin.sigmaReceptor.util;

public final class HexConverter {

    private HexConverter() {

    }

    public static String convertBytesToHex(byte[] bytes) {
        return Utils.toHexString(bytes);
    }

    public static byte[] convertHexStringToByteArray(String hex) {
        return Utils.hexToByteArray(hex);
    }

    public static int convertHexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static long convertHexToLong(String hex) {
        return Long.parseLong(hex, 16);
    }
}
