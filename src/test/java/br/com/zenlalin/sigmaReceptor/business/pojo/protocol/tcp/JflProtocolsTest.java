package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.read;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.shown;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ArmCommand;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerStatusThread;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// JFL panels (frames made here as the protocol classes read them) talking to a receptor of each JFL type on loopback
class JflProtocolsTest {

    private static final long COMPANY = 601;
    private static String instance;

    @BeforeAll
    static void database() throws Exception {
        // The instance's hash id is expected in CD_RECEPTOR_GPRS_INSTANCE below.
        instance = DatabaseTestSupport.open().getHashId();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'JFL')");
        // Settings are read after the company row exists.
        Config.setConfig(new SigmaSettingsFacade().get());
    }

    // Active 20 family ('!' identification, '@' keep-alive, '$' Contact ID): each type on its own port
    @Test
    void activeFamilyIdentifiesKeepsAliveAndStoresEvents() throws Exception {
        ReceptorType[] types = { ReceptorType.JFL_ACTIVE20, ReceptorType.JFL_ACTIVE32, ReceptorType.JFL_ACTIVE20V3, ReceptorType.JFL_VULCANO };
        for (int i = 0; i < types.length; i++) {
            // For i = 2 the account is "6120" and the IMEI ends in 2; its clients are 6121 and
            // 6122.
            String account = "61" + i + "0", imei = "60610000000000" + i;
            central(6100 + i * 10 + 1, account, "001", imei, types[i]);
            central(6100 + i * 10 + 2, account, "002", imei, types[i]);
            // a keep-alive failure on record: restored (EVENTORESTKEEPALIVE) on identification
            sql("UPDATE DBCENTRAL SET FALHAKEEPALIVE = GETDATE(), FG_KEEPALIVE_ATIVA = 1 WHERE ID_CENTRAL = '" + account + "'");
            int port = startTcp(types[i], COMPANY);
            try (Socket unknown = connect(port)) {
                send(unknown, activeIdentification("606199999999999", "6199", 0));
                // An IMEI of no central still gets the 0x2B answer; the failure is only recorded,
                // with the IMEI and MAC together.
                assertEquals(0x2B, unknown.getInputStream().read());
            }
            try (Socket otherAccount = connect(port)) {
                send(otherAccount, activeIdentification(imei, "6198", 0xA0));
                // An account the IMEI's centrals lack is also answered 0x2B and recorded with
                // TP_FALHA 3.
                assertEquals(0x2B, otherAccount.getInputStream().read());
            }
            try (Socket panel = connect(port)) {
                send(panel, activeIdentification(imei, account, i == 0 ? 0x10 : 0xA0));
                assertEquals(0x2B, panel.getInputStream().read());
                // both partitions connected; the panel's facts kept on the account's first row (0x10: an Active 20 model JFLActiveType lacks)
                String model = i == 0 ? "null" : "ACTIVE32DUO";
                assertEquals(List.of("1 " + instance + " " + port + " " + model + " 1 GPRS Claro", "1 " + instance + " " + port + " null null GPRS null"),
                        rows("SELECT STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE, NU_PORTA_GPRS, NM_MODELO_PAINEL, NM_VERSAO_PAINEL, NM_MEIO_GPRS,"
                                + " O.NM_OPERADORA FROM DBCENTRAL C LEFT JOIN OPERADORA_CELULAR O ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR"
                                + " WHERE ID_CENTRAL = '" + account + "' ORDER BY CD_CLIENTE"));
                // Identification writes one R350 for each partition row of the account.
                assertEquals(List.of("R350 001", "R350 002"), rows("SELECT NM_EVENTO, NU_PARTICAO FROM RECEPCAO WHERE CD_CENTRAL = '" + account + "'"
                        + " ORDER BY NU_PARTICAO"));

                // Cleared so that only the keep-alive below can set them again.
                sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = NULL WHERE ID_CENTRAL = '" + account + "'");
                send(panel, new byte[] { '@' });
                assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
                assertRows(List.of("1 TRUE", "1 TRUE"), "SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE ID_CENTRAL = '"
                        + account + "'");

                send(panel, ascii("$" + account + "1130" + "02" + "007" + "00"));
                assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
                send(panel, ascii("$" + account + "3130" + "02" + "007" + "00"));
                assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
                assertTrue(shown("Event received: C:" + account + " E:R130 P:02 A:007"));
                // Both events land on the client whose partition row is "002", matched from the
                // event's partition "02".
                assertEquals(List.of("E130 02 007 " + (6100 + i * 10 + 2), "R130 02 007 " + (6100 + i * 10 + 2)), rows("SELECT NM_EVENTO, NU_PARTICAO,"
                        + " NU_AUXILIAR, CD_CLIENTE FROM RECEPCAO WHERE CD_CENTRAL = '" + account + "' AND NM_EVENTO LIKE '%130' ORDER BY CD_RECEPCAO"));
            }
        }
        // an unknown IMEI (one record for the four ports) and an account the IMEI's centrals lack
        assertEquals(List.of("6199 606199999999999010203040506 1", "6198 606100000000000 3", "6198 606100000000001 3", "6198 606100000000002 3",
                "6198 606100000000003 3"), rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE IMEI LIKE '6061%'"
                        + " ORDER BY CD_FALHA_AUT_GPRS"));
    }

    // Active 20/32/20V3: desktop and MySecurity commands through DBRECEPCAOGPRS and the work queue, and the panels' status answers
    @Test
    void activeCommandsAndStatusAnswers() throws Exception {
        central(6201, "6200", "001", "606200000000000", ReceptorType.JFL_ACTIVE20);
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE20, activeIdentification("606200000000000", "6200", 0), 1)) {
            Central central = new GPRSFacade().getCentralById("6200", COMPANY);
            GPRSDelegate delegate = new GPRSDelegate();
            delegate.generateJFLActive20Command(central, "1", "0", "", "", "00"); // arm partition A
            // Calendar months count from 0, so 11 is December: the frame below carries 07 08 09 10
            // 12 26, seconds first, year last, in BCD.
            delegate.generateJFLActive20DateCommand(central, new GregorianCalendar(2026, 11, 10, 9, 8, 7));
            delegate.generateJFLActive20InfoCommand(central);
            // Generating only queues the rows; nothing reaches the panel until the work queue
            // runs.
            assertEquals(List.of("8 7 B336010000000084", "8 7 B3CADB070809101226", "8 7 B393000000000020"),
                    rows("SELECT TIPOMSGRECEBIDA, TP_PROTOCOLO, MSGRECEBIDA FROM DBRECEPCAOGPRS WHERE CD_CENTRAL = '6200' ORDER BY ID"));
            new GPRSFacade().processGPRSReceiveidEvents();
            // The date command is sent padded: 9 bytes, 18 zero bytes and 0x80 make 28; the three
            // commands leave in the order they were queued.
            assertArrayEquals(Utils.hexToByteArray("B336010000000084" + "B3CADB070809101226" + "00".repeat(18) + "80" + "B393000000000020"),
                    read(panel, 8 + 28 + 8));

            // status: partition A armed, PGM 1 on, signal 15; then the GPRS info: signal 21, Claro, IP 2
            send(panel, Utils.hexToByteArray("33" + "00".repeat(6) + "11" + "00".repeat(6) + "00" + "15" + "00" + "00" + "12" + "10" + "12" + "26"
                    + "6200" + "0000" + "000000"));
            // The expected text comes from I18NUtils, so the check holds in any locale.
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6201 AND TIPO_RECEPTORA = 7 AND MENSAGEM LIKE '%"
                    + I18NUtils.getString(I18N_N_Z.PARTITION_A) + ": " + I18NUtils.getString(I18N_A_M.ARMED) + "%'");
            // The signal byte 0x15 is stored as 15, its BCD reading; 0x21 below becomes 21 the
            // same way.
            assertRows(List.of("15"), "SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 6201");
            send(panel, new byte[] { (byte) 0x93, 0, 0x21, 2, 0x02, 0 });
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6201 AND MENSAGEM LIKE '%CLARO%IP 2%'");
            assertRows(List.of("21"), "SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 6201");
        }

        // Active 32: MySecurity status, answered by the 68-byte 'P' frame (4 partitions: armed, disarmed, stay, disarmed; zone 2 inhibited)
        central(6211, "6210", "001", "606210000000000", ReceptorType.JFL_ACTIVE32);
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE32, activeIdentification("606210000000000", "6210", 0xA0), 1)) {
            mySecurity(6211, 2, 0, null);
            assertArrayEquals(Utils.hexToByteArray("B33618000000009D"), read(panel, 8));
            send(panel, activeStatus(4, "02010301", 2));
            // Partition codes 02 01 03 01 give states 1 0 1 0, so the stay code 03 is answered as
            // 1, like armed.
            assertEquals("[1, 0, 1, 0] 32 true/null", answer(6211, 2));
            assertRows(List.of("GPRS Claro"), "SELECT NM_MEIO_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 6211");
        }

        // Active 20 V3: MySecurity "inhibit zone 2 and arm partition 1", a queue: the arm goes once the answer shows zone 2 inhibited
        central(6221, "6220", "001", "606220000000000", ReceptorType.JFL_ACTIVE20V3);
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE20V3, activeIdentification("606220000000000", "6220", 0xA1), 1)) {
            mySecurity(6221, 8, 1, "2");
            assertArrayEquals(Utils.hexToByteArray("B336050200000082"), read(panel, 8));
            send(panel, activeStatus(2, "0101", 2));
            // The arm is sent only once this answer shows zone 2 inhibited.
            assertArrayEquals(Utils.hexToByteArray("B336010100000085"), read(panel, 8));
            send(panel, activeStatus(2, "0201", 2));
            // "true/true": zone 2 is inhibited and the queue marks it as done.
            assertEquals("[1, 0] 20 true/true", answer(6221, 8));
        }

        // Active 20 refused for another account, then identified by an event of its own account: its status answer stored, the socket kept
        central(6231, "6230", "001", "606230000000000", ReceptorType.JFL_ACTIVE20);
        // Answered with one byte although the account 6239 has no central.
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE20, activeIdentification("606230000000000", "6239", 0), 1)) {
            // An event of the panel's own account identifies the socket; the status and keep-alive
            // below show it was kept open.
            send(panel, ascii("$6230" + "3130" + "01" + "001" + "00"));
            assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
            send(panel, Utils.hexToByteArray("33" + "00".repeat(6) + "11" + "00".repeat(6) + "00" + "15" + "00" + "00" + "12" + "10" + "12" + "26"
                    + "6230" + "0000" + "000000"));
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6231");
            send(panel, new byte[] { '@' });
            assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
        }
    }

    // JFL M300 (text frames): identification, account, keep-alive, event, status and PGM answers, desktop and MySecurity commands
    @Test
    void m300() throws Exception {
        central(6301, "6300", "001", "630100", ReceptorType.JFL_M300);
        int port = startTcp(ReceptorType.JFL_M300, COMPANY);
        try (Socket unknown = connect(port)) {
            // An unknown id is answered '-' and recorded as a failure.
            send(unknown, ascii("*630199"));
            assertArrayEquals(ascii("-"), read(unknown, 1));
        }
        assertEquals(List.of("630199 1"), rows("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE IMEI = '630199'"));
        try (Socket panel = connect(port)) {
            send(panel, ascii("*630100"));
            assertArrayEquals(ascii("+"), read(panel, 1));
            send(panel, ascii("#6300"));
            assertArrayEquals(ascii("@A"), read(panel, 2));
            send(panel, new byte[] { (byte) 0xCD }); // the new board: its keep-alive answers carry the period (5 - 2)
            // The board byte stores an answer of receptor type 14.
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6301 AND TIPO_RECEPTORA = 14");
            send(panel, ascii("@"));
            assertArrayEquals(new byte[] { '@', 3 }, read(panel, 2));
            send(panel, ascii("$6300" + "1130" + "02" + "007" + "1"));
            assertArrayEquals(new byte[] { '@', 3 }, read(panel, 2));
            assertEquals(List.of("E130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '6300'"));

            // MySecurity PGM status: "A", answered by inputs, outputs (PGM 1 on), chip, version 0x21, line, signal 15
            mySecurity(6301, 5, 1, null);
            assertArrayEquals(ascii("A"), read(panel, 1));
            // The version char 0x21 is stored as "2.1" and the signal char 0x15 as 15; outputs
            // "10" mean PGM 1 on and PGM 2 off.
            send(panel, ascii("A" + "10" + "10" + "0" + "\u0021" + "1" + "\u0015" + "00"));
            assertRows(List.of("{\"receptorType\":\"JFL M300\",\"pgms\":[{\"name\":null,\"number\":1,\"status\":1},{\"name\":null,\"number\":2,"
                    + "\"status\":0}],\"error\":null}"),
                    "SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 6301");
            assertRows(List.of("15 lite 2.1"), "SELECT NU_NIVEL_SINAL_GPRS, NM_MODELO_PAINEL, NM_VERSAO_PAINEL FROM DBCENTRAL WHERE CD_CLIENTE = 6301");

            // desktop PGM 2 (one byte 0x8F); the panel's "PGM 2 on" (0x83) asks for the status again
            new GPRSDelegate().generateJFLM300Command(new GPRSFacade().getCentralById("6300", COMPANY), new Command("PGM 2", "0x8F"));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(new byte[] { (byte) 0x8F }, read(panel, 1));
            // The panel's 0x83 only queues an 'A' in DBRECEPCAOGPRS; it goes to the panel once the
            // work queue runs again.
            send(panel, new byte[] { (byte) 0x83 });
            assertRows(List.of("1"), "SELECT COUNT(*) FROM DBRECEPCAOGPRS WHERE CD_CENTRAL = '6300' AND MSGRECEBIDA = 'A'");
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(ascii("A"), read(panel, 1));
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6301 AND MENSAGEM LIKE '%PGM 2 "
                    + I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) + "%'");
        }
    }

    // JFL M300 ETH (binary frames): identification by MAC, keep-alive, event, date request, desktop status and MySecurity PGM
    @Test
    void m300Eth() throws Exception {
        central(6401, "6400", "001", "0A0B0C0D0E0F", ReceptorType.JFL_M300_ETH);
        try (Socket panel = connect(startTcp(ReceptorType.JFL_M300_ETH, COMPANY))) {
            // 0x21, 15 unused, MAC, account 6400 (BCD), version 0x12, operator 4 (TIM), link flags (bit 2 clear: Ethernet)
            send(panel, concat(new byte[] { 0x21 }, new byte[15], Utils.hexToByteArray("0A0B0C0D0E0F" + "6400" + "0000" + "12" + "00" + "04" + "00")));
            assertEquals(0x2B, panel.getInputStream().read());
            // Version byte 0x12 is stored as 1.2, and bit 2 clear gives ETHERNET.
            assertRows(List.of("1 M300ETH 1.2 ETHERNET TIM"), "SELECT STCONEXAOGPRS, NM_MODELO_PAINEL, NM_VERSAO_PAINEL, NM_MEIO_GPRS, O.NM_OPERADORA"
                    + " FROM DBCENTRAL C JOIN OPERADORA_CELULAR O ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR WHERE CD_CLIENTE = 6401");
            send(panel, ascii("@"));
            assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
            send(panel, ascii("$6400" + "3130" + "02" + "007" + "00"));
            assertArrayEquals(new byte[] { '@', 4 }, read(panel, 2));
            assertEquals(List.of("R130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '6400'"));

            send(panel, new byte[] { 0x49 }); // date request: B3 CA DB, the time in BCD, XOR
            byte[] date = read(panel, 10);
            assertArrayEquals(Utils.hexToByteArray("B3CADB"), Arrays.copyOf(date, 3));
            assertEquals(Utils.checksum(Arrays.copyOf(date, 9)), date[9]);
            // Only the month is checked, since the rest of the panel's time comes from the clock
            // at the time of the request; "%02d" read as hex gives BCD, so December goes as 0x12
            // and September as 0x09.
            assertEquals(Utils.hexToByteArray(String.format("%02d", LocalDate.now().getMonthValue()))[0], date[7]); // this month, 1 to 12

            new GPRSDelegate().generateM300ETHCommand(new GPRSFacade().getCentralById("6400", COMPANY), 3);
            mySecurity(6401, 6, 1, null);
            // The desktop status and the MySecurity PGM command leave in the order they were
            // queued.
            assertArrayEquals(Utils.hexToByteArray("B393000000000020" + "B336030000000086"), read(panel, 16));
            send(panel, new byte[] { (byte) 0x93, 0, 0x21, 4, 0x02, 0 });
            // Receptor type 10: the M300 ETH.
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6401 AND TIPO_RECEPTORA = 10 AND MENSAGEM LIKE '%TIM%IP 2%'");
            // the PGM answer: operation 3 (PGM on), by Ethernet, signal 21, the panel's time
            send(panel, Utils.hexToByteArray("36000000000000" + "03" + "00" + "08" + "0000000000" + "15" + "000912101126"));
            assertRows(List.of("{\"receptorType\":\"JFL M300\",\"pgms\":[{\"name\":null,\"number\":1,\"status\":1}],\"error\":null}"),
                    "SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 6401");
        }
    }

    // the 0x7B frames of the Active 100 Bus, Active 5 and M300 Plus: connection, keep-alive and Contact ID event on each type's port
    @Test
    void binaryFamilyConnectsKeepsAliveAndStoresEvents() throws Exception {
        ReceptorType[] types = { ReceptorType.JFL_ACTIVE100_BUS, ReceptorType.JFL_ACTIVE_5, ReceptorType.JFL_M300_PLUS };
        int[] connection = { 0x21, 0x21, 0x2A }, model = { 0xA4, 0xA0, 0x4B };
        String[] models = { "ACTIVE100BUS", "ACTIVE5", "M300PLUS" };
        for (int i = 0; i < types.length; i++) {
            String account = "65" + i + "0", imei = "60650000000000" + i;
            central(6500 + i * 10 + 1, account, "001", imei, types[i]);
            int port = startTcp(types[i], COMPANY);
            try (Socket unknown = connect(port)) {
                send(unknown, binaryConnection(connection[i], "606599999999999", model[i]));
                // An unknown IMEI still gets a 7-byte answer, with 0101 where a known one gets
                // 0104.
                assertArrayEquals(frame(0, connection[i], "0101"), read(unknown, 7));
            }
            try (Socket panel = connect(port)) {
                send(panel, binaryConnection(connection[i], imei, model[i]));
                assertArrayEquals(frame(0, connection[i], "0104"), read(panel, 7));
                // The serial is "SN" and the IMEI from its eighth digit on, so 606500000000001
                // gives SN00000001; version "510" is shown as 5.1.
                assertRows(List.of("1 " + models[i] + " 5.1 SN" + imei.substring(7) + " Ethernet TIM"), "SELECT STCONEXAOGPRS, NM_MODELO_PAINEL,"
                        + " NM_VERSAO_PAINEL, NM_SERIAL_PAINEL, NM_MEIO_GPRS, O.NM_OPERADORA FROM DBCENTRAL C JOIN OPERADORA_CELULAR O"
                        + " ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR WHERE ID_CENTRAL = '" + account + "'");

                sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = NULL WHERE ID_CENTRAL = '" + account + "'");
                // the keep-alive comes in two TCP writes: read whole all the same
                byte[] keepAlive = frame(5, 0x40, "");
                // The first 3 bytes and a 300 ms pause, so the receptor gets a partial frame and
                // has to wait for the rest.
                send(panel, Arrays.copyOf(keepAlive, 3));
                Thread.sleep(300);
                send(panel, Arrays.copyOfRange(keepAlive, 3, keepAlive.length));
                assertArrayEquals(frame(1, 0x40, "04"), read(panel, 6));
                assertRows(List.of("1 TRUE"), "SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE ID_CENTRAL = '" + account + "'");
                for (String event : new String[] { "1130", "3130" }) {
                    send(panel, frame(6, 0x24, Utils.toHexString(ascii(account + event + "02" + "007")) + "00000009"));
                    // The answer repeats the event's sequence 6 and its last four bytes after a
                    // 01.
                    assertArrayEquals(frame(6, 0x24, "0100000009"), read(panel, 10));
                }
                assertEquals(List.of("E130 02 007", "R130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '"
                        + account + "' ORDER BY CD_RECEPCAO"));
            }
        }
        // Only the unknown IMEI is on record, once for the three ports; the known panels leave no
        // failure.
        assertEquals(List.of("606599999999999 1"), rows("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE IMEI LIKE '6065%'"));
    }

    // Active 100 Bus and M300 Plus: desktop and MySecurity commands through DBRECEPCAOGPRS and the work queue, and the panels' answers
    @Test
    void binaryCommandsAndStatusAnswers() throws Exception {
        central(6601, "6600", "001", "606600000000000", ReceptorType.JFL_ACTIVE100_BUS);
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE100_BUS, binaryConnection(0x21, "606600000000000", 0xA4), 7)) {
            // the desktop's arm waits for the session's login (cloud password FF FF FF)
            new GPRSDelegate().generateJFLActive100BusCommand(new GPRSFacade().getCentralById("6600", COMPANY), new JflActive100ArmCommand(1));
            // Queued only; the login precedes it on the socket.
            assertEquals(List.of("8 23 4E01"), rows("SELECT TIPOMSGRECEBIDA, TP_PROTOCOLO, MSGRECEBIDA FROM DBRECEPCAOGPRS WHERE CD_CENTRAL = '6600'"));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertArrayEquals(frame(0, 0x43, "FFFFFF"), read(panel, 8));
            send(panel, frame(1, 0x43, "A4" + "353130" + "01"));
            // The arm leaves only after the login answer, never together with the login frame.
            byte[] arm = read(panel, 6);
            // The receptor picks the sequence number, so the expected frame is built with the
            // sequence it sent.
            assertArrayEquals(frame(arm[2], 0x4E, "01"), arm);
            send(panel, monitoring(0x4E, "0201"));
            assertRows(List.of("1"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6601 AND TIPO_RECEPTORA = 23");

            // MySecurity status: the monitoring screen (partition 1 armed, 2 disarmed, zone 2 inhibited)
            mySecurity(6601, 2, 0, null);
            // A status request is a bare 5-byte 0x56 frame.
            byte[] screen = read(panel, 5);
            assertArrayEquals(frame(screen[2], 0x56, ""), screen);
            send(panel, monitoring(0x56, "0201"));
            assertEquals("[1, 0] 99 true/null", answer(6601, 2));

            // MySecurity "inhibit zone 2 and arm partition 1": the arm goes once the answer shows zone 2 inhibited
            mySecurity(6601, 8, 1, "2");
            // 5 frame bytes and 13 data bytes.
            byte[] inhibit = read(panel, 18);
            assertArrayEquals(frame(inhibit[2], 0x52, "40" + "00".repeat(12)), inhibit);
            send(panel, monitoring(0x52, "0101"));
            arm = read(panel, 6);
            assertArrayEquals(frame(arm[2], 0x4E, "01"), arm);
            send(panel, monitoring(0x4E, "0201"));
            assertEquals("[1, 0] 99 true/true", answer(6601, 8));

            // status 0x93: signal 21, 2 partitions, the accounts, electrifier, partition states
            send(panel, frame(2, 0x93, "210002" + "6600".repeat(16) + "01" + "0201" + "00".repeat(14)));
            assertRows(List.of("21"), "SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 6601");
        }

        central(6611, "6610", "001", "606610000000000", ReceptorType.JFL_M300_PLUS);
        try (Socket panel = identified(ReceptorType.JFL_M300_PLUS, binaryConnection(0x2A, "606610000000000", 0x4B), 7)) {
            new GPRSDelegate().generateJFLM300PlusCommand(MySecurityCommandType.PGM_STATUS, 0, new GPRSFacade().getCentralById("6610", COMPANY));
            // PGM 2 is asked for with data 02, and it leaves after the desktop status queued
            // first.
            mySecurity(6611, 6, 2, null);
            byte[] status = read(panel, 5), pgm = read(panel, 6);
            assertArrayEquals(frame(status[2], 0x93, ""), status);
            assertArrayEquals(frame(pgm[2], 0x50, "02"), pgm);
            // status: signal 21, account, PGM 1 on, PGM 2 off, inputs, not in download; then the PGM answer: PGM 2 on
            send(panel, frame(2, 0x93, "21" + "6610" + "01" + "00" + "00" + "01" + "00"));
            assertRows(List.of("21"), "SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 6611");
            send(panel, frame(3, 0x50, "0000000002"));
            assertRows(List.of("{\"receptorType\":\"JFL M300 Plus\",\"pgms\":[{\"name\":null,\"number\":1,\"status\":0},{\"name\":null,\"number\":2,"
                    + "\"status\":1}],\"error\":null}"), "SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 6611");
            // Two answers were stored, one for the status and one for the PGM.
            assertRows(List.of("2"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6611");
            assertRows(List.of("2"), "SELECT COUNT(*) FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 6611 AND TIPO_RECEPTORA = 21"); // as M300 Plus, not ETH (10)
        }
    }

    // the Active 100 monitoring screen (answer to 'V' and to the commands): date, battery, PGM 1 on, 16 partition states, electrifier,
    // zones a nibble each (8 closed, zone 2 inhibited), problems, permissions
    private static byte[] monitoring(int command, String partitions) {
        // Partition codes are padded with zeros to 16 bytes ("0201" becomes 02 01 and 14 zero
        // bytes); anything longer than 32 hex chars is cut.
        return frame(4, command, "0000" + "101226090800" + "B6" + "01" + (partitions + "00".repeat(16)).substring(0, 32) + "01" + "81" + "88".repeat(49)
                + "00".repeat(5) + "00" + "0F" + "0F".repeat(16) + "FF".repeat(13));
    }

    // 0x7B frame: header, length (the whole frame), sequence, command, data, XOR of the bytes before
    private static byte[] frame(int sequence, int command, String data) {
        // The length byte counts the whole frame: 4 header bytes, the data and the checksum;
        // frame(1, 0x40, "04") is 6 bytes long.
        byte[] frame = concat(new byte[] { 0x7B, (byte) (data.length() / 2 + 5), (byte) sequence, (byte) command }, Utils.hexToByteArray(data));
        // The checksum is the XOR of every byte before it, header and length included.
        return concat(frame, new byte[] { Utils.checksum(frame) });
    }

    // serial, IMEI, no MAC (0xFF), model, version "510", by Ethernet, operator 4 (TIM)
    private static byte[] binaryConnection(int command, String imei, int model) {
        // The serial, then the 15 IMEI chars, both as ASCII.
        return frame(0, command, Utils.toHexString(ascii("SN" + imei.substring(7) + imei)) + "00" + "FF".repeat(11) + String.format("%02X", model)
                + Utils.toHexString(ascii("510")) + "0000" + "01" + "04");
    }

    // JFL programmer relay: ProgrammerStatusThread opens JFLServerSocket on DBCONFIG's port; programmers link to connected panels
    @Test
    void programmerRelay() throws Exception {
        String active = "606700000000000010203040506"; // IMEI and MAC, as the Active 20 identifies itself and ProgramadorAct20 names it
        central(6701, "6700", "001", active, ReceptorType.JFL_ACTIVE20);
        central(6702, "6702", "001", "606702000000000010203040506", ReceptorType.JFL_ACTIVE20); // registered, not connected
        central(6711, "6710", "001", "606710000000000", ReceptorType.JFL_ACTIVE100_BUS);
        int programmerPort;
        // Port 0 asks the OS for a free port, which is released so the relay can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            programmerPort = free.getLocalPort();
        }
        sql("UPDATE DBCONFIG SET FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL = 1, NU_PORTA_PROGRAMADOR_JFL = " + programmerPort);
        ProgrammerStatusThread statusThread = new ProgrammerStatusThread();
        // A daemon thread, so it never keeps the JVM alive after the tests.
        statusThread.setDaemon(true);
        statusThread.start();
        try (Socket panel = identified(ReceptorType.JFL_ACTIVE20, activeIdentification(active.substring(0, 15), "6700", 0), 1);
                Socket v5Panel = identified(ReceptorType.JFL_ACTIVE100_BUS, binaryConnection(0x21, "606710000000000", 0xA4), 7)) {

            try (Socket programmer = connect(programmerPort)) {
                send(programmer, ascii("EXPRES"));
                assertArrayEquals(ascii("JFL\u00C7"), read(programmer, 4));
                // Unknown, offline and connected panels each get a different answer byte after
                // "JFL".
                send(programmer, activeProgrammer("CC", "606799999999999010203040506", "")); // unknown panel
                assertArrayEquals(ascii("JFL\u00D5"), read(programmer, 4));
                send(programmer, activeProgrammer("CC", "606702000000000010203040506", "")); // panel offline
                assertArrayEquals(ascii("JFL\u00E6"), read(programmer, 4));
                send(programmer, activeProgrammer("CC", active, ""));
                assertArrayEquals(ascii("JFL\u00C7"), read(programmer, 4));
                // The bytes after the identifier are passed to the panel as they are.
                send(programmer, activeProgrammer("B3", active, "B3361800000000" + "9D"));
                assertArrayEquals(Utils.hexToByteArray("B33618000000009D"), read(panel, 8));
                byte[] status = Utils.hexToByteArray("33" + "00".repeat(6) + "11" + "00".repeat(7) + "15" + "0000121012266700000000" + "0000");
                send(panel, status);
                // The programmer gets the panel's answer prefixed with "JFL" and the 27-char
                // identifier, so it reads 3 + 27 + 29 bytes for this 29-byte status.
                assertArrayEquals(concat(ascii("JFL" + active), status), read(programmer, 3 + 27 + status.length));
            }

            // "Programador Linha Monitorada" (V5): 7B LEN SEQ AF, the panel's serial, the frame for the panel, checksum
            try (Socket programmer = connect(programmerPort)) {
                byte[] toPanel = frame(9, 0x56, "");
                // The panel's serial for IMEI 606710000000000 is SN00000000; the inner frame
                // reaches the panel unwrapped.
                send(programmer, frame(1, 0xAF, Utils.toHexString(concat(ascii("SN00000000"), toPanel))));
                assertArrayEquals(toPanel, read(v5Panel, toPanel.length));
                byte[] toProgrammer = frame(9, 0x4C, "010203");
                // Twice, to show the relay stays linked after the first answer.
                for (int i = 0; i < 2; i++) {
                    send(v5Panel, toProgrammer);
                    assertArrayEquals(toProgrammer, read(programmer, toProgrammer.length));
                }
                send(v5Panel, frame(7, 0x40, ""));
                // The panel's keep-alive is still answered by the receptor itself and not relayed
                // to the programmer.
                assertArrayEquals(frame(1, 0x40, "04"), read(v5Panel, 6)); // the panel's own traffic goes on
            }
        } finally {
            // The flag is turned off in finally so the relay stays off for later tests, even when
            // an assertion fails.
            sql("UPDATE DBCONFIG SET FG_HABILITAR_CONEXAO_PROGRAMADOR_JFL = 0");
        }
    }

    // ProgramadorAct20: "B3,<command>,", the 27-char panel identifier, a separator, then what goes to the panel
    private static byte[] activeProgrammer(String command, String identifier, String toPanel) {
        return concat(Utils.hexToByteArray("B32C" + command + "2C"), ascii(identifier + ","), Utils.hexToByteArray(toPanel));
    }

    // the 68-byte status of the Active 32 / 20 V3 (hex dump offsets of JflActive32CommandResponse): partitions, time, battery, PGM 1 on,
    // IP 1 by GPRS Claro, accounts, partition codes, zones (closed; the inhibited one 0x01)
    private static byte[] activeStatus(int partitions, String partitionCodes, int inhibitedZone) {
        StringBuilder zones = new StringBuilder();
        for (int zone = 1; zone <= 32; zone++) {
            zones.append(zone == inhibitedZone ? "01" : "08");
        }
        // 32 zones in all, each 08 except the inhibited one, which is 01.
        return Utils.hexToByteArray("5000" + String.format("%02X", partitions) + "123000101226" + "B6" + "00000000" + "11" + "0000" + "0300"
                + "6210".repeat(4) + (partitionCodes + "00000000").substring(0, 8) + zones + "0000000000");
    }

    // the MySecurity answer of a command, once stored: the partitions' states, the number of zones, zone 2 inhibited / done as the queue asked
    private static String answer(long client, int command) throws Exception {
        // Exactly one answered row of this command is expected.
        String stored = "SELECT COUNT(*) FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = " + client + " AND TP_COMANDO = " + command;
        assertRows(List.of("1"), stored + " AND NM_RESPOSTA IS NOT NULL");
        // The JSON answer of that row, read by the same query with NM_RESPOSTA selected.
        JsonNode answer = new ObjectMapper().readTree(rows(stored.replace("COUNT(*)", "NM_RESPOSTA")).get(0));
        List<Integer> states = new ArrayList<>();
        answer.get("partitions").forEach(partition -> states.add(partition.get("status").asInt()));
        JsonNode zone2 = answer.get("zones").get(1);
        return states + " " + answer.get("zones").size() + " " + zone2.get("inhibited").asBoolean() + "/" + zone2.get("worked").asText();
    }

    /** The rows of the query once they are as expected (the receptor answers before it writes), within 5 s. */
    private static void assertRows(List<String> expected, String query) throws Exception {
        // Polls 50 times at 100 ms, since rows are written after the panel is answered.
        for (int tries = 0; tries < 50 && !expected.equals(rows(query)); tries++) {
            Thread.sleep(100);
        }
        assertEquals(expected, rows(query));
    }

    // a MySecurity command queued by the app, sent by this instance (MySecurityCommandThread) and its row run by the work queue
    private static void mySecurity(long client, int command, int partition, String zones) throws Exception {
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NU_ZONES) VALUES (" + client + ", " + command + ", " + partition
                + ", " + (zones == null ? "NULL" : "'" + zones + "'") + ")");
        // The pending command is sent first; its DBRECEPCAOGPRS row is then run by the work queue,
        // and only that puts bytes on the socket.
        new MySecurityCommandFacade().sendPendingCommands();
        new GPRSFacade().processGPRSReceiveidEvents();
    }

    private static void central(long client, String account, String partition, String imei, ReceptorType type) throws Exception {
        // The IMEI is already released, and each central has a keep-alive check time of 5.
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, FG_CONTROLAR_PARTICAO,"
                + " NU_TEMPO_CHECK_KEEPALIVE) VALUES (" + client + ", '" + account + "', " + COMPANY + ", '" + partition + "', 1, " + type.getValue()
                + ", '" + imei + "', 1, 5)");
    }

    // '!', IMEI, MAC, account (BCD), version 1, model, operator 2 (Claro), link flags (bit 2: GPRS)
    private static byte[] activeIdentification(String imei, String account, int model) {
        // 30 bytes in all: '!' and 15 IMEI chars, 6 MAC bytes, 2 account bytes, then 6 more.
        return concat(ascii("!" + imei), new byte[] { 1, 2, 3, 4, 5, 6 }, Utils.hexToByteArray(account), new byte[] { 0, 0, 1, (byte) model, 2, 0x04 });
    }

    // a panel on a new receptor of the type, past its identification (answered with that many bytes)
    private static Socket identified(ReceptorType type, byte[] identification, int answer) throws Exception {
        // Each call starts a new receptor on its own port.
        Socket panel = connect(startTcp(type, COMPANY));
        send(panel, identification);
        // The identification must be answered before the socket is used.
        assertEquals(answer, read(panel, answer).length);
        return panel;
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }
}
