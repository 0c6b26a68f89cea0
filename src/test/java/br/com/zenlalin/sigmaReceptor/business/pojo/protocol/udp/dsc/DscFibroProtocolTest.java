/*
 * Drives a DSC_FIBRO UDP receptor from one loopback socket that plays every transmitter, building
 * each datagram byte by byte and checking both the answers and the rows the receptor writes to the
 * database. packet() lays out the 21-byte frame and its checksum, and block() builds the SIA
 * blocks carried in data fields. answer() reads the reply and verifies its marker, command and
 * checksum before dataField() strips the frame. The receptor is started and the accounts are
 * inserted once in startReceptor, before any test runs; the panel socket and serverHeader are
 * shared by every test.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.receive;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.shown;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.ReceptorTestSupport;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.ByteArrayUtils;
import br.com.zenlalin.sigmaReceptor.util.HexConverter;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// DSC Fibro transmitters (datagrams built here as the packet classes read them) talking to a DSC_FIBRO receptor on loopback
class DscFibroProtocolTest {

    /**
     * Inserted as ID_EMPRESA of every account, and expected back in CD_EMPRESA of stored events
     * and authentication failures.
     */
    private static final long COMPANY = 1201;
    /**
     * Sent after HEADER in extended data fields, then expected echoed in answers and stored as the
     * account's SIM identifier.
     */
    private static final String SIM = "895500000000000012345";
    /**
     * Leads every data field; extended() appends SIM to it.
     */
    private static final byte[] HEADER = { 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x01, 0x00, 0x00, 0x01, 0x05 };

    private static DatagramSocket panel;
    /**
     * Expected prefix of the data field in answers 0x21, 0x100, 0x05 and 0x25, while 0x01, 0x03
     * and 0x10 carry only the server MAC bytes.
     */
    private static byte[] serverHeader;

    @BeforeAll
    static void startReceptor() throws Exception {
        panel = ReceptorTestSupport.startUdp(ReceptorType.DSC_FIBRO, COMPANY);
        // One account per test (110001 to 110006), so no two tests share an account; 119999 is
        // left out so it stays unknown.
        for (int account = 110001; account <= 110006; account++) {
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS)"
                    + " VALUES (" + account + ", '" + account + "', " + COMPANY + ", 1, 12)");
        }
        serverHeader = concat(Utils.getServerMacAddresBytes(), new byte[] { 0x02, 0x31, 0x00, 0x02, 0x05 });
    }

    // answered on the fourth initialisation only; an unknown account is an authentication failure
    @Test
    void transmitterInitialisation() throws Exception {
        for (int i = 1; i <= 3; i++) {
            send(panel, packet("0000110001", 0x00, 0, HEADER));
        }
        // The first three initialisations get nothing within 500 ms.
        assertNull(receive(panel, 500));
        send(panel, packet("0000110001", 0x00, 0, HEADER));
        assertArrayEquals(Utils.getServerMacAddresBytes(), dataField(answer(0x01)));

        for (int i = 1; i <= 4; i++) {
            send(panel, packet("0000110001", 0x20, 0, extended()));
        }
        assertArrayEquals(concat(serverHeader, ascii(SIM)), dataField(answer(0x21)));
        // Rows come back as space-joined columns: connection status 1, the SIM from the data
        // field, and the port of the panel socket the packets came from.
        assertEquals(List.of("1 " + SIM + " " + panel.getPort()), query("SELECT STCONEXAOGPRS, NM_IDENTIFICADOR_SIMCARD, NU_PORTA_GPRS"
                + " FROM DBCENTRAL WHERE ID_CENTRAL = '110001' AND ULTIMARECEPCAOGPRS IS NOT NULL", 1));

        for (int i = 1; i <= 4; i++) {
            send(panel, packet("0000119999", 0x00, 0, HEADER));
        }
        // Every failure row recorded for the unknown account has type 2.
        assertEquals(List.of("2"), query("SELECT DISTINCT TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_CENTRAL = '119999' AND CD_EMPRESA = " + COMPANY, 1));
        assertNull(receive(panel, 300));
    }

    @Test
    void heartbeatAndSequenceReset() throws Exception {
        send(panel, packet("0000110002", 0x02, 1, HEADER));
        assertArrayEquals(Utils.getServerMacAddresBytes(), dataField(answer(0x03)));
        assertEquals(List.of("1"), query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE ID_CENTRAL = '110002' AND ULTIMARECEPCAOGPRS IS NOT NULL", 1));
        send(panel, packet("1234110002", 0x02, 2, HEADER)); // a ten-digit panel ID, stored as its last six, is answered with all ten
        assertArrayEquals(hex("1234110002"), Arrays.copyOf(answer(0x03), 5));

        // Sequence 5 follows 2 on this stored account, skipping 3 and 4, and is answered with
        // command 0x10 instead of 0x03.
        send(panel, packet("0000110002", 0x02, 5, HEADER));
        byte[] reset = answer(0x10);
        // Offset 10 is the sequence field (5 account bytes, marker, length, command), which the
        // reset answer sets to 0.
        assertEquals(0, ByteBuffer.wrap(reset, 10, 4).getInt());
        assertArrayEquals(Utils.getServerMacAddresBytes(), dataField(reset));
    }

    @Test
    void contactIdEventIsStoredAndAcknowledged() throws Exception {
        // "1103181130010159" reads as account 1103, 18, event 1130, partition 01, zone 015 and a
        // last digit; the event is stored under 1103, not the packet's 110003.
        send(panel, packet("0000110003", 0x117, 1, concat(extended(), ascii("1103181130010159"))));
        assertArrayEquals(concat(serverHeader, new byte[] { 0x14 }), dataField(answer(0x100)));
        assertEquals(List.of("1130 01 015 2 " + COMPANY), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, NU_PROTOCOLO, CD_EMPRESA"
                + " FROM RECEPCAO WHERE CD_CENTRAL = '1103'", 1));
    }

    // the first packet's byte sum passes 65535 (long ASCII text blocks)
    @Test
    void siaEventsAreStoredAndAnsweredWithAckOrNack() throws Exception {
        // 63 is the largest length the block header's low six bits hold (0x40 | 63 = 0x7F); '~' is
        // 0x7E.
        byte[] text = new byte[63];
        Arrays.fill(text, (byte) '~');
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        blocks.writeBytes(block('#', ascii("110004")));
        blocks.writeBytes(block('N', ascii("ri01/BA003/ri02/BR004")));
        // Each text block adds 63 × 126 = 7938 to the byte sum, so nine of them alone reach 71442
        // and the 16-bit checksum wraps.
        for (int i = 0; i < 9; i++) {
            blocks.writeBytes(block('A', text));
        }
        blocks.writeBytes(block('0', new byte[0]));
        send(panel, packet("0000110004", 0x04, 1, concat(HEADER, blocks.toByteArray())));
        // The acknowledge is itself a block: header 0x00, function '8' (0x38) and parity 0xFF ^
        // 0x00 ^ 0x38 = 0xC7.
        assertArrayEquals(concat(serverHeader, new byte[] { 0x00, '8', (byte) 0xC7 }), dataField(answer(0x05)));
        // "ri01/BA003/ri02/BR004" gives two events, each taking the partition from the ri field
        // before it; protocol is 3 here against 2 for the Contact ID event.
        assertEquals(List.of("BA 01 003 3 " + COMPANY, "BR 02 004 3 " + COMPANY), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR,"
                + " NU_PROTOCOLO, CD_EMPRESA FROM RECEPCAO WHERE CD_CENTRAL = '110004' ORDER BY CD_RECEPCAO", 2));

        // Extended SIA command: its answer 0x25 carries SIM between serverHeader and the
        // acknowledge block, and the SIM is stored for account 110005.
        send(panel, packet("0000110005", 0x24, 1, concat(extended(), block('#', ascii("110005")), block('N', ascii("ri03/TA001")))));
        assertArrayEquals(concat(serverHeader, ascii(SIM), new byte[] { 0x00, '8', (byte) 0xC7 }), dataField(answer(0x25)));
        assertEquals(List.of("TA 03 001 " + SIM), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, NM_IDENTIFICADOR_SIMCARD"
                + " FROM RECEPCAO R JOIN DBCENTRAL C ON C.ID_CENTRAL = R.CD_CENTRAL WHERE CD_CENTRAL = '110005'", 1));

        byte[] badParity = block('N', ascii("ri01/BA005"));
        // Flipping the low bit of the parity byte makes the block's XOR check fail, while the
        // packet checksum, computed afterwards in packet(), still matches.
        badParity[badParity.length - 1] ^= 1;
        send(panel, packet("0000110004", 0x04, 2, concat(HEADER, block('#', ascii("110004")), badParity)));
        // Answered with function '9' (0x39), whose parity is 0xFF ^ 0x39 = 0xC6.
        assertArrayEquals(concat(serverHeader, new byte[] { 0x00, '9', (byte) 0xC6 }), dataField(answer(0x05)));
    }

    @Test
    void retransmissionAndBadChecksumAreNotAnswered() throws Exception {
        byte[] event = packet("0000110006", 0x117, 1, concat(extended(), ascii("1106181130010156")));
        send(panel, event);
        answer(0x100);
        // Same sequence number and bytes again, reported as a retransmission with the packet in
        // hex.
        send(panel, event);
        String hexa = ByteArrayUtils.convertBytesToHexString(event);
        assertTrue(shown(I18NUtils.getString(I18N_A_M.DSC_RETRANSMISSION, hexa)));

        byte[] corrupt = packet("0000110006", 0x117, 2, concat(extended(), ascii("1106181130010156")));
        // Byte 20 is the low byte of the checksum, so the stored value is one off from the byte
        // sum.
        corrupt[20] ^= 1;
        send(panel, corrupt);
        assertTrue(shown(I18NUtils.getString(I18N_A_M.DSC_CHECKSUM_FAILURE, ByteArrayUtils.convertBytesToHexString(corrupt))));
        // Neither the retransmission nor the corrupt packet was answered.
        assertNull(receive(panel, 300));
    }

    // account(5) 7E length(2) command(2) sequence(4) time(4) source(1) checksum(2) data field
    private static byte[] packet(String account, int command, int sequence, byte[] dataField) {
        // The length field counts everything after the account: marker 1, length 2, command 2,
        // sequence 4, time 4, source 1, checksum 2 = 16, plus the data field. Time is seconds
        // since the epoch; the checksum stays 0 until the rest is in place.
        byte[] packet = ByteBuffer.allocate(21 + dataField.length).put(hex(account)).put((byte) 0x7E)
                .putShort((short) (16 + dataField.length)).putShort((short) command).putInt(sequence)
                .putInt((int) (System.currentTimeMillis() / 1000)).put((byte) 1).putShort((short) 0).put(dataField).array();
        // Computed only once all other bytes are set; checksum() skips offsets 19 and 20, so the
        // zero placeholder does not count.
        ByteBuffer.wrap(packet, 19, 2).putShort(checksum(packet));
        return packet;
    }

    // 16-bit sum of every byte after the account except the checksum
    private static short checksum(byte[] packet) {
        // Unsigned bytes are summed in an int, which cannot overflow for any datagram, and the
        // cast keeps the low 16 bits, e.g. a sum of 70000 is returned as 4464.
        int sum = 0;
        for (int i = 5; i < packet.length; i++) {
            sum += i == 19 || i == 20 ? 0 : packet[i] & 0xFF;
        }
        return (short) sum;
    }

    // the receptor's answer to this socket: the command is checked, the checksum too
    private static byte[] answer(int command) throws Exception {
        // receive gives null on timeout, so a missing answer fails here with a
        // NullPointerException at answer[5].
        byte[] answer = receive(panel, 5000);
        // 0x7E fits a positive byte, so the byte compares equal to the int.
        assertEquals(0x7E, answer[5]);
        // Masked so commands above 0x7FFF would compare as unsigned.
        assertEquals(command, ByteBuffer.wrap(answer, 8, 2).getShort() & 0xFFFF);
        // Answers use the same layout, so the same checksum verifies them.
        assertEquals(checksum(answer), ByteBuffer.wrap(answer, 19, 2).getShort());
        return answer;
    }

    private static byte[] dataField(byte[] answer) {
        // The data field begins at offset 21, right after the checksum.
        return Arrays.copyOfRange(answer, 21, answer.length);
    }

    private static byte[] extended() {
        return concat(HEADER, ascii(SIM));
    }

    // SIA DC-03 block: header (acknowledge request, length), function code, data, parity
    private static byte[] block(char function, byte[] data) {
        // data.length must stay under 64, or it spills into the 0x40 acknowledge-request bit and
        // beyond. Parity starts at 0xFF and XORs every byte before it; for the empty '0' block,
        // 0xFF ^ 0x40 ^ 0x30 = 0x8F.
        byte[] block = concat(new byte[] { (byte) (0x40 | data.length), (byte) function }, data, new byte[1]);
        int parity = 0xFF;
        for (int i = 0; i < block.length - 1; i++) {
            parity ^= block[i];
        }
        block[block.length - 1] = (byte) parity;
        return block;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String digits) {
        // Callers pass ten digits, which the packet layout takes as the five account bytes.
        return HexConverter.convertHexStringToByteArray(digits);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
