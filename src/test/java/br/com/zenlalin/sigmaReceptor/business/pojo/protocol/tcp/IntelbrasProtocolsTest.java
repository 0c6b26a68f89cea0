/*
 * Exercises several receptor types of one panel family over real TCP sockets, building and
 * checking every frame as a hex string with the helpers at the bottom. Each test inserts its
 * centrals with central, starts a receptor with startTcp, then opens and identifies a panel
 * socket. Desktop commands go through GPRSDelegate and app commands through
 * COMANDO_GPRS_MY_SECURITY. Either way, they reach the panel only when
 * GPRSFacade.processGPRSReceiveidEvents runs, which poll, pollUntil and pollUntil8000 call. The
 * test then answers as the panel would and checks the stored rows, response text or JSON answer.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerStatusThread;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Intelbras panels (ISECNet frames made here: LEN CMD DATA NOT-XOR; commands inside with a CRC-16/BUYPASS) on a receptor of each type
class IntelbrasProtocolsTest {

    /**
     * Every central and receptor here belongs to this one EMPRESA row; the client numbers run from
     * 7100 to 7600.
     */
    private static final long COMPANY = 701;
    /**
     * Upper case, so frames built here compare equal to bytes read back through formatHex.
     */
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    /**
     * pollUntil(panel, PASSWORD_123450) waits for this frame before most commands; it matches the
     * command password '123450' that central stores.
     */
    private static final String PASSWORD_123450 = isecProgram(0x11, "12345AFF"); // a digit a nibble, 0 sent as A

    @BeforeAll
    static void database() throws Exception {
        DatabaseTestSupport.open();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Intelbras')");
        // Loads the stored settings into the static Config once for all tests in the class.
        Config.setConfig(new SigmaSettingsFacade().get());
    }

    // keep-alive, identification per means (and an unknown MAC), Contact ID event and date request on each ISECNet type
    @Test
    void isecNetPanelsIdentifyKeepAliveStoreEventsAndAskTheDate() throws Exception {
        ReceptorType[] types = { ReceptorType.INTELBRAS, ReceptorType.INTELBRAS_4010SMART, ReceptorType.INTELBRAS_1000UN };
        for (int i = 0; i < types.length; i++) {
            // For example, i = 1 gives account "7110", MAC "A1B2C1" and client 7101.
            String account = "71" + i + "0", mac = "A1B2C" + i;
            central(7100 + i, account, mac, types[i]);
            // Each type gets its own receptor on its own port.
            int port = startTcp(types[i], COMPANY);
            try (Socket unknown = connect(port)) {
                // Account 7199 with a MAC that has no DBCENTRAL row is still acknowledged with FE,
                // and it is recorded as an authentication failure, which is checked after the
                // loop.
                send(unknown, frame(0x94, "45 7199 FFFFF" + i));
                assertEquals("FE", read(unknown, 1));
            }
            // Two connections for the same account and MAC identify with the leading bytes 45 and
            // 47; the row then lists both means, joined by a comma.
            try (Socket ethernet = connect(port); Socket sim1 = connect(port)) {
                send(ethernet, frame(0x94, "45" + account + mac));
                assertEquals("FE", read(ethernet, 1));
                send(sim1, frame(0x94, "47" + account + mac));
                assertEquals("FE", read(sim1, 1));
                assertEquals(List.of("1 ETHERNET, GPRS/SimCard 1"), query("SELECT STCONEXAOGPRS, NM_MEIO_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = "
                        + (7100 + i) + " AND NM_MEIO_GPRS LIKE '%,%'", 1));

                // Clears the connection flag and the last reception time so that the one byte F7
                // can be seen restoring both.
                sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = NULL WHERE CD_CLIENTE = " + (7100 + i));
                send(sim1, "F7");
                assertEquals("FE", read(sim1, 1));
                assertEquals(List.of("1 TRUE"), rows("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE CD_CLIENTE = " + (7100 + i)));

                // account, 18, qualifier 1 (E) / 3 (R), event 130, partition 01, zone 005; 0x0A stands for 0
                send(ethernet, frame(0xB0, "11" + digits(account + "181130" + "01005")));
                assertEquals("FE", read(ethernet, 1));
                // The same event with qualifier 3 is stored as R130 after E130; ordering by
                // CD_RECEPCAO keeps that order.
                send(ethernet, frame(0xB0, "11" + digits(account + "183130" + "01005")));
                assertEquals("FE", read(ethernet, 1));
                assertEquals(List.of("E130 01 005 " + (7100 + i), "R130 01 005 " + (7100 + i)), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, CD_CLIENTE"
                        + " FROM RECEPCAO WHERE CD_CENTRAL = '" + account + "' AND NM_EVENTO LIKE '%130' ORDER BY CD_RECEPCAO"));

                // frame(0x80, "") is "01807E": 01 xor 80 is 81, inverted 7E.
                send(ethernet, frame(0x80, ""));
                // 10 bytes: LEN, 80, 7 data bytes and the checksum.
                String date = read(ethernet, 10); // LEN 80 yy mm dd dow hh mm ss CHK, in BCD
                // Only the yyMMdd bytes are checked against today. The weekday and time bytes are
                // copied from the answer itself, and frame recomputes the checksum over them.
                assertEquals(frame(0x80, new SimpleDateFormat("yyMMdd").format(new Date()) + date.substring(10, 18)), date);
            }
        }
        // One failure row per receptor type, each with account 7199 and its unknown MAC as IMEI,
        // in IMEI order.
        assertEquals(List.of("7199 FFFFF0 1", "7199 FFFFF1 1", "7199 FFFFF2 1"),
                rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_EMPRESA = " + COMPANY + " ORDER BY IMEI"));
    }

    // desktop commands: the password check goes first, the first command also asks whether the panel is partitioned
    @Test
    void desktopCommandsReachAmt2018AndItsAnswersBecomeResponses() throws Exception {
        central(7200, "7200", "A2B2C2", ReceptorType.INTELBRAS);
        try (Socket panel = connect(startTcp(ReceptorType.INTELBRAS, COMPANY))) {
            // Set on the shared system properties; the finally block removes it so later
            // identifications in this class don't start the request.
            SystemPropertiesUtils.getProperties().setProperty("requestIntelbrasICCID", "true");
            try { // then the identification starts the ICCID request: the firmware version first
                send(panel, frame(0x94, "45 7200 A2B2C2"));
                assertEquals("FE", read(panel, 1));
                // The empty list means frame(0xC0, "") = "01C03E" (01 xor C0 = C1, inverted 3E)
                // was the first frame the panel got after identifying.
                assertEquals(List.of(), pollUntil(panel, "01C03E"));
            } finally {
                SystemPropertiesUtils.getProperties().remove("requestIntelbrasICCID");
            }
            GPRSDelegate desktop = new GPRSDelegate();
            // Loaded after identification, so the central row already reflects the connected
            // panel.
            Central central = new GPRSFacade().getCentralByIdCustomer(7200L);

            desktop.generateStatusGeralEvent(central);
            // After the password is accepted with 0x50, the receptor sends 0x12 with data 02A301;
            // it is answered 01, and only then does the status request 0x17 follow.
            command(panel, isecProgram(0x12, "02A301"), 0x92, "01");
            assertEquals(isecProgram(0x17, ""), next(panel));
            // model 1E, version 2.1, partitions A and B armed, zones open/violated (1 open, 9 violated), supply, battery, 14:30 25/06/24
            reply(panel, 0x97, "1E21 03 0100 0001 0000 0000 0000 0000 00 032B 0383 0E1E 190618");
            // Only lines starting with the given prefixes are compared, in the order they appear
            // in the stored MENSAGEM.
            assertEquals(List.of("Alarm central model: AMT 2018 E/EG", "Partition A status: Enabled", "Partition B status: Enabled",
                    "Zone 1: Open | OK", "Zone 9: Closed | Violated", "Date: 25/06/2024", "Time: 14:30"), response(7200,
                            "Alarm central model", "Partition A status", "Partition B status", "Zone 1:", "Zone 9:", "Date:", "Time:"));

            desktop.generateAtivacaoDesativacaoRemotaEvent(central, "01");
            // This second command goes straight from the password to 0x16 with data 01, and the
            // panel's 0x96 answer with 01 produces the enabled line.
            command(panel, isecProgram(0x16, "01"), 0x96, "01");
            assertEquals(List.of("Partition A is enabled"), response(7200, "Partition A is"));

            desktop.generateLimpaMemoriaZonasVioladasEvent(central);
            // Only the password frame is checked here; answering 0x53 instead of 0x50 yields the
            // stored text asking to check the password.
            pollUntil(panel, PASSWORD_123450);
            reply(panel, 0x53, ""); // refused password
            assertEquals(List.of("Unable to connect: check the password"), response(7200, "Unable"));
        }
    }

    // the 4010's ICCID (a password check first) and 64-zone bypass, the 1000 UN's PGM, as the desktop sends them
    @Test
    void desktopCommandsReachAmt4010And1000UN() throws Exception {
        central(7300, "7300", "A3B3C3", ReceptorType.INTELBRAS_4010SMART);
        central(7310, "7310", "A3B3C4", ReceptorType.INTELBRAS_1000UN);
        sql("UPDATE DBCENTRAL SET NM_VERSAO_PAINEL = '1.7' WHERE CD_CLIENTE = 7300");
        GPRSDelegate desktop = new GPRSDelegate();
        try (Socket amt4010 = connect(startTcp(ReceptorType.INTELBRAS_4010SMART, COMPANY))) {
            // Identified with the leading byte 48, a means not used in the first test.
            send(amt4010, frame(0x94, "48 7300 A3B3C3"));
            assertEquals("FE", read(amt4010, 1));
            Central central = new GPRSFacade().getCentralByIdCustomer(7300L);

            desktop.requestICCID(central, false);
            pollUntil(amt4010, PASSWORD_123450);
            // Once 0x50 accepts the password, the receptor sends frame(0xC6, "") = "01C638" (01
            // xor C6 = C7, inverted 38).
            reply(amt4010, 0x50, "");
            assertEquals("01C638", next(amt4010));
            // The ICCID goes back as the hex of its 20 ASCII digits and is stored as text, with
            // DT_REQUESTED_ICCID set.
            send(amt4010, frame(0xC6, HEX.formatHex("89550123456789012345".getBytes())));
            assertEquals(List.of("89550123456789012345"), query("SELECT NM_IDENTIFICADOR_SIMCARD FROM DBCENTRAL WHERE CD_CLIENTE = 7300"
                    + " AND DT_REQUESTED_ICCID IS NOT NULL", 1));
            assertEquals(List.of("SIM card number: 89550123456789012345"), response(7300, "SIM card"));

            desktop.generateAnulacaoTemporariaZonasEvent(central, List.of(0, 63)); // zones 1 and 64: bit 0 of the first byte, bit 7 of the last
            command(amt4010, isecProgram(0x12, "02A301"), 0x92, "00");
            // Eight mask bytes for 64 zones: list index 0 sets 0x01 in byte 0, and index 63 sets
            // 0x80 in byte 7.
            assertEquals(isecProgram(0x1B, "0100000000000080"), next(amt4010));
            // The 0x9B answer with data 42 is enough for the success text to be stored.
            reply(amt4010, 0x9B, "42");
            assertEquals(List.of("Zones voided successfully"), response(7300, "Zones voided"));

            desktop.generateStatusGeralEvent(central);
            // For this second command on the panel, the status request 0x17 follows the password
            // directly, with no 0x12.
            command(amt4010, isecProgram(0x17, ""), 0x97, "41 17 01 0100" + "0000".repeat(7) + "80 0348 0348 0E1E 190618 0000"); // zone 1 open, icons: open zones
            assertEquals(List.of("- Keyboard icons:", " - Open zones"), response(7300, "- Keyboard icons", " - "));
        }
        try (Socket amt1000 = connect(startTcp(ReceptorType.INTELBRAS_1000UN, COMPANY))) {
            send(amt1000, frame(0x94, "47 7310 A3B3C4"));
            assertEquals("FE", read(amt1000, 1));

            desktop.generateControlePGMSireneEvent(new GPRSFacade().getCentralByIdCustomer(7310L), "activate");
            command(amt1000, isecProgram(0x12, "02A301"), 0x92, "00");
            // 0x1E with data 01 switches PGM 1. An empty 0x9E answer is enough for the receptor to
            // send 0x1F next.
            assertEquals(isecProgram(0x1E, "01"), next(amt1000));
            reply(amt1000, 0x9E, ""); // done: the module status is asked next
            command(amt1000, isecProgram(0x1F, ""), 0x9F, "000000000000000001");
            // The status answer's last byte, 01, is reported as PGM 1 switched on.
            assertEquals(List.of("PGM 1: switched on"), response(7310, "PGM 1:"));
        }
    }

    // AMT 8000: an event with two pictures (fetched fragment by fragment), then desktop arming behind the password (ISECNet2 frames)
    @Test
    void amt8000StoresEventPicturesAndArmsAfterThePassword() throws Exception {
        central(7400, "7400", "A4B4C4", ReceptorType.INTELBRAS_8000);
        try (Socket panel = connect(startTcp(ReceptorType.INTELBRAS_8000, COMPANY))) {
            send(panel, frame(0x94, "45 7400 A4B4C4"));
            assertEquals("FE", read(panel, 1));

            // Contact ID digits, event index 0012 and the number of pictures last (the code reads no checksum here)
            String event = frame(0xB5, "11" + digits("7400181130" + "01005") + "001202");
            // Drops the last two hex digits, the checksum that frame appended.
            send(panel, event.substring(0, event.length() - 2));
            assertEquals("FE", read(panel, 1));
            assertEquals(List.of("E130 01 005"), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CLIENTE = 7400"
                    + " AND CD_SYSTEM_5_IMAGEM_UNIQUE_ID LIKE '%_0012'", 1));
            // Each row holds the request suffix (picture then fragment), the fragment's number and
            // count, and its two data bytes. Picture 00 has two fragments and picture 01 has one.
            String[][] fragments = { { "0001", "0102", "FFD8" }, { "0002", "0202", "FFD9" }, { "0101", "0101", "ABCD" } };
            for (String[] fragment : fragments) { // asked by event index, picture (from 0) and fragment (from 1); sent with its number and count
                // Each request is 5 bytes: event index 0012, picture, fragment and checksum. The
                // next one is sent only after the previous fragment arrives.
                assertEquals(checked("0012" + fragment[0]), read(panel, 5));
                send(panel, checked("0000 0000 000A 0BB0 0012 0000" + fragment[1] + fragment[2]));
            }
            // Picture 0's fragments are joined in order as file 1 (FFD8 then FFD9), and picture 1
            // becomes file 2; both link to the event through CD_SYSTEM_5_IMAGEM_UNIQUE_ID.
            assertEquals(List.of("1 FFD8FFD9 3", "2 ABCD 3"), query("SELECT NU_ARQUIVO, UPPER(RAWTOHEX(BL_IMAGEM)), SOURCE FROM SYSTEM_5_IMAGEM I JOIN RECEPCAO R"
                    + " ON R.CD_SYSTEM_5_IMAGEM_UNIQUE_ID = I.CD_SYSTEM_5_IMAGEM_UNIQUE_ID WHERE R.CD_CLIENTE = 7400 ORDER BY NU_ARQUIVO", 2));

            GPRSDelegate desktop = new GPRSDelegate();
            Central central = new GPRSFacade().getCentralByIdCustomer(7400L);
            // Queues arming of partition 1; it reaches the panel only when pollUntil8000 runs the
            // processing.
            desktop.generateArmByType(central, IntelbrasCommandHelper.INTELBRAS_8000_NORMAL_ARM, 1);
            // Every command below starts with this same password frame, so it is built once.
            String password = checked("0000 0000 000B F0F0 02 01020304050A 0100"); // 0 sent as 0A
            pollUntil8000(panel, password);
            // F0F0 00 accepts the password; the arm command follows as 11 bytes, 10 plus the
            // checksum.
            send(panel, checked("0000 0000 0003 F0F0 00"));
            assertEquals(checked("0000 0000 0004 401E 01 01"), read(panel, 11));
            // The panel answers by echoing the command.
            send(panel, checked("0000 0000 0004 401E 01 01")); // partition 1, armed
            assertEquals(List.of("    Armed: Yes"), response(7400, "    Armed:"));

            desktop.generateArmByType(central, IntelbrasCommandHelper.INTELBRAS_8000_NORMAL_ARM, 2);
            pollUntil8000(panel, password);
            send(panel, checked("0000 0000 0003 F0F0 00"));
            String armed = checked("0000 0000 0004 401E 02 01"); // arm partition 2; the panel's answer comes in two TCP writes
            assertEquals(armed, read(panel, 11));
            // First 5 bytes, a 200 ms pause, then the remaining 6. The stored response must still
            // come from the whole frame.
            send(panel, armed.substring(0, 10));
            Thread.sleep(200);
            send(panel, armed.substring(10));
            assertEquals(List.of("Partition 2", "    Armed: Yes"), response(7400, "Partition 2", "    Armed:"));

            desktop.generateDisarm(central, 1);
            pollUntil8000(panel, password);
            // F0F0 01 after the password produces the invalid-password error as the stored
            // response.
            send(panel, checked("0000 0000 0003 F0F0 01")); // wrong password
            assertEquals(List.of("Error: Invalid password"), response(7400, "Error"));

            // An app STATUS on this central also waits for the password and then asks with 0B4A.
            mySecurity(7400, MySecurityCommandType.STATUS, 0, false);
            pollUntil8000(panel, password);
            send(panel, checked("0000 0000 0003 F0F0 00"));
            // 9 bytes: the 8-byte header and command, then the checksum.
            assertEquals(checked("0000 0000 0002 0B4A"), read(panel, 9));
            // 135 bytes: model 01, version, resources (partitioned), ..., partitions from byte 22 (1 armed), zones open (1) from 38, in alarm from 46,
            // bypassed (3) from 54, ...
            send(panel, checked("0000 0000 0089 0B4A 01 000000 10" + "00".repeat(17) + "01" + "00".repeat(15) + "01" + "00".repeat(15) + "04" + "00".repeat(80)));
            JsonNode answer = answer(7400, MySecurityCommandType.STATUS);
            // Only the first four entries are compared: -1 first, then partitions 1 to 3, with
            // only 1 armed.
            assertEquals("-1:0 1:1 2:0 3:0", partitions(answer).substring(0, 16));
            // at() returns the node at each path; both print as true.
            assertEquals("true true", answer.at("/zones/0/opened") + " " + answer.at("/zones/2/inhibited"));
        }
    }

    // MySecurity app commands: remote ISECNet status (a queue behind the password) and AMT Mobile status on a 2018, arming a 4010
    @Test
    void mySecurityCommandsReachThePanelsAndStoreTheAnswers() throws Exception {
        central(7500, "7500", "A5B5C5", ReceptorType.INTELBRAS);
        central(7510, "7510", "A5B5C6", ReceptorType.INTELBRAS_4010SMART);
        try (Socket amt2018 = connect(startTcp(ReceptorType.INTELBRAS, COMPANY)); Socket amt4010 = connect(startTcp(ReceptorType.INTELBRAS_4010SMART, COMPANY))) {
            send(amt2018, frame(0x94, "45 7500 A5B5C5"));
            assertEquals("FE", read(amt2018, 1));
            send(amt4010, frame(0x94, "45 7510 A5B5C6"));
            assertEquals("FE", read(amt4010, 1));

            // The app status is sent as a queue: the password, 0x12 (answered 01), the bypass
            // request 0x1D, then status 0x17, each only after the previous reply.
            mySecurity(7500, MySecurityCommandType.STATUS, 0, false);
            pollUntil(amt2018, PASSWORD_123450);
            reply(amt2018, 0x50, "");
            assertEquals(isecProgram(0x12, "02A301"), next(amt2018));
            reply(amt2018, 0x92, "01");
            assertEquals(isecProgram(0x1D, ""), next(amt2018));
            // 04 in the first mask byte is bit 2, zone index 2, which is reported as inhibited.
            reply(amt2018, 0x9D, "040000000000"); // zone 3 bypassed
            assertEquals(isecProgram(0x17, ""), next(amt2018));
            reply(amt2018, 0x97, "1E21 01 0100 0000 0000 0000 0000 0000 00 032B 0383 0E1E 190618"); // partition A armed, zone 1 open
            JsonNode answer = answer(7500, MySecurityCommandType.STATUS);
            // -1 comes first, then partitions 1 and 2 of this panel; only 1 is armed.
            assertEquals("-1:0 1:1 2:0", partitions(answer));
            assertEquals("true false true", answer.at("/zones/0/opened") + " " + answer.at("/zones/0/inhibited") + " " + answer.at("/zones/2/inhibited"));

            // AMT Mobile: E9, "!", the password in ASCII, the command, "!"
            mySecurity(7500, MySecurityCommandType.STATUS, 0, true);
            pollUntil(amt2018, frame(0xE9, "21 313233343530 5A 21"));
            send(amt2018, frame(0xE9, "E1")); // wrong password
            // Both status rows belong to account 7500; answer reads this newer one because it
            // orders by CD_COMANDO_GPRS_MY_SECURITY descending.
            assertEquals("\"wrong_password\"", answer(7500, MySecurityCommandType.STATUS).get("error").toString());

            mySecurity(7510, MySecurityCommandType.ARM, 2, false);
            // command waits for the password, answers 0x12 with 01, then expects 0x16 with data 02
            // for partition 2.
            command(amt4010, isecProgram(0x12, "02A301"), 0x92, "01");
            assertEquals(isecProgram(0x16, "02"), next(amt4010));
            reply(amt4010, 0x96, "02"); // partition B armed
            // This panel's answer lists -1 and partitions 1 to 4, with only 2 armed.
            assertEquals("-1:0 1:0 2:1 3:0 4:0", partitions(answer(7510, MySecurityCommandType.ARM)));

            // PGM 20 does not exist on the 4010: the app's command is refused, not turned into bypassing its zones and arming
            sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NU_ZONES, NM_PASSWORD) VALUES (7510, "
                    + MySecurityCommandType.PGM_ACTIVATE.ordinal() + ", 20, '3', '123450')");
            // The row ends as FG_ENVIADO 1, and no DBRECEPCAOGPRS row for 7510 contains
            // INHIBT_ARM_ZONE.
            new MySecurityCommandFacade().sendPendingCommands();
            assertEquals(List.of("1"), rows("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 7510 AND NU_PARTICAO = 20"));
            assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM DBRECEPCAOGPRS WHERE CD_CLIENTE = 7510 AND MSGRECEBIDA LIKE '%"
                    + MySecurityCommandType.INHIBT_ARM_ZONE + "%'"));
        }

        // the AMT 1000's status is answered from the account's armed flag, without the panel
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE, ARMADA)"
                + " VALUES (7520, '7520', " + COMPANY + ", 1, 31, 1, '" + DatabaseTestSupport.open().getHashId() + "', 1)");
        // The row inserted above has STCONEXAOGPRS 1, this instance's hash id and ARMADA 1. Its
        // answer holds only partition 1 with status 1, "1:1", and no socket is opened.
        mySecurity(7520, MySecurityCommandType.STATUS, 0, false);
        assertEquals("1:1", partitions(answer(7520, MySecurityCommandType.STATUS)));
        assertEquals(List.of("1"), rows("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 7520"));
    }

    // AMT Remote/Mobile software on the relay port: linked to the connected panel by account and means, frames passed both ways
    @Test
    void amtRemoteSoftwareIsRelayedToTheConnectedPanel() throws Exception {
        central(7600, "7600", "A6B6C6", ReceptorType.INTELBRAS);
        int relayPort;
        try (ServerSocket free = new ServerSocket(0)) {
            relayPort = free.getLocalPort();
        }
        sql("UPDATE DBCONFIG SET FG_HABILITAR_CONEXAO_AMT_REMOTO = 1, NU_PORTA_CONEXAO_AMT_REMOTO = " + relayPort);
        // Started after the DBCONFIG update, so the relay flag and port are already stored when it
        // runs.
        new ProgrammerStatusThread().start();
        try (Socket panel = connect(startTcp(ReceptorType.INTELBRAS, COMPANY)); Socket software = connect(relayPort)) {
            send(panel, frame(0x94, "45 7600 A6B6C6"));
            assertEquals("FE", read(panel, 1));

            // The account goes as the hex of its ASCII digits. The refusal is frame(0xE4, "00") =
            // "02E40019": 02 xor E4 is E6, inverted 19.
            send(software, frame(0xE4, "45" + HEX.formatHex("7699".getBytes()))); // unknown account
            assertEquals("02E40019", read(software, 4));
            send(software, frame(0xE4, "47" + HEX.formatHex("7600".getBytes()))); // the panel is not on GPRS SIM 1
            assertEquals("02E40019", read(software, 4));
            send(software, frame(0xE4, "45" + HEX.formatHex("7600".getBytes())));
            // Linking succeeds with frame(0xE4, "01") = "02E40118": E6 xor 01 is E7, inverted 18.
            assertEquals("02E40118", read(software, 4));

            send(software, isecProgram(0x17, ""));
            assertEquals(isecProgram(0x17, ""), next(panel));
            reply(panel, 0x97, "1E21 01 0100 0000 0000 0000 0000 0000 00 032B 0383 0E1E 190618");
            // 32 bytes is the whole 0x97 answer: 25 data bytes, NB, CMD, 2 CRC bytes, LEN, E7 and
            // the checksum. It reaches the software unchanged.
            assertEquals(isecProgram(0x97, "1E21 01 0100 0000 0000 0000 0000 0000 00 032B 0383 0E1E 190618"), read(software, 32));
        }
    }

    private static void mySecurity(long client, MySecurityCommandType type, int partition, boolean amtMobile) throws Exception {
        // Every app command uses password 123450. type.ordinal() is what goes into TP_COMANDO.
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NM_PASSWORD, FG_USE_AMT_MOBILE_PROTOCOL) VALUES (" + client
                + ", " + type.ordinal() + ", " + partition + ", '123450', " + (amtMobile ? 1 : 0) + ")");
        // For connected panels, the frames still wait for processGPRSReceiveidEvents, so callers
        // poll afterwards.
        new MySecurityCommandFacade().sendPendingCommands();
    }

    /** The answer stored for the app's latest command of the type. */
    private static JsonNode answer(long client, MySecurityCommandType type) throws Exception {
        // TOP 1 with DESC picks the latest row of this client and type.
        String sent = "SELECT TOP 1 NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = " + client + " AND TP_COMANDO = " + type.ordinal()
                + " ORDER BY CD_COMANDO_GPRS_MY_SECURITY DESC";
        // String.valueOf turns a null NM_RESPOSTA into "null"; the loop waits at most 50 × 100 ms
        // for an answer.
        for (int tries = 0; tries < 50 && "null".equals(String.valueOf(rows(sent).get(0))); tries++) {
            Thread.sleep(100);
        }
        return new ObjectMapper().readTree(rows(sent).get(0));
    }

    // number:status of each partition
    private static String partitions(JsonNode answer) {
        // For example, "-1:0 1:1 2:0"; trim removes the trailing space.
        StringBuilder sb = new StringBuilder();
        for (JsonNode partition : answer.get("partitions")) {
            sb.append(partition.get("number")).append(':').append(partition.get("status")).append(' ');
        }
        return sb.toString().trim();
    }

    private static void central(long client, String account, String mac, ReceptorType type) throws Exception {
        // The MAC is stored in IMEI, where identification frames are matched. Every central gets
        // partition '001' and command password '123450'.
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_COMANDO_INTELBRAS)"
                + " VALUES (" + client + ", '" + account + "', " + COMPANY + ", '001', 1, " + type.getValue() + ", '" + mac + "', '123450')");
    }

    // the desktop's command, after the password check
    private static void command(Socket panel, String expected, int answer, String answerData) throws Exception {
        // Shared by desktop and app commands: the password frame, the accepting 0x50, the expected
        // frame, then the panel's answer.
        pollUntil(panel, PASSWORD_123450);
        reply(panel, 0x50, "");
        assertEquals(expected, next(panel));
        reply(panel, answer, answerData);
    }

    /** Runs the receiver's queue until the panel gets the frame; the frames it got before it (ends of earlier sessions and the like). */
    private static List<String> pollUntil(Socket panel, String last) throws Exception {
        List<String> frames = new ArrayList<>();
        // At most 10 polls, each lasting at least the 300 ms drain timeout.
        for (int polls = 0; polls < 10 && !frames.contains(last); polls++) {
            frames.addAll(poll(panel));
        }
        assertTrue(frames.contains(last), frames.toString());
        // Frames read after last in the same poll are dropped, so the target must be the last
        // frame the receptor sends before it waits for a reply.
        return frames.subList(0, frames.indexOf(last));
    }

    private static void pollUntil8000(Socket panel, String frame) throws Exception {
        // Stops polling as soon as any byte is available, then reads the whole expected frame at
        // once.
        for (int polls = 0; polls < 10 && panel.getInputStream().available() == 0; polls++) {
            new GPRSFacade().processGPRSReceiveidEvents();
            Thread.sleep(100);
        }
        assertEquals(frame, read(panel, frame.length() / 2));
    }

    // the hex with its checksum appended: the inverted XOR of its bytes
    private static String checked(String hex) {
        // The appended 00 reserves the checksum byte. For example, checked("0180") gives 01 xor 80
        // = 81, inverted 7E, so "01807E".
        byte[] bytes = HEX.parseHex(hex.replace(" ", "") + "00");
        byte xor = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            xor ^= bytes[i];
        }
        // The cast keeps the low 8 bits of the inverted int.
        bytes[bytes.length - 1] = (byte) ~xor;
        return HEX.formatHex(bytes);
    }

    /** Runs the receiver's queue once (as GPRSProcessorThread does) and returns the frames the panel gets. */
    private static List<String> poll(Socket panel) throws Exception {
        new GPRSFacade().processGPRSReceiveidEvents();
        List<String> frames = new ArrayList<>();
        // 300 ms of silence ends the drain. The SocketTimeoutException is the normal exit, after
        // which the 5 s timeout is restored.
        panel.setSoTimeout(300);
        try {
            while (true) {
                frames.add(next(panel));
            }
        } catch (SocketTimeoutException end) {
            panel.setSoTimeout(5000);
        }
        return frames;
    }

    // the next frame the panel gets: LEN, LEN bytes, checksum
    private static String next(Socket panel) throws Exception {
        int length = panel.getInputStream().read();
        // For example, "01C03E" is LEN 01 followed by 2 more bytes, C0 and the checksum.
        return String.format("%02X", length) + read(panel, length + 1);
    }

    private static void reply(Socket panel, int cmd, String data) throws Exception {
        send(panel, isecProgram(cmd, data));
    }

    // a command or its answer: LEN E7 NB CMD DATA CRC CHK, NB counting CMD and DATA, the CRC-16/BUYPASS of NB, CMD and DATA
    private static String isecProgram(int cmd, String data) {
        // NB counts the data bytes plus 1 for CMD; isecProgram(0x16, "01") gives the program
        // "021601".
        String program = String.format("%02X%02X", data.replace(" ", "").length() / 2 + 1, cmd) + data.replace(" ", "");
        int crc = 0;
        for (byte b : HEX.parseHex(program)) {
            // Polynomial 0x8005, initial value 0, most significant bit first, no final XOR, masked
            // to 16 bits after each shift.
            crc ^= (b & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0 ? crc << 1 ^ 0x8005 : crc << 1) & 0xFFFF;
            }
        }
        // For "021601" plus the 2 CRC bytes, the data is 5 bytes, so frame gives LEN 06 with E7 as
        // the command.
        return frame(0xE7, program + String.format("%04X", crc));
    }

    /** The lines starting with one of the prefixes in the account's latest GPRS response that has the first one. */
    private static List<String> response(long client, String... prefixes) throws Exception {
        // Only the first prefix is matched in SQL; the other prefixes only filter the lines.
        List<String> found = query("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = " + client + " AND TIPO_RECEPTORA = 5 AND MENSAGEM LIKE '%"
                + prefixes[0] + "%'", 1);
        List<String> lines = new ArrayList<>();
        // The last element of what query returns is taken as the latest response.
        for (String line : found.get(found.size() - 1).split("\\n")) {
            for (String prefix : prefixes) {
                // A line that starts with two of the prefixes is added twice.
                if (line.startsWith(prefix)) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    // each digit as one byte, 0 sent as 0x0A
    private static String digits(String digits) {
        StringBuilder sb = new StringBuilder();
        for (char c : digits.toCharArray()) {
            // For example, "70" becomes "070A".
            sb.append(c == '0' ? "0A" : "0" + c);
        }
        return sb.toString();
    }

    // LEN CMD DATA CHK, LEN counting CMD and DATA
    private static String frame(int cmd, String data) {
        // Spaces are stripped only to count the length; checked removes them from the data. For
        // example, data "45 7200 A2B2C2" is 7 bytes, so LEN is 08.
        return checked(String.format("%02X%02X", data.replace(" ", "").length() / 2 + 1, cmd) + data);
    }

    private static void send(Socket socket, String hex) throws Exception {
        socket.getOutputStream().write(HEX.parseHex(hex.replace(" ", "")));
    }

    private static String read(Socket socket, int length) throws Exception {
        // readNBytes blocks until length bytes or the end of the stream arrive, bounded by the
        // socket's read timeout.
        return HEX.formatHex(socket.getInputStream().readNBytes(length));
    }
}
