/*
 * Drives the app's command queue end to end against a panel that connects over TCP to a receptor
 * started in this JVM. connectPanel starts the receptor, opens a client socket, sends the
 * identification bytes and waits for the one-byte acknowledgement. queue inserts rows into
 * COMANDO_GPRS_MY_SECURITY, and answers reads back the JSON replies stored there.
 * sendPendingCommands marks the rows sent, and processGPRSReceiveidEvents then writes the queued
 * frame to the panel socket. The panel's status reply is stored on another thread, so the test
 * polls the table for it.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

// The MySecurity loop for panels on this instance's sockets: a JFL Active 20 panel connected to its receptor on loopback
class MySecurityCommandFacadeTest {

    /**
     * Accounts 160101 to 160103 are COMPANY * 100 plus a suffix, so the integer division
     * CD_CLIENTE / 100 = 1601 in the queries selects only this test's rows.
     */
    private static final long COMPANY = 1601;
    private static final int ARM = 1, STATUS = 2;
    private static final String IMEI = "160100000000001";

    @Test
    void commandsAreQueuedToTheirPanelsAndAnswered() throws Exception {
        // open() is called here for its hash id: the two rows with STCONEXAOGPRS 1 name this
        // instance in CD_RECEPTOR_GPRS_INSTANCE.
        String instance = DatabaseTestSupport.open().getHashId();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'MySecurity')",
                "INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI) VALUES (160101, '1601', "
                        + COMPANY + ", 1, 7, '" + IMEI + "')",
                "INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE,"
                        + " ARMADA) VALUES (160102, 'M300', " + COMPANY + ", 1, 14, 1, '" + instance + "', 1)",
                "INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE)"
                        + " VALUES (160103, 'A203', " + COMPANY + ", 1, 7, 1, '" + instance + "')");
        try (Socket panel = connectPanel()) {
            // This row is still marked FG_ENVIADO 1 but gets no NM_RESPOSTA, which is why answers
            // holds only 160102 after the first pass.
            queue(160103, ARM, 5); // the Active 20 has 2 partitions: refused by its factory
            queue(160102, STATUS, 0); // answered from DBCENTRAL.ARMADA
            queue(160101, ARM, 1);
            // One pass over the pending rows. All three become FG_ENVIADO 1, but only the status
            // row is answered now; the arm row for 160101 waits for the panel.
            new MySecurityCommandFacade().sendPendingCommands();

            assertEquals(List.of("1", "1", "1"), rows("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE / 100 = " + COMPANY));
            assertEquals(List.of("160102 [1]"), answers());
            // The eight bytes read next are the frame the receptor wrote for 160101's arm command;
            // the 5 s socket timeout set in connectPanel bounds the wait.
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new byte[] { (byte) 0xB3, 0x36, 0x01, 0, 0, 0, 0, (byte) 0x84 }, panel.getInputStream().readNBytes(8));

            // the panel's status: partition A armed, B disarmed
            panel.getOutputStream().write(new byte[] { 0x33, 0, 0, 0, 0, 0, 0, 0x01, 0, 0, 0, 0, 0, 0, 0, 0x05, 0, 0, 0x12, 0x10, 0x12, 0x26,
                    0x16, 0x01, 0, 0, 0, 0, 0 });
            // Waits at most 50 × 100 ms = 5 s for a second answered row to appear.
            for (int tries = 0; tries < 50 && answers().size() < 2; tries++) {
                Thread.sleep(100);
            }
            // 160101's answer lists two partition states, 1 then 0, taken from the status bytes
            // just written, and 160102's earlier answer is unchanged.
            assertEquals(List.of("160101 [1, 0]", "160102 [1]"), answers());
        }
    }

    private static Socket connectPanel() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed so the receptor can
        // bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.JFL_ACTIVE20);
        receptor.setPort(port);
        receptor.setName("JFL");
        receptor.setCompany(new Company(COMPANY, "MySecurity"));
        // Loads the stored settings into the static Config before the receptor is initialized.
        Config.setConfig(new SigmaSettingsFacade().get());
        new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
        Socket panel = null;
        // Retries every 100 ms; when tries reaches 50 the refused connection is rethrown, so the
        // wait is about 5 s at most.
        for (int tries = 0; panel == null; tries++) { // the listener binds on its own thread
            try {
                panel = new Socket("localhost", port);
            } catch (ConnectException e) {
                if (tries == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        panel.setSoTimeout(5000);
        // identification: IMEI, MAC, account 1601, model Active 20 GPRS, communication by GPRS
        ByteArrayOutputStream identification = new ByteArrayOutputStream();
        // The identification is 0x21, the 15 ASCII IMEI bytes and 14 more bytes, 30 bytes in all.
        identification.write(0x21);
        identification.write(IMEI.getBytes());
        identification.write(new byte[] { 1, 2, 3, 4, 5, 6, 0x16, 0x01, 0, 0, 1, 0, 0, 0x04 });
        panel.getOutputStream().write(identification.toByteArray());
        // The receptor must answer the identification with the single byte 0x2B before the socket
        // is handed to the caller.
        assertEquals(0x2B, panel.getInputStream().read());
        return panel;
    }

    private static void queue(long client, int type, int partition) throws Exception {
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (" + client + ", " + type + ", " + partition + ")");
    }

    // each answered row: the client and its partitions' states
    private static List<String> answers() throws Exception {
        List<String> answers = new ArrayList<>();
        // Each row comes back as one string. substring(0, 6) is the six-digit account and
        // substring(7) skips it and one separator. For example, "160102 " followed by JSON whose
        // partitions hold status 1 gives "160102 [1]".
        for (String row : rows("SELECT CD_CLIENTE, NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE NM_RESPOSTA IS NOT NULL AND CD_CLIENTE / 100 = "
                + COMPANY + " ORDER BY CD_CLIENTE")) {
            List<Integer> states = new ArrayList<>();
            new ObjectMapper().readTree(row.substring(7)).get("partitions").forEach(partition -> states.add(partition.get("status").asInt()));
            answers.add(row.substring(0, 6) + " " + states);
        }
        return answers;
    }
}
