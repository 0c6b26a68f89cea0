/*
 * Pins the byte, hex, bit, checksum, CRC, padding and encryption helpers to fixed values. The CRC
 * tests share the check input "123456789", so each expected value singles out one variant.
 */
package br.com.zenlalin.sigmaReceptor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

    /**
     * Nine ASCII digits used as the common CRC input.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    void hexIsUpperCaseAndRoundTrips() {
        byte[] bytes = { 0x00, 0x7F, (byte) 0xAB };
        assertEquals("007FAB", Utils.toHexString(bytes));
        assertArrayEquals(bytes, Utils.hexToByteArray("007fab"));
        // The byte is widened with its sign, so 0xFF becomes FFFFFFFF rather than FF.
        assertEquals("FFFFFFFF", Utils.toHex((byte) 0xFF)); // Intelbras 8000: partition FF = whole panel
        assertEquals("01", Utils.toHex(1));
        assertEquals("9C", Utils.decToHexString((byte) 0x9C));
        // Each decimal digit becomes one byte in hex: "1230" gives 01 02 03 00.
        assertEquals("01020300", Utils.decimalStringToHexString("1230"));
        assertEquals("5657", Utils.hexToDec("3839")); // ICCID: bytes to 2-digit ASCII codes
        assertEquals("05", Utils.hexToDec("05", 2));
        assertArrayEquals(new byte[] { 0x01, 0x02 }, Utils.shortToBytes((short) 0x0102));
        assertArrayEquals(new String[] { "0A", "0B" }, Utils.splitPairValues("0A0B"));
    }

    @Test
    void bitStringsAreMsbFirst() {
        // Each hex digit becomes four bits, high bit first: 3 is 0011 and a is 1010.
        assertEquals("00111010", Utils.hexToBinary("3a"));
        assertEquals("00FF", Utils.binaryToHex("0000000011111111"));
        assertEquals("10000001", Utils.byteToBinary((byte) 0x81));
        // isBitIn counts string positions from the left, so the low bit of 0x01 is index 7; getBit
        // counts from the low bit instead, so 0x80 has bit 7 set.
        String lsbOnly = Utils.getBinaryStringFromByte((byte) 0x01);
        assertTrue(Utils.isBitIn(lsbOnly, 7));
        assertFalse(Utils.isBitIn(lsbOnly, 0));
        assertEquals(1, Utils.getBit((byte) 0x80, 7));
        assertEquals(0, Utils.getBit(0x02, 0));
    }

    @Test
    void xorChecksums() {
        // The bytes 01 and 02 XOR to 03.
        assertEquals("03", Utils.xor("0102"));
        assertEquals((byte) 0xCE, Utils.checksum(new byte[] { 0x7B, 0x08, 0x01, 0x43, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0 }));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Utils.append(new byte[] { 1, 2 }, (byte) 3));
        // ISECNet checksum (NOT of the XOR) of a known AMT frame 05E701178671FC
        assertEquals("FC", IntelbrasCommandHelper.calcularCheckSum("05E7011786" + "71"));
    }

    @Test
    void crc16VariantsMatchCheckValues() {
        assertEquals(0x4B37, CRC16.compute(CHECK, 0xFFFF)); // CRC-16/MODBUS
        assertEquals(0xBB3D, Utils.crc16(CHECK)); // CRC-16/ARC (SIA DC-09)
        assertEquals(0x29B1, Utils.calculateCRC16(CHECK)); // CRC-16/CCITT-FALSE
    }

    @Test
    void paddingAndTruncation() {
        // Shorter strings are left-padded with zeros; longer ones come back whole rather than cut.
        assertEquals("007", Utils.completeWithZeros("7", 3));
        assertEquals("1234", Utils.completeWithZeros("1234", 3));
        // The partition keeps its rightmost two digits.
        assertEquals("01", Utils.truncatePartition("001", 2));
        // Leading zeros are dropped only down to the given length: 0000001234 with 4 gives 1234,
        // 000123 with 4 keeps one zero, and 12345678 has none to drop.
        assertEquals("1234", Utils.truncateAccountLeftSideZeros("0000001234", 4));
        assertEquals("0123", Utils.truncateAccountLeftSideZeros("000123", 4));
        assertEquals("12345678", Utils.truncateAccountLeftSideZeros("12345678", 6));
        Central a = new Central();
        a.setIdCustomer(10L);
        Central b = new Central();
        b.setIdCustomer(20L);
        // Customer ids joined by commas in list order.
        assertEquals("10,20", Utils.getCentralIds(List.of(a, b)));
    }

    @Test
    void vianetFramesKeepTheirLength() throws Exception {
        Encryptor encryptor = new Encryptor("CHANGE_ME_KEY_16");
        // Three bytes encrypt to one 16-byte block; decrypt returns the whole block, so only the
        // first three bytes are compared.
        byte[] reply = encryptor.encrypt(new byte[] { 0x05, 0x12, 0x34 });
        assertEquals(16, reply.length);
        assertArrayEquals(new byte[] { 0x05, 0x12, 0x34 }, Arrays.copyOf(encryptor.decrypt(reply), 3));
        // A full 16-byte frame whose tail is zeros must round-trip with all 16 bytes intact.
        byte[] frame = new byte[16];
        frame[0] = 2;
        assertArrayEquals(frame, encryptor.decrypt(encryptor.encrypt(frame))); // trailing zeros not stripped
    }
}
