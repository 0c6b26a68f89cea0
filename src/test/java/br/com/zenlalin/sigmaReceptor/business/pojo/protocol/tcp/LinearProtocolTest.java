/*
 * Drives a LINEAR_HCS receptor as if it were a panel on a loopback socket, then checks the bytes
 * it writes back and the rows it leaves in the database. One receptor is started for the whole
 * class after one company and five centrals are seeded. Each test logs in as a different central
 * (1 to 5), so the RECEPCAO and DBCENTRAL rows it asserts on belong to it alone. Panel packets and
 * expected replies both come from the protocol library's command classes, so each assertion checks
 * that the receptor answers with exactly those packets, in that order.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.read;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.protocols.linear.ActivateRelay;
import br.com.zenlalin.protocols.linear.IterateEventsCommand;
import br.com.zenlalin.protocols.linear.Parser;
import br.com.zenlalin.protocols.linear.QueryTotalEventsCommand;
import br.com.zenlalin.protocols.linear.ServerCommand;
import br.com.zenlalin.protocols.utils.Utils;
import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.enumeration.RefusingMotive;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Linear HCS panels (simulated here with the library's packets) talking to a LINEAR_HCS receptor on loopback
class LinearProtocolTest {

    /**
     * Also the base of the customer codes: COMPANY * 100 + i gives 340101 to 340105 for the five
     * centrals.
     */
    private static final long COMPANY = 3401;
    /**
     * Hash id of the receptor instance opened by the database support; queued relay commands carry
     * it in CD_RECEPTOR_GPRS_INSTANCE so this receptor picks them up.
     */
    private static String instance;
    /**
     * Loopback port returned by startTcp, shared by every test.
     */
    private static int port;

    @BeforeAll
    static void startReceptor() throws Exception {
        instance = DatabaseTestSupport.open().getHashId();
        try (Connection con = DataBaseConnectionPool.getConnection()) {
            // The configuration has to be loaded from the database before startTcp, because the
            // receptor is started with whatever Config holds at that moment.
            Config.setConfig(DAOPool.getInstance().borrowDAOConfig(con).getConfiguration());
        }
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Linear')");
        for (int i = 1; i <= 5; i++) {
            // Each central stores its MAC in IMEI and the password "pw" + i; type 34 is the same
            // value used as TP_PROTOCOLO for the relay rows below.
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_GPRS)"
                    + " VALUES (" + (COMPANY * 100 + i) + ", 'L34" + i + "', " + COMPANY + ", 1, 34, '" + mac(i) + "', 'pw" + i + "')");
        }
        port = startTcp(ReceptorType.LINEAR_HCS, COMPANY);
    }

    @Test
    void authentication() throws Exception {
        try (Socket unknown = connect(port)) {
            send(unknown, frame(0x01, concat(hex("0000000000FF"), ascii("pw1"))));
            assertEquals("Negado", new String(read(unknown, 6), StandardCharsets.US_ASCII));
            // A read of -1 after "Negado" proves the receptor closed the connection rather than
            // waiting for more input.
            assertEquals(-1, unknown.getInputStream().read());
        }
        try (Socket wrongPassword = connect(port)) {
            send(wrongPassword, frame(0x01, concat(hex(mac(1)), ascii("pw9"))));
            assertEquals("Negado", new String(read(wrongPassword, 6), StandardCharsets.US_ASCII));
            assertEquals(-1, wrongPassword.getInputStream().read());
        }
        // Failure type 1 is recorded for the unknown address and type 4 for the known address with
        // the wrong password; ORDER BY TP_FALHA fixes that order.
        assertEquals(List.of("0000000000FF 1", mac(1) + " 4"),
                query("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_EMPRESA = " + COMPANY + " ORDER BY TP_FALHA", 2));

        try (Socket panel = authenticated(1)) {
            // Logging in alone is enough to set STCONEXAOGPRS to 1.
            assertEquals(List.of("1"), query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE ID_CENTRAL = 'L341'", 1));
        }
    }

    @Test
    void storedEventsAreFetchedOneByOne() throws Exception {
        try (Socket panel = authenticated(2)) {
            // The 0x03 packet carries bytes 0 and 2, and the test then supplies exactly two
            // records: the first is asked for with a fresh IterateEventsCommand, the second with
            // IterateEventsCommand.next(), and nothing more is read.
            send(panel, frame(0x03, new byte[] { 0, 2 }));
            assertArrayEquals(new IterateEventsCommand().getBytes(), read(panel, 6));
            send(panel, frame(0x04, record("E130", "A ", 101, 1)));
            assertArrayEquals(IterateEventsCommand.next().getBytes(), read(panel, 6));
            send(panel, frame(0x04, record("E131", "B ", 1203, 2)));
            // NU_AUXILIAR joins receptor type, receptor number and output: record(..., 101, 1)
            // sends 2, 1, 3 and gives "213", while receptor 2 gives "223".
            assertEquals(List.of("E130 1 0A0B0C0D A 101 213", "E131 1 0A0B0C0D B 1203 223"), recepcao("L342", 2));
        }
    }

    @Test
    void liveEventsAreStoredAndMarkedAsRead() throws Exception {
        try (Socket panel = authenticated(3)) {
            send(panel, frame(0x05, concat(record("E401", "C ", 7, 3), record("R401", "C ", 7, 4))));
            byte[] markAsRead = new Parser().getMarkEventAsRead().getBytes();
            // The receptor answers with one mark-as-read packet per record, so two records
            // arriving in a single 0x05 frame produce 10 bytes.
            assertArrayEquals(concat(markAsRead, markAsRead), read(panel, 10));
            assertEquals(List.of("E401 1 0A0B0C0D C 7 233", "R401 1 0A0B0C0D C 7 243"), recepcao("L343", 2));
        }
    }

    @Test
    void keepAliveIsAcknowledgedAndUpdatesTheCentral() throws Exception {
        try (Socket panel = authenticated(4)) {
            // Clears the status that login already set, so the next assertion can only pass if the
            // keep-alive itself restored it.
            sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = NULL WHERE ID_CENTRAL = 'L344'");
            send(panel, frame(0x02));
            assertArrayEquals(new Parser().getAck().getBytes(), read(panel, 5));
            assertEquals(List.of("1 TRUE"),
                    query("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE ID_CENTRAL = 'L344'", 1));
        }
    }

    @Test
    void relayCommandFromSigmaReachesThePanel() throws Exception {
        try (Socket panel = authenticated(5)) {
            // Queues two relay rows for L345 that differ only in the time field, 30 and 999.
            for (int time : new int[] { 30, 999 }) {
                sql("INSERT INTO DBRECEPCAOGPRS (CD_CENTRAL, MSGRECEBIDA, DATA, TIPOMSGRECEBIDA, TP_PROTOCOLO, CD_EMPRESA, CD_RECEPTOR_GPRS_INSTANCE)"
                        + " VALUES ('L345', '{\"idUser\":7,\"loginUser\":\"ana\",\"nameUser\":\"Ana\",\"command\":\"Gate\",\"receptorType\":1,"
                        + "\"numReceptor\":2,\"numOutput\":3,\"time\":" + time + "}', CURRENT_TIMESTAMP, 8, 34, " + COMPANY + ", '" + instance + "')");
            }
            new GPRSFacade().processGPRSReceiveidEvents();
            // Time 30 is sent as an ActivateRelay with a time, while 999 comes out as the
            // constructor without one; both packets arrive back to back, 22 bytes in insertion
            // order.
            assertArrayEquals(concat(new ActivateRelay(1, 2, 3, 30, false).getBytes(), new ActivateRelay(1, 2, 3, false).getBytes()),
                    read(panel, 22));
            // Each relay command sent is also stored as an XL00 event under the user's name and
            // the command.
            assertEquals(List.of("XL00 Ana Gate 000", "XL00 Ana Gate 000"),
                    query("SELECT NM_EVENTO, NM_USER, NM_LINEAR_COMMAND, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = 'L345'", 2));
            assertEquals(List.of("7 ana Actuation Gate", "7 ana Actuation Gate"),
                    query("SELECT CD_USUARIO, NM_LOGIN_PESSOA, TX_COMANDO FROM LOG_ENVIO_COMANDOS_GPRS WHERE ID_CENTRAL = 'L345'", 2));
        }
    }

    @Test
    void packetWithBadCrcIsRefused() throws Exception {
        byte[] packet = frame(0x02);
        // Flipping the lowest bit of the last byte breaks the packet's check, and the receptor
        // refuses it.
        packet[packet.length - 1] ^= 1;
        try (Socket panel = connect(port)) {
            send(panel, packet);
            // The refusal is logged with the port and the whole packet as hex, under motive
            // GARBAGE.
            assertEquals(List.of(RefusingMotive.GARBAGE.getValue() + ""),
                    query("SELECT TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port + " AND NM_RECEBIDO = '"
                            + Utils.toHexString(packet) + "'", 1));
        }
    }

    /**
     * Gives twelve hex digits only for centrals 1 to 9 (for example 3 gives 00A0B0C0D003), which
     * hex() turns into six bytes; a two-digit number would leave an odd digit count.
     */
    private static String mac(int central) {
        return "00A0B0C0D00" + central;
    }

    // one event record: code, serial 0A0B0C0D, block, unity, receptor type 2, receptor number <receptor>, output 3
    private static byte[] record(String event, String block, int unity, int receptor) {
        // Fifteen bytes per record; unity goes high byte first, so 1203 becomes 0x04, 0xB3.
        return concat(ascii(event), hex("0A0B0C0D"), ascii(block), new byte[] { (byte) (unity >> 8), (byte) unity, 2, (byte) receptor, 3 });
    }

    private static List<String> recepcao(String central, int rows) throws Exception {
        // Ordering by CD_RECEPCAO returns rows in the order the receptor stored them.
        return query("SELECT NM_EVENTO, FL_LINEAR, NM_LINEAR_SERIAL, NM_LINEAR_BLOCK, NU_LINEAR_UNITY, NU_AUXILIAR"
                + " FROM RECEPCAO WHERE CD_CENTRAL = '" + central + "' ORDER BY CD_RECEPCAO", rows);
    }

    /**
     * Returns the socket still open after a successful login, and the caller closes it; the
     * receptor answers the login with a 5-byte QueryTotalEventsCommand.
     */
    private static Socket authenticated(int central) throws Exception {
        Socket panel = connect(port);
        send(panel, frame(0x01, concat(hex(mac(central)), ascii("pw" + central))));
        assertArrayEquals(new QueryTotalEventsCommand().getBytes(), read(panel, 5));
        return panel;
    }

    // the library frames both directions alike
    private static byte[] frame(int code, byte... data) {
        // The empty anonymous subclass lets ServerCommand's getBytes frame any code and data,
        // including codes the panel sends.
        return new ServerCommand(code, data) {
        }.getBytes();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] hex(String digits) {
        // parseHex throws on an odd number of digits or on non-hex characters.
        return HexFormat.of().parseHex(digits);
    }

    private static byte[] concat(byte[]... parts) {
        // Parts are joined in argument order; with no parts the result is an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
