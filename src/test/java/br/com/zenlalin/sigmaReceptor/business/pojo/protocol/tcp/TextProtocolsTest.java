package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.shown;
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
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.enumeration.ConnectionType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// PPA, Tecnatel, Vias2000, CS and CS Two panels (text frames made here as the protocol classes read them) on loopback receptors
class TextProtocolsTest {

    private static final long COMPANY = 701;
    private static String instance;

    @BeforeAll
    static void database() throws Exception {
        instance = DatabaseTestSupport.open().getHashId();
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'TEXT')");
        Config.setConfig(new SigmaSettingsFacade().get());
    }

    // PPA MONIP: IMEI, account, signal / link / operator queries, keep-alive, event by partition, PGM, desktop commands, MySecurity
    @Test
    void ppaMonip() throws Exception {
        central(7401, "7400", "001", "740000", null, ReceptorType.PPA);
        central(7402, "7400", "002", "740000", null, ReceptorType.PPA);
        int port = startTcp(ReceptorType.PPA, COMPANY);
        try (Socket panel = connect(port)) {
            send(panel, "!740000");
            assertEquals("+", read(panel, 1));
            send(panel, "#7400");
            assertEquals("@WIYS", read(panel, 5));
            send(panel, "S25");
            assertEquals("WKOC", read(panel, 4));
            send(panel, "KG");
            assertEquals("WIYO", read(panel, 4));
            send(panel, "{CLARO");
            String connected = "1 " + instance + " 3 25 GPRS"; // model MONIP, signal 25, link GPRS, operator CLARO
            assertEquals(List.of(connected, connected), query("SELECT STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE,"
                    + " TP_GPRS_PPA, NU_NIVEL_SINAL_GPRS, NM_MEIO_GPRS FROM DBCENTRAL C JOIN OPERADORA_CELULAR O"
                    + " ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR WHERE ID_CENTRAL = '7400' AND NM_OPERADORA = 'CLARO'", 2));
            send(panel, "@");
            assertEquals("@", read(panel, 1));
            send(panel, "%74001130020071\u00b6"); // partition 02: the second central
            assertEquals("@", read(panel, 1));
            assertEquals(List.of("E130 02 007 7402"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, CD_CLIENTE FROM RECEPCAO"
                    + " WHERE CD_CENTRAL = '7400' AND NM_EVENTO = 'E130'"));
            send(panel, "O");
            assertEquals(List.of("1"), query("SELECT STPGMGPRS FROM DBCENTRAL WHERE CD_CLIENTE = 7401 AND STPGMGPRS = 1", 1));

            GPRSDelegate delegate = new GPRSDelegate();
            Central central = new GPRSFacade().getCentralById("7400", COMPANY);
            delegate.generateDownloadEvent(central);
            delegate.generatePGMEvent(central, "C", PPAProtocol.ID);
            delegate.generateNivelSinalEvent(central);
            delegate.generateTipoConexaoEvent(central);
            delegate.generateSimCardIdentifierCommand(central);
            delegate.generateCallbackProgramadorEvent(central, InetAddress.getLoopbackAddress().getHostAddress(), 9000, "1234", ConnectionType.GPRS);
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("DCWIYSWKOCCID{1234<127.000.000.001>9000G}", read(panel, 41));
            send(panel, "C8955001");
            assertEquals(List.of("8955001"), query("SELECT NM_IDENTIFICADOR_SIMCARD FROM DBCENTRAL WHERE CD_CLIENTE = 7402"
                    + " AND NM_IDENTIFICADOR_SIMCARD IS NOT NULL", 1));
            send(panel, "{OK}");
            assertEquals(List.of("{OK}"), query("SELECT NM_RESPOSTA_CALLBACK_PROGRAMADOR FROM DBCENTRAL WHERE CD_CLIENTE = 7401"
                    + " AND NM_RESPOSTA_CALLBACK_PROGRAMADOR IS NOT NULL", 1));

            sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (7401, 2, 0)",
                    "INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (7401, 1, 2)");
            new MySecurityCommandFacade().sendPendingCommands();
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("WS\0AWE\2A", read(panel, 8));
            send(panel, "WS\u0003\u0002\u0003\u0000");
            assertEquals(List.of("[0, 1, 0, 0, 0, 0, 0, 0]", "[0, 1, 0, 0, 0, 0, 0, 0]"),
                    states(query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 7401 AND NM_RESPOSTA IS NOT NULL", 2)));
        }
    }

    // the other PPA models: IMEI header, account (INFINIT's has a trailing byte), the model's signal query, its event frame and answer;
    // an unknown IMEI, a foreign account, an event before identification and garbage are refused
    @Test
    void ppaModels() throws Exception {
        String[][] models = { // IMEI header, account frame tail, answer to the account, event frame, answer to the event
                { "+", "", "@G", "\u00ac05" + "7510" + "1130" + "007" + "00", "5" },
                { "*", "", "@", "$7520" + "1130" + "01" + "007" + "1\u00b6", "@" },
                { "U", "", "@G", "$7530" + "1130" + "01" + "007" + "1\u00b6", "@" },
                { "I", "x", "@WIYS", "$7540" + "1130" + "01" + "007" + "1\u00b6", "@" } };
        int port = startTcp(ReceptorType.PPA, COMPANY);
        for (int i = 0; i < models.length; i++) {
            String account = "75" + (i + 1) + "0";
            central(7501 + i * 10, account, "001", account + "00", null, ReceptorType.PPA);
            try (Socket panel = connect(port)) {
                send(panel, models[i][0] + account + "00");
                assertEquals("+", read(panel, 1));
                send(panel, "#" + account + models[i][1]);
                assertEquals(models[i][2], read(panel, models[i][2].length()));
                send(panel, models[i][3]);
                assertEquals(models[i][4], read(panel, 1));
            }
        }
        assertEquals(List.of("7510 E130 01 007 7501 1", "7520 E130 01 007 7511 2", "7530 E130 01 007 7521 4", "7540 E130 01 007 7531 5"),
                rows("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR, R.CD_CLIENTE, TP_GPRS_PPA FROM RECEPCAO R JOIN DBCENTRAL C"
                        + " ON C.CD_CLIENTE = R.CD_CLIENTE WHERE CD_CENTRAL LIKE '75_0' AND NM_EVENTO = 'E130' ORDER BY CD_CENTRAL"));
        try (Socket panel = connect(port)) {
            send(panel, "$75901130010071\u00b6"); // not answered
            send(panel, "!759900");
            assertEquals("-", read(panel, 1));
        }
        try (Socket panel = connect(port)) {
            send(panel, "!751000");
            assertEquals("+", read(panel, 1));
            send(panel, "#7598");
            assertEquals("@@WIYS", read(panel, 6));
            send(panel, "xyz");
            assertEquals("@", read(panel, 1));
        }
        assertEquals(List.of("7598 751000 3", "null 759900 1"), rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS"
                + " WHERE IMEI LIKE '75%' ORDER BY IMEI"));
        assertEquals(List.of("Co: 701 IMEI: null Acc: 7590 Ev: E130 3", "xyz 0"), rows("SELECT NM_RECEBIDO, TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO"
                + " WHERE NU_PORTA = " + port + " ORDER BY CD_EVENTO_RECUSADO"));
    }

    // Tecnatel: password login, keep-alive and events through DBRECEPCAOGPRS and the work queue, a command and its answer
    @Test
    void tecnatel() throws Exception {
        central(7201, "7200", "001", null, "4321", ReceptorType.TECNATEL);
        central(7202, "7200", "002", null, "4321", ReceptorType.TECNATEL);
        int port = startTcp(ReceptorType.TECNATEL, COMPANY);
        try (Socket unknown = connect(port)) {
            send(unknown, ",A72990000;");
            assertEquals(",OK;", read(unknown, 4));
        }
        try (Socket panel = connect(port)) {
            send(panel, ",A72004321;");
            assertEquals(",OK;", read(panel, 4));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals(List.of("1 " + instance), rows("SELECT STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL WHERE CD_CLIENTE = 7201"));
            send(panel, ",H;");
            assertEquals(",OK;", read(panel, 4));
            send(panel, ",E720018E13002007;");
            assertEquals(",OK;", read(panel, 4));
            assertTrue(shown("Event received: C:7200 E:E130 P:02 A:007"));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals(List.of("E130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '7200'"
                    + " AND NM_EVENTO = 'E130'"));
            new GPRSDelegate().generatePGMEvent(new GPRSFacade().getCentralById("7200", COMPANY), "1", TecnatelProtocol.ID);
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals(",C1;", read(panel, 4));
            send(panel, ",OK;");
            assertTrue(shown("Command successfully processed"));
        }
        assertEquals(List.of("7299 0000 4"), query("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_CENTRAL = '7299'", 1));
    }

    // Vias2000: identification event 1844, keep-alive, events through the work queue, a command (text + CRLF)
    @Test
    void vias2000() throws Exception {
        central(7301, "7300", "001", "730000", null, ReceptorType.VIAS2000);
        central(7302, "7300", "002", "730000", null, ReceptorType.VIAS2000);
        int port = startTcp(ReceptorType.VIAS2000, COMPANY);
        try (Socket unknown = connect(port)) {
            send(unknown, "$739999|7399184400000+");
            assertEquals("@", read(unknown, 1));
        }
        try (Socket panel = connect(port)) {
            send(panel, "$730000|7300184400000+");
            assertEquals("@", read(panel, 1));
            assertEquals(List.of("1 " + instance, "1 " + instance), rows("SELECT STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL"
                    + " WHERE ID_CENTRAL = '7300'"));
            send(panel, "&");
            assertEquals("@", read(panel, 1));
            send(panel, "$730000|7300E13002007+");
            assertEquals("@", read(panel, 1));
            assertTrue(shown("Event received: C:7300 E:E130"));
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals(List.of("E130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '7300'"
                    + " AND NM_EVENTO = 'E130'"));
            GPRSCommand command = new GPRSCommand();
            command.setCommand("STATUS");
            new GPRSDelegate().generateCommand(new GPRSFacade().getCentralById("7300", COMPANY), command, Vias2000Protocol.ID);
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("STATUS\r\n", read(panel, 8)); // its answer "{...}&" goes to the Vias2000 area of a window
        }
        assertEquals(List.of("7399 739999 3"), query("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_CENTRAL = '7399'", 1));
    }

    // CS: frames told apart by length (19 keep-alive, 20 event, 36 header + IMEI + event), answered with the IMEI's last 4 digits
    @Test
    void cs() throws Exception {
        central(7601, "7600", "001", "760000000000001", null, ReceptorType.CS);
        central(7611, "7610", "001", "761000000000001", null, ReceptorType.CS);
        int port = startTcp(ReceptorType.CS, COMPANY);
        try (Socket panel = connect(port)) {
            send(panel, "760000000000001" + "0000");
            assertEquals("0001", read(panel, 4));
            assertEquals(List.of("1 " + instance), rows("SELECT STCONEXAOGPRS, CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL WHERE CD_CLIENTE = 7601"));
            send(panel, "76AA" + "18" + "1130" + "02" + "A07" + "00000");
            assertEquals("0001", read(panel, 4));
            send(panel, "7699" + "18" + "1130" + "02" + "007" + "00000");
            assertEquals("0001", read(panel, 4));
            send(panel, "garbage");
        }
        try (Socket panel = connect(port)) {
            send(panel, "#761000000000001" + "7610" + "18" + "1131" + "01" + "003" + "00000");
            assertEquals("0001", read(panel, 4));
            send(panel, "#760000000000001" + "7610" + "18" + "1131" + "01" + "003" + "00000");
            assertEquals("0001", read(panel, 4));
        }
        try (Socket panel = connect(port)) {
            send(panel, "769900000000001" + "0000");
            assertEquals("0001", read(panel, 4));
        }
        assertEquals(List.of("7600 1130 02 007", "7610 1131 01 003"), query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO"
                + " WHERE CD_CENTRAL LIKE '76_0' AND NM_EVENTO LIKE '113_' ORDER BY CD_CENTRAL", 2));
        assertEquals(List.of("null 760000000000001 6", "null 769900000000001 1"), rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS"
                + " WHERE IMEI LIKE '76%' ORDER BY IMEI"));
        assertEquals(List.of("garbage 0"), query("SELECT NM_RECEBIDO, TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port, 1));
    }

    // CS Two: key=value packets (several per frame, split by &r): keep-alive, events, panel status, command answers; MySecurity commands
    @Test
    void csTwo() throws Exception {
        central(7701, "7700", "001", "770000000000001", null, ReceptorType.CS_TWO);
        int port = startTcp(ReceptorType.CS_TWO, COMPANY);
        try (Socket panel = connect(port)) {
            String id = "&id=770000000000001";
            send(panel, "seq=01" + id + "&ev=FFFF00000&f");
            assertEquals("seq=01&stat=1&f", read(panel, 15));
            send(panel, "seq=02" + id + "&ac=7700&ev=E13002007&rseq=03" + id + "&ac=7799&ev=E13102008&f");
            assertEquals("seq=02&stat=1&fseq=03&stat=0&f", read(panel, 30));
            sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (7701, 1, 1)",
                    "INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (7701, 6, 2)",
                    "INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (7701, 2, 0)");
            new MySecurityCommandFacade().sendPendingCommands();
            new GPRSFacade().processGPRSReceiveidEvents();
            assertEquals("seq=01&cmd=011&vc=1&f seq=01&cmd=021&vc=2&f seq=01&sea&f ", read(panel, 57));
            send(panel, "seq=04&zv=1&par=13&pgma=2&f"); // partitions 1 and 3 armed, PGM 2 on
            assertEquals(List.of("[1, 0, 1, 0]", "[1, 0, 1, 0]", "[0, 1, 0, 0]"), states(query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY"
                    + " WHERE CD_CLIENTE = 7701 AND NM_RESPOSTA IS NOT NULL ORDER BY TP_COMANDO", 3)));
            send(panel, "seq=05&stat=01&f");
            assertEquals("seq=04&sea&f ", read(panel, 13));
            assertEquals(2, query("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 7701 AND TIPO_RECEPTORA = 27 ORDER BY ID", 2).size());
            send(panel, "seq=06" + id + "&ev=FFFF00000&rseq=07" + id + "&ev=FFFF00000&x=000000000000000000&f"); // 101 characters
            assertEquals("seq=06&stat=1&fseq=07&stat=1&f", read(panel, 30));
        }
        try (Socket unknown = connect(port)) {
            send(unknown, "seq=01&id=779900000000001&ev=FFFF00000&f");
            assertEquals("seq=01&stat=0&f", read(unknown, 15));
        }
        assertEquals(List.of("E130 02 007"), rows("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '7700'"));
        assertEquals(List.of("7799 770000000000001 3", "null 779900000000001 1"), rows("SELECT CD_CENTRAL, IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS"
                + " WHERE IMEI LIKE '77%' ORDER BY IMEI"));
        assertEquals(List.of("Co: 701 IMEI: 770000000000001 Acc: 7799 Ev: E131 3"), rows("SELECT NM_RECEBIDO, TP_MOTIVO_RECUSA FROM EVENTO_RECUSADO"
                + " WHERE NU_PORTA = " + port));
    }

    // the desktop's disconnect also for types that have no TCP login of their own (TcpReceptor.getAutenticationType)
    @Test
    void desktopDisconnectOfAnyType() throws Exception {
        central(7901, "7900", "001", "790000", null, ReceptorType.VISONIC_POWER_MANAGER);
        central(7911, "7910", "001", "791000", null, ReceptorType.POWER_SERIES);
        sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 1, CD_RECEPTOR_GPRS_INSTANCE = '" + instance + "' WHERE CD_CLIENTE IN (7901, 7911)");
        new GPRSDelegate().clientDisconnect(new GPRSFacade().getCentralById("7900", COMPANY));
        new GPRSDelegate().clientDisconnect(new GPRSFacade().getCentralById("7910", COMPANY));
        new GPRSFacade().processGPRSReceiveidEvents();
        assertEquals(List.of("0", "0"), rows("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE CD_CLIENTE IN (7901, 7911)"));
    }

    // the partitions' (or PGMs') states of each MySecurity answer
    private static List<String> states(List<String> answers) throws Exception {
        List<String> states = new ArrayList<>();
        for (String answer : answers) {
            JsonNode json = new ObjectMapper().readTree(answer);
            List<Integer> state = new ArrayList<>();
            json.get(json.has("pgms") ? "pgms" : "partitions").forEach(p -> state.add(p.get("status").asInt()));
            states.add(state.toString());
        }
        return states;
    }

    private static void central(long client, String account, String partition, String imei, String password, ReceptorType type) throws Exception {
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SENHA_GPRS,"
                + " FG_CONTROLAR_PARTICAO)"
                + " VALUES (" + client + ", '" + account + "', " + COMPANY + ", '" + partition + "', 1, " + type.getValue() + ", "
                + (imei == null ? "NULL" : "'" + imei + "'") + ", " + (password == null ? "NULL" : "'" + password + "'") + ", 1)");
    }

    private static void send(Socket socket, String frame) throws Exception {
        socket.getOutputStream().write(frame.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String read(Socket socket, int length) throws Exception {
        return new String(socket.getInputStream().readNBytes(length), StandardCharsets.ISO_8859_1);
    }
}
