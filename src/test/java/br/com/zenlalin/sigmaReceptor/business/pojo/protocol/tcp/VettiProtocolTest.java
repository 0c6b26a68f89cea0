/*
 * Drives a VETTI receptor started by startTcp through raw sockets that act as panels, a Swing tab,
 * the desktop and MySecurity command paths, and the programmer tunnel. It checks both the bytes
 * the receptor writes back and the rows it leaves in DBCENTRAL, RECEPCAO, RESPOSTA_GPRS,
 * FALHA_AUTENTIC_GPRS and COMANDO_GPRS_MY_SECURITY. The @BeforeAll seeds one company, seven
 * centrals with accounts 3B01 to 3B07 and a global command password, and loads Config before the
 * receptor starts; every test then uses that receptor's port and those rows. Panel frames are
 * built by framed, which adds the length byte and CRC-8, and tests needing a connected panel go
 * through loggedIn.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connectionsTab;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.find;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.freePort;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.read;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.protocols.vetti.ArmDisarmPartition;
import br.com.zenlalin.protocols.vetti.ConnectionResponse;
import br.com.zenlalin.protocols.vetti.ContactIdEventReseponse;
import br.com.zenlalin.protocols.vetti.Login;
import br.com.zenlalin.protocols.vetti.PGMControlRequest;
import br.com.zenlalin.protocols.vetti.StatusRequest;
import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerStatusThread;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Vetti panels (frames made here as CommandParser describes them) talking to a VETTI receptor on loopback
class VettiProtocolTest {

    /**
     * Company code; central i has CD_CLIENTE COMPANY * 100 + i, e.g. 300104 for central 4, the
     * value the RESPOSTA_GPRS and COMANDO_GPRS_MY_SECURITY queries use.
     */
    private static final long COMPANY = 3001;
    /**
     * Set once in startReceptor; stored events are expected to carry it in RECEPCAO.NU_PORTA.
     */
    private static int port;

    @BeforeAll
    static void startReceptor() throws Exception {
        DatabaseTestSupport.open();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Vetti')");
        // Central i gets account 3B0i, IMEI C0D00i (the last six hex digits of its MAC) and GPRS
        // password 123i, except central 5, whose NULL password makes commands to it log in with
        // the global 9876.
        for (int i = 1; i <= 7; i++) {
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_GPRS)"
                    + " VALUES (" + (COMPANY * 100 + i) + ", '" + account(i) + "', " + COMPANY + ", 1, 30, '" + mac(i).substring(6)
                    + "', " + (i == 5 ? "NULL" : "'123" + i + "'") + ")");
        }
        // The global password is written before Config is loaded on the next line, so the loaded
        // settings carry it.
        sql("UPDATE DBCONFIG SET FG_SENHA_GLOBAL_COMANDO_VETTI = 1, NM_SENHA_GLOBAL_COMANDO_VETTI = '9876'");
        Config.setConfig(new SigmaSettingsFacade().get());
        port = startTcp(ReceptorType.VETTI, COMPANY);
    }

    /**
     * A MAC with no central and a known MAC with the wrong account are both refused with the error
     * response, and each refusal leaves an unconnected FALHA_AUTENTIC_GPRS row keyed by the last
     * six hex digits of the MAC sent: TP_FALHA 1 for the unknown MAC, 3 for the wrong account.
     */
    @Test
    void connectionRequest() throws Exception {
        try (Socket unknownMac = connect(port)) {
            send(unknownMac, connection(account(1), "0000000000FF"));
            assertArrayEquals(ConnectionResponse.getInstanceError().getBytes(), read(unknownMac, 5));
        }
        try (Socket panel = loggedIn(1)) {
            // Rows come back as their columns joined by spaces; the means byte 1 sent by
            // connection is stored as GPRS.
            assertEquals(List.of("1 GPRS"), query("SELECT STCONEXAOGPRS, NM_MEIO_GPRS FROM DBCENTRAL WHERE ID_CENTRAL = '3B01'", 1));
            try (Socket wrongAccount = connect(port)) {
                send(wrongAccount, connection("3B99", mac(1)));
                assertArrayEquals(ConnectionResponse.getInstanceError().getBytes(), read(wrongAccount, 5));
                // the refused socket stays open, and the panel already logged in keeps being answered
                send(wrongAccount, new byte[] { (byte) 0xF7 });
                // A read that times out, rather than returning -1, shows the refused socket is
                // still open but its keep-alive goes unanswered.
                wrongAccount.setSoTimeout(500);
                assertThrows(SocketTimeoutException.class, () -> wrongAccount.getInputStream().read());
                send(panel, new byte[] { (byte) 0xF7 });
                assertArrayEquals(new byte[] { (byte) 0xF7 }, read(panel, 1));
            }
        }
        assertEquals(List.of("3B01 0000FF 1 0", "3B99 " + mac(1).substring(6) + " 3 0"), query("SELECT CD_CENTRAL, IMEI, TP_FALHA, FG_CONECTADO"
                + " FROM FALHA_AUTENTIC_GPRS WHERE CD_EMPRESA = " + COMPANY + " AND FG_CONECTADO = 0 ORDER BY TP_FALHA", 2));
    }

    @Test
    void keepAliveIsAnsweredAndUpdatesTheCentral() throws Exception {
        try (Socket panel = loggedIn(2)) {
            // The connection state is cleared first, so the assertion below passes only if the
            // keep-alive itself sets it back.
            sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = NULL WHERE ID_CENTRAL = '3B02'");
            send(panel, new byte[] { (byte) 0xF7 });
            assertArrayEquals(new byte[] { (byte) 0xF7 }, read(panel, 1));
            assertEquals(List.of("1 TRUE"),
                    query("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE ID_CENTRAL = '3B02'", 1));
        }
    }

    @Test
    void contactIdEventIsStoredAndAcknowledged() throws Exception {
        try (Socket panel = loggedIn(3)) {
            // Each event gets its checksum digit appended and travels in a type 0x11 frame; in
            // 3B03 18 1 130 01 005 the qualifier 1 comes back as the E of E130 (3 as R), followed
            // by the two-digit partition and three-digit auxiliary.
            for (String event : new String[] { "3B0318113001005", "3B0318340202001" }) {
                send(panel, frame(0x11, ascii(event + checksum(event))));
                assertArrayEquals(ContactIdEventReseponse.getInstanceOk().getBytes(), read(panel, 5));
            }
            assertEquals(List.of("E130 01 005 " + port, "R402 02 001 " + port), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, NU_PORTA"
                    + " FROM RECEPCAO WHERE CD_CENTRAL = '3B03' ORDER BY CD_RECEPCAO", 2));
        }
    }

    @Test
    void desktopCommandsLogInFirst() throws Exception {
        GPRSDelegate delegate = new GPRSDelegate();
        try (Socket panel = loggedIn(4)) {
            // The delegate call plus processGPRSReceiveidEvents make the receptor open with a
            // Login carrying central 4's own password 1234, before any command bytes.
            delegate.vettiGeneralStatusCommand(central(4));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new Login("1234").getBytes(), read(panel, 8));
            // Type 0x12 with 0x80 accepts the login; the receptor then asks for status.
            send(panel, frame(0x12, (byte) 0x80));
            assertArrayEquals(StatusRequest.getInstance().getBytes(), read(panel, 4));
            // Status bit n-1 stands for partition or PGM n, so 0b10 arms partition 2 and 0b100
            // opens PGM 3, as the stored message shows.
            send(panel, status(0b10, 0b100));
            String text = query("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE TIPO_RECEPTORA = 30 AND CD_CLIENTE = 300104", 1).get(0);
            assertTrue(text.contains("Panel model: VT-16\n") && text.contains("Partition 2 is armed") && text.contains("PGM 3 open"), text);
        }
        try (Socket panel = loggedIn(5)) {
            // no password on the central: the global one; Arm of partition 1 in the Vetti tab keeps partition 2 as the status gave it
            pressVettiArm(5, "1");
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new Login("9876").getBytes(), read(panel, 8));
            send(panel, frame(0x12, (byte) 0x80));
            assertArrayEquals(StatusRequest.getInstance().getBytes(), read(panel, 4));
            send(panel, status(0b10, 0));
            // With partition 2 armed by the status, arming partition 1 sends mask 0b11: the
            // reported bits with bit 0 added.
            assertArrayEquals(new ArmDisarmPartition((byte) 0b11).getBytes(), read(panel, 5));
            // Per the assertions below, 0x80 in an answer frame gives the OK message and 0x00 the
            // ERROR one.
            send(panel, frame(0x14, (byte) 0x80));
            // The arm's answer row is looked up before the PGM command, so the two answers ordered
            // by ID come arm first.
            query("SELECT ID FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 300105", 1);

            delegate.vettiPgmActivateDeactivateCommand(central(5), 0, 2);
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new Login("9876").getBytes(), read(panel, 8));
            send(panel, frame(0x12, (byte) 0x80));
            assertArrayEquals(new PGMControlRequest((byte) 3, (byte) 1).getBytes(), read(panel, 6));
            // 0x15 with 0x00 rejects the PGM command, which yields the second, ERROR, answer.
            send(panel, frame(0x15, (byte) 0x00));
            List<String> answers = query("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 300105 ORDER BY ID", 2);
            assertTrue(answers.get(0).endsWith("\n" + I18NUtils.getString(I18N_A_M.ALARM_PANEL_RETURN_STATUS, I18N_N_Z.OK)), answers.get(0));
            assertTrue(answers.get(1).endsWith("\n" + I18NUtils.getString(I18N_A_M.ALARM_PANEL_RETURN_STATUS, I18N_A_M.ERROR)), answers.get(1));
        }
    }

    @Test
    void mySecurityCommandsAnswerWithTheFinalStatus() throws Exception {
        try (Socket panel = loggedIn(6)) {
            // ARM partition 2 (type 1) and PGM 4 on (type 6)
            sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (300106, 1, 2)");
            // sendPendingCommands picks up the inserted row and processGPRSReceiveidEvents
            // dispatches it; the Login carries central 6's password 1236.
            new MySecurityCommandFacade().sendPendingCommands();
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new Login("1236").getBytes(), read(panel, 8));
            send(panel, frame(0x12, (byte) 0x80));
            assertArrayEquals(StatusRequest.getInstance().getBytes(), read(panel, 4));
            send(panel, status(0b100000, 0));
            // Partition 6 armed by the status (0b100000) plus partition 2 gives 0b100010.
            assertArrayEquals(new ArmDisarmPartition((byte) 0b100010).getBytes(), read(panel, 5));
            send(panel, frame(0x14, (byte) 0x80));
            // After the accepted arm the receptor asks for status again, and the JSON answer
            // reflects that final status: partition 2 armed (status 1), partition 1 not (status
            // 0).
            assertArrayEquals(StatusRequest.getInstance().getBytes(), read(panel, 4));
            send(panel, status(0b100010, 0b1000));
            String partitions = query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 300106 AND NM_RESPOSTA IS NOT NULL", 1).get(0);
            assertTrue(partitions.contains("{\"name\":null,\"number\":2,\"status\":1") && partitions.contains("\"number\":1,\"status\":0"), partitions);

            sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (300106, 6, 4)");
            new MySecurityCommandFacade().sendPendingCommands();
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new Login("1236").getBytes(), read(panel, 8));
            send(panel, frame(0x12, (byte) 0x80));
            assertArrayEquals(new PGMControlRequest((byte) 4, (byte) 1).getBytes(), read(panel, 6));
            // Accepting the PGM command also leads to a status request, whose PGM byte 0b1000
            // gives PGM 4 on and PGM 8 off in the answer.
            send(panel, frame(0x15, (byte) 0x80));
            // The follow-up status request is given up to 10 s to arrive.
            panel.setSoTimeout(10000);
            assertArrayEquals(StatusRequest.getInstance().getBytes(), read(panel, 4));
            send(panel, status(0b100010, 0b1000));
            String pgms = query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 300106 AND TP_COMANDO = 6 AND NM_RESPOSTA IS NOT NULL", 1).get(0);
            assertTrue(pgms.contains("\"number\":4,\"status\":1") && pgms.contains("\"number\":8,\"status\":0"), pgms);
        }
    }

    @Test
    void programmerTunnel() throws Exception {
        int programmerPort = freePort();
        // The programmer switch and port go into DBCONFIG before ProgrammerStatusThread starts;
        // the daemon flag keeps the thread from holding the JVM open after the tests.
        sql("UPDATE DBCONFIG SET FG_HABILITAR_CONEXAO_PROGRAMADOR_VETTI = 1, NU_PORTA_PROGRAMADOR_VETTI = " + programmerPort);
        ProgrammerStatusThread statusThread = new ProgrammerStatusThread();
        statusThread.setDaemon(true);
        statusThread.start();
        try (Socket panel = loggedIn(7); Socket programmer = connect(programmerPort)) {
            // SHA-256 over the bytes of the MAC hex followed by the account hex (12 + 4 digits, 8
            // bytes); the 0xAA frame carries the 6 MAC bytes then the 32 hash bytes.
            byte[] hash = Utils.hexToByteArray(Utils.sha256Hex(Utils.hexToByteArray(mac(7) + account(7))));
            send(programmer, programmerFrame(0xAA, concat(Utils.hexToByteArray(mac(7)), hash)));
            assertArrayEquals(new byte[] { 0x02, 0x04, (byte) 0xAA, (byte) 0x80, (byte) 0xB8 }, read(programmer, 5));

            // Once authenticated, frames pass unchanged in both directions between programmer and
            // panel.
            byte[] toPanel = programmerFrame(0x30, new byte[] { 1 });
            send(programmer, toPanel);
            assertArrayEquals(toPanel, read(panel, toPanel.length));
            byte[] toProgrammer = programmerFrame(0x31, new byte[] { 2, 3 });
            send(panel, toProgrammer);
            assertArrayEquals(toProgrammer, read(programmer, toProgrammer.length));

            // 0xAB and 0xAD are each acknowledged with 0x80, and after 0xAD the receptor closes
            // the programmer connection, so the next read hits end of stream.
            send(programmer, programmerFrame(0xAB, new byte[0]));
            assertArrayEquals(new byte[] { 0x02, 0x04, (byte) 0xAB, (byte) 0x80, (byte) 0xAD }, read(programmer, 5));
            send(programmer, programmerFrame(0xAD, new byte[0]));
            assertArrayEquals(new byte[] { 0x02, 0x04, (byte) 0xAD, (byte) 0x80, (byte) 0xD3 }, read(programmer, 5));
            assertEquals(-1, programmer.getInputStream().read());
        }
    }

    /** Arm of the partition in the Connections tab's Vetti tab, the account ticked. */
    private static void pressVettiArm(int central, String partition) throws Exception {
        // invokeAndWait runs the lookup and click on the event thread and returns only after they
        // finish; checked exceptions are wrapped because the Runnable cannot throw them.
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The Vetti tab is the selected tab of the first JTabbedPane inside the account's
                // Connections tab.
                Component vettiTab = find(connectionsTab(account(central)), JTabbedPane.class).findFirst().get().getSelectedComponent();
                find(vettiTab, JTextField.class).findFirst().get().setText(partition);
                // The button is picked by its localized ARM_VERB label.
                find(vettiTab, JButton.class).filter(b -> I18NUtils.getString(I18N_A_M.ARM_VERB).equals(b.getText())).findFirst().get().doClick();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String account(int central) {
        // E.g. 3B04; n above 9 would give a five-character account.
        return "3B0" + central;
    }

    private static String mac(int central) {
        // Twelve hex digits for n up to 9; substring(6) gives the IMEI stored in DBCENTRAL, e.g.
        // C0D004.
        return "00A0B0C0D00" + central;
    }

    private static Central central(int central) throws Exception {
        // Looks the central up by that IMEI under COMPANY and takes the first match.
        return new GPRSFacade().getCentralsByImei(mac(central).substring(6), COMPANY).get(0);
    }

    // account, MAC, means 1 (GPRS)
    private static byte[] connection(String account, String mac) {
        // For account 3B01 and its MAC, the hex 3B0100A0B0C0D001 becomes 8 bytes, then the means
        // byte, in a type 0x10 frame.
        return frame(0x10, concat(Utils.hexToByteArray(account + mac), new byte[] { 1 }));
    }

    private static byte[] status(int partitions, int pgms) {
        // Type 0x13 payload: a zero byte, the partition bits, the PGM bits, then the model name in
        // ASCII.
        return frame(0x13, concat(new byte[] { 0, (byte) partitions, (byte) pgms }, ascii("VT-16")));
    }

    private static Socket loggedIn(int central) throws Exception {
        // Connects and logs the given central in; the caller owns and closes the returned socket.
        Socket panel = connect(port);
        send(panel, connection(account(central), mac(central)));
        assertArrayEquals(ConnectionResponse.getInstanceOk().getBytes(), read(panel, 5));
        // a keep-alive round trip: the receptor is done with the login
        send(panel, new byte[] { (byte) 0xF7 });
        assertArrayEquals(new byte[] { (byte) 0xF7 }, read(panel, 1));
        return panel;
    }

    // Contact ID checksum digit: the sum of all digits (0 counting 10) becomes a multiple of 15
    private static String checksum(String digits) {
        // Hex digit values are used, so B counts 11; for 3B0318113001005 the sum is 87, 87 % 15 is
        // 12 and the digit is 3, while a sum already a multiple of 15 gives 15, written F.
        int sum = digits.chars().map(c -> c == '0' ? 10 : Character.digit(c, 16)).sum();
        int s = 15 - sum % 15;
        return Integer.toHexString(s).toUpperCase();
    }

    private static byte[] frame(int type, byte... payload) {
        return framed(0x01, type, payload);
    }

    private static byte[] programmerFrame(int command, byte[] payload) {
        return framed(0x02, command, payload);
    }

    // lead, length, type, payload, CRC-8 (poly 0x07) of everything after the lead
    private static byte[] framed(int lead, int type, byte[] payload) {
        // The length byte is the payload size plus 3, the frame size without the lead: a 1-byte
        // payload gives 4 in a 5-byte frame; the trailing zero reserves the CRC slot, and payloads
        // above 252 bytes would wrap the length byte.
        byte[] frame = concat(new byte[] { (byte) lead, (byte) (payload.length + 3), (byte) type }, payload, new byte[1]);
        int crc = 0;
        // MSB-first CRC starting at 0 over length, type and payload, skipping the lead and the CRC
        // slot itself.
        for (int i = 1; i < frame.length - 1; i++) {
            crc ^= frame[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1 ^ 0x07) & 0xFF : crc << 1 & 0xFF;
            }
        }
        frame[frame.length - 1] = (byte) crc;
        return frame;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        // Joins the arrays in order; no parts gives an empty array.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
