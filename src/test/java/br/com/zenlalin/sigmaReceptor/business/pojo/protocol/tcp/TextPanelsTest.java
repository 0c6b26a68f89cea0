/*
 * Runs real TCP receptors of four panel types (Compatec, ECP, CAF IP500G, Vianet) against a test
 * database and plays the panel side over loopback sockets. The database is opened once in the
 * @BeforeAll method, so rows persist across tests, and every assertion filters by central code,
 * IMEI or the receptor's port. Each test inserts its centrals, starts the receptor, and usually
 * tries an unregistered device before a registered one. It exchanges frames through exchange and
 * read, queues desktop commands with GPRSDelegate and flushes them to the open socket with
 * processGPRSReceiveidEvents, then checks RECEPCAO, EVENTO_RECUSADO and FALHA_AUTENTIC_GPRS.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.shown;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Encryptor;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Compatec, ECP, CAF IP500G and Vianet panels (frames made here as the protocol classes read them) on a receptor of each type
class TextPanelsTest {

    /**
     * Company of every central inserted here, which is why the refused-event texts expected in ecp
     * and vianet begin "Co: 801".
     */
    private static final long COMPANY = 801;

    @BeforeAll
    static void database() throws Exception {
        // Must run before the sql calls, which act on the database opened here.
        DatabaseTestSupport.open();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Text panels')");
        Config.setConfig(new SigmaSettingsFacade().get());
    }

    // IME= identification, CID= events, ONL= keep-alive, EVS= system events, garbage, each answered CRC=OK; a malformed CID= is not
    // stored; PGM command from the desktop
    @Test
    void compatec() throws Exception {
        // The IMEI given here must match the one sent in the IME= frame below for the panel to be
        // recognised.
        central(8101, "8101", "350000000008101", ReceptorType.COMPATEC);
        int port = startTcp(ReceptorType.COMPATEC, COMPANY);
        String ok = "\n\rCRC=OK\n\r";
        // An unknown IMEI still gets CRC=OK, but it leaves a failure row of type 1, checked at the
        // end.
        try (Socket unknown = connect(port)) {
            assertEquals(ok, exchange(unknown, "\r\nIME=359999999999999,1\r\n", ok.length()));
        }
        try (Socket panel = connect(port)) {
            assertEquals(ok, exchange(panel, "\r\nIME=350000000008101,1\r\n", ok.length()));
            // A CID= frame with too few fields gets no reply (answer length 0 reads nothing), and
            // RECEPCAO ends with a single row, so it was not stored.
            exchange(panel, "\r\nCID=8101,1\r\n", 0);
            // "130,01,005" becomes event E130, partition 01, auxiliary 005, as the log line
            // checked below shows.
            assertEquals(ok, exchange(panel, "\r\nCID=8101,1,130,01,005\r\n", ok.length()));
            assertEquals(ok, exchange(panel, "\r\nONL=1\r\n", ok.length()));
            assertEquals(ok, exchange(panel, "\r\nEVS=4\r\n", ok.length()));
            // Unrecognised text is answered too, but it is kept in EVENTO_RECUSADO as "XYZ"
            // without its CR LF.
            assertEquals(ok, exchange(panel, "\r\nXYZ\r\n", ok.length()));
            assertTrue(shown("Event received: C:8101 E:E130 P:01 A:005"));

            // Only queues the command; the next call writes it to this socket, framed in CR LF on
            // both sides (2 + 4 + 2 = 8 bytes).
            new GPRSDelegate().generatePGMEvent(new GPRSFacade().getCentralById("8101", COMPANY), "PGM1", ReceptorType.COMPATEC.getValue());
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("\r\nPGM1\r\n", read(panel, 8));
        }
        assertEquals(List.of("E130 01 005 801"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, CD_EMPRESA FROM RECEPCAO WHERE CD_CENTRAL = '8101'"));
        assertEquals(List.of("XYZ"), rows("SELECT NM_RECEBIDO FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port));
        assertEquals(List.of("359999999999999 1"), rows("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE NU_PORTA = " + port));
    }

    // '*' IMEI, '#' account, '@' keep-alive, '$' events (a repeated id once; AAAA to every central of the module; another account
    // refused), 'S' signal; command from the desktop
    @Test
    void ecp() throws Exception {
        // Two centrals share IMEI 820001, so the module's AAAA event below is stored for both 8201
        // and 8202.
        central(8201, "8201", "820001", ReceptorType.ECP);
        central(8202, "8202", "820001", ReceptorType.ECP);
        int port = startTcp(ReceptorType.ECP, COMPANY);
        try (Socket unknown = connect(port)) {
            // ECP answers '-' to an unknown IMEI and '+' to a known one.
            assertEquals("-", exchange(unknown, "*829999", 1));
        }
        try (Socket panel = connect(port)) {
            assertEquals("+", exchange(panel, "*820001", 1));
            assertEquals("@", exchange(panel, "#8201", 1));
            assertEquals("@", exchange(panel, "@", 1));
            // Account 8201, "1130" gives E130, then partition 01, auxiliary 005 and id "10". The
            // repeat on the next line carries the same id and is acknowledged but stored only
            // once.
            assertEquals("@", exchange(panel, "$8201113001005" + "10", 1));
            assertEquals("@", exchange(panel, "$8201113001005" + "10", 1));
            assertEquals("@", exchange(panel, "$AAAA160200000" + "20", 1));
            // Signal level 15 with no reply; the query that follows expects both centrals of the
            // module to carry it.
            exchange(panel, "S15", 0);
            assertEquals(List.of("15", "15"), query("SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE IMEI = '820001' AND NU_NIVEL_SINAL_GPRS = 15", 2));

            // The command's letter "O" reaches the panel as a single byte.
            new GPRSDelegate().generateECPCommand(new GPRSFacade().getCentralById("8201", COMPANY), new Command("PGM 1", "O"));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("O", read(panel, 1));
            // Account 8299 is not in the module: the answer is "@@" and a failure of type 3 is
            // recorded with IMEI 820001. The event sent next for it is refused with reason 3.
            assertEquals("@@", exchange(panel, "#8299", 2));
            exchange(panel, "$8299113001005" + "30", 0);
        }
        assertEquals(List.of("8201 E130 01 005", "8201 E602 00 000", "8202 E602 00 000"), query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO,"
                + " NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL LIKE '82%' ORDER BY CD_RECEPCAO", 3));
        assertEquals(List.of("Co: 801 IMEI: 820001 Acc: 8299 Ev: E130 3"), query("SELECT NM_RECEBIDO, TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port, 1));
        assertEquals(List.of("null 829999 1", "8299 820001 3"), rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE NU_PORTA = " + port
                + " ORDER BY CD_FALHA_AUT_GPRS"));
    }

    // on a receptor for all companies: K keep-alive (signal, link), E with a list of Contact ID items, garbage; status, outputs with
    // timer and change IP commands from the desktop
    @Test
    void cafIp500g() throws Exception {
        central(8301, "8301", "8301", ReceptorType.CAF_IP500G);
        // Company 0: the receptor serves all companies, yet the central is still looked up under
        // COMPANY below.
        int port = startTcp(ReceptorType.CAF_IP500G, 0);
        try (Socket unknown = connect(port)) {
            // The unknown account 8399 is still answered RK, and is logged as IMEI 8399 with
            // failure type 3.
            assertEquals("\nRK\r", exchange(unknown, "\nK08399000IP\r", 4));
        }
        try (Socket panel = connect(port)) {
            // The trailing "15" ends up as NU_NIVEL_SINAL_GPRS, with the connection flag set to 1
            // and the link stored as GPRS.
            assertEquals("\nRK\r", exchange(panel, "\nK08301000" + "15\r", 4));
            assertEquals(List.of("1 15 GPRS"), rows("SELECT STCONEXAOGPRS, NU_NIVEL_SINAL_GPRS, NM_MEIO_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 8301"));
            // Two Contact ID items ended by '_': "8301 18 1 130 01 005" is stored as E130 01 005,
            // and "8301 18 3 130 02 006" as R130 02 006.
            assertEquals("\nRE\r", exchange(panel, "\nE08301000000" + "830118113001005_830118313002006_\r", 4));
            // Garbage is kept raw, newline and carriage return included.
            exchange(panel, "\nXYZ\r", 0);

            GPRSDelegate delegate = new GPRSDelegate();
            Central central = new GPRSFacade().getCentralById("8301", COMPANY);
            // The three commands are queued in this order and arrive concatenated in the same
            // order, so they are read by their total length.
            delegate.generateIP500GStatusCommand(central);
            delegate.generateIP500GAcionamentoCommand(central, 1, 2, 2, "005");
            delegate.generateIP500GIPCommand(central, "localhost", "9000");
            new GPRSFacade().processGPRSReceiveidEvents();
            String commands = "\nSTATUS_8301\r" + "\nACIONAMENTO_8301_S1=ON0000_S2=OFF0000_LT=PA005\r" + "\nALTERAIP_8301_localhost_9000\r";
            assertEquals(commands, read(panel, commands.length()));
        }
        assertEquals(List.of("E130 01 005", "R130 02 006"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '8301'"
                + " ORDER BY CD_RECEPCAO"));
        assertEquals(List.of("\nXYZ\r"), query("SELECT NM_RECEBIDO FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port, 1));
        assertEquals(List.of("8399 3"), rows("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE NU_PORTA = " + port));
    }

    // AES frames: a keep-alive (echoed) keeps the module's centrals connected; events checked against the central's password
    // (2-byte code with partition and aux, 1-byte code); replies encrypted
    @Test
    void vianet() throws Exception {
        // Module code "ABCD" is what the frames below carry as bytes 0xAB 0xCD.
        central(8401, "8401", "ABCD", ReceptorType.VIANET);
        // Events carrying bytes 12 34 56 match this password; the one with 12 34 57 is refused
        // with reason 3.
        sql("UPDATE DBCENTRAL SET NM_SENHA_EVENTO_VIANET = '123456' WHERE CD_CLIENTE = 8401");
        // Both directions are encrypted with this same Encryptor.
        Encryptor aes = new Encryptor("CHANGE_ME_KEY_16"); // VianetProtocol's key
        int port = startTcp(ReceptorType.VIANET, COMPANY);
        try (Socket unknown = connect(port)) {
            // An unknown module's keep-alive is still echoed, and leaves failure "EEEE 3".
            assertArrayEquals(block(3, 0xEE, 0xEE), exchange(unknown, aes, block(3, 0xEE, 0xEE)));
        }
        try (Socket panel = connect(port)) {
            // Type 3 is echoed unchanged and marks the central connected, with a last-reception
            // time.
            assertArrayEquals(block(3, 0xAB, 0xCD), exchange(panel, aes, block(3, 0xAB, 0xCD)));
            assertEquals(List.of("1 TRUE"), rows("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE CD_CLIENTE = 8401"));
            // Every event, accepted or refused, gets the same type-5 acknowledgement for the
            // module.
            byte[] ack = block(5, 0xAB, 0xCD);
            assertArrayEquals(ack, exchange(panel, aes, block(2, 0xAB, 0xCD, 0x12, 0x34, 0x56, 0, 0x84, 0x01, 0x11, 0x30, 0x01, 0x00, 0x5F)));
            assertArrayEquals(ack, exchange(panel, aes, block(2, 0xAB, 0xCD, 0x12, 0x34, 0x57, 0, 0x84, 0x01, 0x11, 0x30, 0x01, 0x00, 0x5F)));
            // A one-byte code 0x08 is stored as "08 001 001".
            assertArrayEquals(ack, exchange(panel, aes, block(2, 0xAB, 0xCD, 0x12, 0x34, 0x56, 0, 0x84, 0x01, 0x08)));
        }
        assertEquals(List.of("1130 01 005", "08 001 001"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '8401'"
                + " ORDER BY CD_RECEPCAO"));
        assertEquals(List.of("Co: 801 Code: ABCD Acc: 8401 Ev: 1130 3"), rows("SELECT NM_RECEBIDO, TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO"
                + " WHERE NU_PORTA = " + port));
        assertEquals(List.of("EEEE 3"), rows("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE NU_PORTA = " + port));
    }

    /**
     * Always returns 16 bytes: the given values fill the start, the rest stay zero, and each value
     * keeps only its low 8 bits. More than 16 values throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] block(int... values) {
        byte[] block = new byte[16];
        for (int i = 0; i < values.length; i++) {
            block[i] = (byte) values[i];
        }
        return block;
    }

    /**
     * Partition '001' and STLIBERACAOIMEI 1 are fixed for every central; the receptor type is
     * stored by its numeric value.
     */
    private static void central(long client, String account, String imei, ReceptorType type) throws Exception {
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI)"
                + " VALUES (" + client + ", '" + account + "', " + COMPANY + ", '001', 1, " + type.getValue() + ", '" + imei + "')");
    }

    /**
     * ISO-8859-1 writes one byte per char. The method then reads exactly answer bytes, so an
     * answer of 0 returns "" at once where no reply is expected.
     */
    private static String exchange(Socket socket, String frame, int answer) throws Exception {
        socket.getOutputStream().write(frame.getBytes(StandardCharsets.ISO_8859_1));
        return read(socket, answer);
    }

    /**
     * The reply is read as exactly 16 bytes, one AES block, before decrypting.
     */
    private static byte[] exchange(Socket socket, Encryptor aes, byte[] frame) throws Exception {
        socket.getOutputStream().write(aes.encrypt(frame));
        return aes.decrypt(socket.getInputStream().readNBytes(16));
    }

    /**
     * readNBytes blocks until length bytes arrive or the stream ends, returning fewer only on end
     * of stream.
     */
    private static String read(Socket socket, int length) throws Exception {
        return new String(socket.getInputStream().readNBytes(length), StandardCharsets.ISO_8859_1);
    }
}
