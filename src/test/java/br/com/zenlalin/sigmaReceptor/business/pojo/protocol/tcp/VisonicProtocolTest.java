/*
 * Starts two receptors from freshly inserted RECEPTORA_GPRS rows on free ports and plays panels
 * against them over TCP, checking both the bytes each receptor answers and the rows it stores.
 * DC-09 frames are built by frame(), with data optionally encrypted by encrypt() under the same
 * AES key that the setup puts into the system properties. Their answers are read with readFrame()
 * up to the closing CR. The vis_nap side exchanges XML messages, read with readXml() up to the
 * closing tag. Stored rows are checked through query(), which polls the database until the
 * expected row count appears.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.freePort;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ProtocolPool;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Visonic panels (frames made here) talking to a VISONIC (SIA DC-09) and a VISONIC_POWER_MANAGER (vis_nap) receptor
// started from their RECEPTORA_GPRS rows
class VisonicProtocolTest {

    /**
     * Company code written into both receptor rows; every stored event is expected to carry it in
     * CD_EMPRESA.
     */
    private static final long COMPANY = 1901;
    /**
     * Hex AES-128 key shared by cipher() here and by the receptor, which receives it through the
     * property set in startReceptors.
     */
    private static final String KEY = "000102030405060708090A0B0C0D0E0F";
    /**
     * Ports chosen at setup; queries filter RECEPCAO by them so rows left by other tests do not
     * count.
     */
    private static int dc09Port;
    private static int visNapPort;

    @BeforeAll
    static void startReceptors() throws Exception {
        // A temporary data directory is set only when none is given, and before
        // loadSystemProperties runs.
        if (System.getProperty("sigma.dataDir") == null) {
            System.setProperty("sigma.dataDir", Files.createTempDirectory("sigma").toString());
        }
        SystemPropertiesUtils.loadSystemProperties();
        // Set after loading so this value is the one in the properties; encrypt() and decrypt()
        // use the same KEY.
        SystemPropertiesUtils.getProperties().setProperty("visonicAesKey", KEY);
        dc09Port = freePort();
        visNapPort = freePort();
        // Types 19 and 29 are the DC-09 and vis_nap receptors; the port goes into NM_PORTA as
        // text.
        sql("INSERT INTO RECEPTORA_GPRS (TP_RECEPTORA, NM_PORTA, CD_EMPRESA, NM_NOME) VALUES (19, '" + dc09Port + "', " + COMPANY
                + ", 'DC-09'), (29, '" + visNapPort + "', " + COMPANY + ", 'PowerManage')");
        // Only the receptors on the two new ports are started, not other rows that may already
        // exist in RECEPTORA_GPRS.
        for (Receptor receptor : new ReceptorFacade().getAllReceptors()) {
            if (receptor.getPort() == dc09Port || receptor.getPort() == visNapPort) {
                new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
            }
        }
    }

    @Test
    void dc09EventsAreStoredAndAcknowledged() throws Exception {
        // The timestamp is taken now so it falls inside the receptor's window; the 60 s old one in
        // the next test is refused.
        String ts = timestamp(new Date());
        try (Socket panel = connect(dc09Port)) {
            // Plain data is 40 characters (21 of header plus a 19-character timestamp), so
            // encrypt() prefixes 7 x's and '|' to reach 48 bytes, three AES blocks.
            send(panel, frame("*ADM-CID", "0001", encrypt("#001234|1130 01 015]_" + ts)));
            String ack = readFrame(panel);
            // The first 9 characters are LF plus the 8 hex digits of CRC and length, so the body
            // check starts at offset 9; the cipher text runs from the end of this head to just
            // before the closing CR.
            String head = "\"*ACK\"0001R0L000001#001234[";
            assertTrue(ack.startsWith(head, 9), ack);
            String cipherText = ack.substring(9 + head.length(), ack.length() - 1);
            // Rebuilding the whole frame around the received cipher text also checks the
            // receptor's CRC and length field.
            assertEquals(frame("*ACK", "0001", cipherText), ack);
            // The decrypted acknowledgement holds its own padding, then ']_' and the panel's
            // timestamp echoed back.
            assertTrue(decrypt(cipherText).endsWith("|]_" + ts));

            // An unencrypted ADM-CID frame gets a plain ACK whose data is just ']'.
            send(panel, frame("ADM-CID", "0002", "#001234|3401 02 007]_" + ts));
            assertEquals(frame("ACK", "0002", "]"), readFrame(panel));
        }
        // Account 001234 is stored as 1234, followed by event, partition and zone as sent; ORDER
        // BY CD_RECEPCAO keeps the two frames in sending order.
        assertEquals(List.of("1234 1130 01 015 " + COMPANY, "1234 3401 02 007 " + COMPANY),
                query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, CD_EMPRESA FROM RECEPCAO WHERE NU_PORTA = " + dc09Port
                        + " ORDER BY CD_RECEPCAO", 2));
    }

    // a frame with a bad CRC or an unsupported id gets DUH, a timestamp out of the window NAK with the receiver's time
    @Test
    void dc09FramesThatCannotBeTakenAreAnswered() throws Exception {
        try (Socket panel = connect(dc09Port)) {
            // The CRC is computed over zone 901 and the text is then changed to 900, so the CRC no
            // longer matches the body.
            send(panel, frame("ADM-CID", "0003", "#001234|1130 01 901]_" + timestamp(new Date())).replace("901", "900"));
            assertEquals(frame("DUH", "0003", "]"), readFrame(panel));

            // This frame is well formed with a valid CRC, but its id is not one the receptor
            // takes.
            send(panel, frame("SIA-DCS", "0004", "#001234|1130 01 902]_" + timestamp(new Date())));
            assertEquals(frame("DUH", "0004", "]"), readFrame(panel));

            send(panel, frame("ADM-CID", "0005", "#001234|1130 01 903]_" + timestamp(new Date(System.currentTimeMillis() - 60000))));
            String nak = readFrame(panel);
            // The NAK carries no account, and the 19 characters before its CR are the receiver's
            // own time in HH:mm:ss,MM-dd-yyyy form; the body is rebuilt from them to check CRC and
            // length.
            String body = "\"NAK\"0005R0L000001[]_" + nak.substring(nak.length() - 20, nak.length() - 1);
            assertEquals("\n" + String.format("%04X%04X", Utils.crc16(body.getBytes()), body.length()) + body + "\r", nak);
            // The parsed clock must be within 5 s of the test's clock, so the receptor reports its
            // current time rather than echoing the stale one.
            long clock = new SimpleDateFormat("HH:mm:ss,MM-dd-yyyy").parse(body.substring(body.length() - 19)).getTime();
            assertTrue(Math.abs(clock - System.currentTimeMillis()) < 5000, nak);
        }
        assertEquals(List.of(), query("SELECT NM_EVENTO FROM RECEPCAO WHERE NU_PORTA = " + dc09Port + " AND NU_AUXILIAR LIKE '90%'", 0));
    }

    // rows that Sigma queues for protocol 19 find their protocol
    @Test
    void queuedRowsOfTheDc09ProtocolArePooled() {
        assertTrue(ProtocolPool.getInstance().getProtocolByIdProtocol(VisonicProtocol.ID) instanceof VisonicProtocol);
    }

    @Test
    void visNapAliveEventAndImage() throws Exception {
        // A short byte sequence that opens with the JPEG start marker and closes with the end
        // marker; it must come back unchanged in BL_IMAGEM.
        byte[] jpeg = { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
        try (Socket panel = connect(visNapPort)) {
            send(panel, " ".repeat(75) + "<vis_nap><alive/></vis_nap>"); // 102 characters: the receptor reads the last one alone
            assertEquals("<vis_nap><alive_ack/></vis_nap>", readXml(panel));
            // Account 0099001234 is expected to be stored as central 1234, and the event id ev-77
            // as CD_SYSTEM_5_IMAGEM_UNIQUE_ID, which links the image sent next.
            send(panel, "<vis_nap><event id=\"ev-77\"><protocol account=\"0099001234\" code=\"E130\" group=\"02\" zone=\"005\"/></event></vis_nap>");
            assertEquals("<vis_nap><event_ack id=\"ev-77\"/></vis_nap>", readXml(panel));
            // an account that can't be read: neither stored nor acknowledged, the next answer is the file's
            send(panel, "<vis_nap><event id=\"ev-78\"><protocol account=\"12\" code=\"E131\" group=\"03\" zone=\"006\"/></event></vis_nap>");
            // evt_ref ties the file to ev-77, the MIME part carries the bytes above in base64, and
            // the single-part transfer (progress 1 of 1) is acknowledged with the file's id.
            send(panel, "<vis_nap><file id=\"f-1\" evt_ref=\"ev-77\" current_progress=\"1\" total_progress=\"1\" camera_id=\"3\"><mime>"
                    + "MIME-Version: 1.0\nContent-Type: image/jpeg\nContent-Transfer-Encoding: base64\n\n"
                    + Base64.getEncoder().encodeToString(jpeg) + "</mime></file></vis_nap>");
            assertEquals("<vis_nap><file_ack id=\"f-1\"/></vis_nap>", readXml(panel));
        }
        // Exactly one row on this port, so ev-78 must not have been stored.
        assertEquals(List.of("1234 E130 02 005 ev-77 " + COMPANY), query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR,"
                + " CD_SYSTEM_5_IMAGEM_UNIQUE_ID, CD_EMPRESA FROM RECEPCAO WHERE NU_PORTA = " + visNapPort, 1));
        // The blob is compared in hex, the form query() gives byte arrays.
        assertEquals(List.of("1 2 " + Utils.toHexString(jpeg)), query("SELECT NU_ARQUIVO, SOURCE, BL_IMAGEM FROM SYSTEM_5_IMAGEM"
                + " WHERE CD_SYSTEM_5_IMAGEM_UNIQUE_ID = 'ev-77'", 1));
    }

    // LF crc 0LLL "id"seq R0 L000001 #account [data CR, as DC-09 frames them
    private static String frame(String id, String seq, String data) {
        String body = "\"" + id + "\"" + seq + "R0L000001#001234[" + data;
        return "\n" + String.format("%04X%04X", Utils.crc16(body.getBytes(StandardCharsets.ISO_8859_1)), body.length()) + body + "\r";
    }

    private static String timestamp(Date date) {
        return new SimpleDateFormat("HH:mm:ss,MM-dd-yyyy").format(date);
    }

    // pad|data to a multiple of 16, AES-CBC with a zero IV, hex
    private static String encrypt(String data) throws Exception {
        // Fills whole 16-byte blocks with x's, the '|' separator and the data, using 15 - len % 16
        // x's; a length that is already a multiple of 16 gets a full extra block of 15 x's and
        // '|'.
        String plain = "x".repeat(15 - data.length() % 16) + "|" + data;
        return Utils.toHexString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static String decrypt(String hex) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Utils.hexToByteArray(hex)), StandardCharsets.ISO_8859_1);
    }

    private static Cipher cipher(int mode) throws Exception {
        // NoPadding because encrypt() pads by itself; decryption on either side needs the same
        // zero IV and KEY.
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(Utils.hexToByteArray(KEY), "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }

    private static String readFrame(Socket socket) throws Exception {
        return readUntil(socket, "\r");
    }

    private static String readXml(Socket socket) throws Exception {
        return readUntil(socket, "</vis_nap>");
    }

    /**
     * Reads one byte at a time so nothing past the end marker is consumed and the next answer
     * stays on the stream; at end of stream it returns what it has, possibly without the marker.
     */
    private static String readUntil(Socket socket, String end) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (!out.toString(StandardCharsets.ISO_8859_1).endsWith(end)) {
            int b = socket.getInputStream().read();
            if (b < 0) {
                break;
            }
            out.write(b);
        }
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static void send(Socket socket, String text) throws Exception {
        socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    // the rows (columns joined by spaces), waiting up to 5 s for the expected number
    private static List<String> query(String sql, int rows) throws Exception {
        List<String> result = new ArrayList<>();
        // Up to 50 tries, 100 ms apart after the first, about 5 s in all, stopping once the row
        // count matches; the last result is returned even if the count never matched, so the
        // assertion shows what was found.
        for (int tries = 0; tries < 50 && result.size() != rows; tries++) {
            Thread.sleep(tries == 0 ? 0 : 100);
            result.clear();
            try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement();
                    ResultSet rs = st.executeQuery(sql)) {
                while (rs.next()) {
                    List<String> columns = new ArrayList<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        // Byte arrays become hex and everything else its string, null as 'null',
                        // so rows compare as plain strings.
                        columns.add(value instanceof byte[] ? Utils.toHexString((byte[]) value) : String.valueOf(value));
                    }
                    result.add(String.join(" ", columns));
                }
            }
        }
        return result;
    }
}
