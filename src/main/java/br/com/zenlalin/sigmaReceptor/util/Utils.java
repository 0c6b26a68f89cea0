package br.com.zenlalin.sigmaReceptor.util;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class Utils {

    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final int MAC_SIZE = 6;

    private Utils() {

    }

    // ---- hex / binary

    /** Upper-case hex, two digits per byte, no separator. */
    public static String toHexString(byte[] bytes) {
        return HEX.formatHex(bytes);
    }

    /** Hex pairs (either case) to bytes. */
    public static byte[] hexToByteArray(String hex) {
        // Odd length or non-hex characters throw IllegalArgumentException.
        return HEX.parseHex(hex);
    }

    /** Four bits per hex digit, most significant first ("3A" gives "00111010"). */
    public static String hexToBinary(String hex) {
        StringBuilder sb = new StringBuilder(hex.length() * 4);
        for (char c : hex.toCharArray()) {
            sb.append(StringUtils.leftPad(Integer.toBinaryString(Character.digit(c, 16)), 4, '0'));
        }
        return sb.toString();
    }

    /** Inverse of hexToBinary: one upper-case digit per four bits, leading zeros kept. */
    public static String binaryToHex(String binary) {
        StringBuilder sb = new StringBuilder(binary.length() / 4);
        for (int i = 0; i < binary.length(); i += 4) {
            // The length must be a multiple of four, or the last substring throws. For example,
            // "00111010" gives "3A".
            sb.append(Character.toUpperCase(Character.forDigit(Integer.parseInt(binary.substring(i, i + 4), 2), 16)));
        }
        return sb.toString();
    }

    /** Eight chars, most significant bit first (charAt(7) is bit 0). */
    public static String byteToBinary(byte b) {
        // & 0xFF keeps a negative byte to eight bits: -1 gives "11111111".
        return StringUtils.leftPad(Integer.toBinaryString(b & 0xFF), 8, '0');
    }

    public static String getBinaryStringFromByte(byte b) {
        return byteToBinary(b);
    }

    /** Whether the char at index (counted from the left of the bit string) is '1'. */
    public static boolean isBitIn(String binary, int index) {
        return binary.charAt(index) == '1';
    }

    /** Bit n of value (0 = least significant), as 0 or 1. */
    public static int getBit(int value, int n) {
        return (value >> n) & 1;
    }

    /** Value as at least two upper-case hex digits; a byte is sign-extended (0xFF gives "FFFFFFFF"). */
    public static String toHex(int value) {
        // %02X pads only up to two digits, so 256 gives "100".
        return String.format("%02X", value);
    }

    public static String decToHexString(int value) {
        return toHex(value);
    }

    /** Unsigned byte as two upper-case hex digits. */
    public static String decToHexString(byte value) {
        return toHex(value & 0xFF);
    }

    /** Each decimal digit as one byte: "1230" gives "01020300". */
    public static String decimalStringToHexString(String decimal) {
        StringBuilder sb = new StringBuilder(decimal.length() * 2);
        for (char c : decimal.toCharArray()) {
            sb.append(toHex(Character.digit(c, 10)));
        }
        return sb.toString();
    }

    /** Each byte of the hex string as decimal text of at least two digits: "3839" gives "5657". */
    public static String hexToDec(String hex) {
        return hexToDec(hex, 2);
    }

    /** Each byte of the hex string as decimal text, left-padded with zeros to width. */
    public static String hexToDec(String hex, int width) {
        StringBuilder sb = new StringBuilder();
        for (byte b : hexToByteArray(hex)) {
            // Each byte is read unsigned: "FF" gives "255", and width 3 with "05" gives "005".
            sb.append(completeWithZeros(Integer.toString(b & 0xFF), width));
        }
        return sb.toString();
    }

    /** Big-endian: [high byte, low byte]. */
    public static byte[] shortToBytes(short value) {
        // The cast keeps the low eight bits: 0x1234 gives {0x12, 0x34}.
        return new byte[] { (byte) (value >> 8), (byte) value };
    }

    /** Consecutive two-char chunks. */
    public static String[] splitPairValues(String value) {
        // An odd trailing character is dropped: "ABC" gives {"AB"}.
        String[] pairs = new String[value.length() / 2];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = value.substring(i * 2, i * 2 + 2);
        }
        return pairs;
    }

    public static byte[] append(byte[] array, byte value) {
        // Returns a new array one longer. The input array is left unchanged.
        byte[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = value;
        return result;
    }

    // ---- checksums

    /** XOR of all bytes. */
    public static byte checksum(byte[] data) {
        byte checksum = 0;
        for (byte b : data) {
            checksum ^= b;
        }
        return checksum;
    }

    /** XOR of all bytes of a hex string, as two upper-case hex digits. */
    public static String xor(String hex) {
        // & 0xFF stops toHex from sign-extending a negative checksum into eight digits.
        return toHex(checksum(hexToByteArray(hex)) & 0xFF);
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF, not reflected): Pegasus V2 packets and file blocks. */
    public static int calculateCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            // Each byte enters the high half of the register.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                // The left shift can carry bits above 16; the final mask drops them.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    /** CRC-16/ARC, the CRC of SIA DC-09 (Visonic). */
    public static int crc16(byte[] data) {
        // Init 0 makes CRC16.compute the ARC variant (init 0xFFFF would be MODBUS).
        return CRC16.compute(data, 0);
    }

    /** SHA-256 as lower-case hex. */
    public static String sha256Hex(byte[] data) {
        try {
            // SHA-256 is an algorithm every Java platform must provide, so the catch is not
            // expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hashString(String value) {
        // UTF-8 makes the hash independent of the platform charset.
        return sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    // ---- text

    /** Left-pads with '0' to size; longer values are kept. */
    public static String completeWithZeros(String value, int size) {
        return StringUtils.leftPad(value, size, '0');
    }

    /** Keeps the right-most size chars ("001" gives "01"). */
    public static String truncatePartition(String partition, int size) {
        return partition.length() > size ? partition.substring(partition.length() - size) : partition;
    }

    /** Drops leading zeros while the account is longer than minimumSize. */
    public static String truncateAccountLeftSideZeros(String account, int minimumSize) {
        int start = 0;
        // Stops at the first non-zero or at minimumSize: ("000123", 4) gives "0123", and ("000",
        // 1) gives "0".
        while (account.length() - start > minimumSize && account.charAt(start) == '0') {
            start++;
        }
        return account.substring(start);
    }

    /** CD_CLIENTE of each central, comma separated (for an SQL IN list). */
    public static String getCentralIds(List<Central> centrals) {
        // An empty list gives an empty string.
        return centrals.stream().map(c -> String.valueOf(c.getIdCustomer())).collect(Collectors.joining(","));
    }

    /** "Label: value" line. */
    public static String getStringMessage(I18N label, String value) {
        return I18NUtils.getString(label) + ": " + value + "\n";
    }

    /** "Label: Yes|No" line, label given by its bundle key. */
    public static String getBooleanMessageYesNo(String labelKey, boolean value) {
        return I18NUtils.getString(labelKey) + ": " + I18NUtils.getString(value ? I18N_N_Z.YES : I18N_N_Z.NO) + "\n";
    }

    /** The true or false text as a line, with parameter filling {0} when given. */
    public static String getBooleanMessageWithTagParameter(boolean value, String parameter, I18N trueTag, I18N falseTag) {
        I18N tag = value ? trueTag : falseTag;
        return (parameter == null ? I18NUtils.getString(tag) : I18NUtils.getString(tag, new Object[] { parameter })) + "\n";
    }

    // ---- host

    /** MAC of this host as "XX-XX-XX-XX-XX-XX". */
    public static String getMacAddress() throws SocketException, UnknownHostException {
        byte[] mac = getServerMacAddresBytes();
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            // The separator goes only between bytes.
            sb.append(sb.length() > 0 ? "-" : "").append(toHex(b & 0xFF));
        }
        return sb.toString();
    }

    /** Six bytes: the local host's interface, else the first non-loopback one, else zeros. */
    public static byte[] getServerMacAddresBytes() throws SocketException, UnknownHostException {
        NetworkInterface local = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
        // Only a six-byte address is accepted. Anything else falls through to the interface scan.
        if (local != null && local.getHardwareAddress() != null && local.getHardwareAddress().length == MAC_SIZE) {
            return local.getHardwareAddress();
        }
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Loopback interfaces are skipped.
            byte[] mac = ni.isLoopback() ? null : ni.getHardwareAddress();
            if (mac != null && mac.length == MAC_SIZE) {
                return mac;
            }
        }
        // All zeros when no interface qualifies, which getMacAddress shows as "00-00-00-00-00-00".
        return new byte[MAC_SIZE];
    }

    public static void openApplication(String commandLine) throws IOException {
        // Runtime.exec splits the line on whitespace. The process is not waited for.
        Runtime.getRuntime().exec(commandLine);
    }

    public static void sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // the callers' loops decide whether to go on
        }
    }
}
