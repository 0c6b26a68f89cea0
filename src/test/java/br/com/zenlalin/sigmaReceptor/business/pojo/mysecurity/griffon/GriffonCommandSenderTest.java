package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.standin.GriffonServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for GRIFFON centrals, queued as the app does and sent through the Griffon stand-in
class GriffonCommandSenderTest {

    private static final long COMPANY = 2601;
    private static final int DISARM = 0, ARM = 1, STATUS = 2, PGM_ON = 6;
    private static GriffonServer griffon;

    @BeforeAll
    static void startGriffon() throws Exception {
        DatabaseTestSupport.open();
        griffon = new GriffonServer(0);
        sql("UPDATE DBCONFIG SET NM_URL_SERVIDOR_ZEUS = 'localhost:" + griffon.getPort() + "'",
                "INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Griffon')");
        for (int i = 1; i <= 4; i++) {
            griffon.addPanel("griffon-" + i, "ana", "1234", 2, 2);
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI) VALUES ("
                    + client(i) + ", 'G26" + i + "', " + COMPANY + ", 1, 26, 'griffon-" + i + "')");
        }
    }

    @AfterAll
    static void stopGriffon() throws Exception {
        griffon.stop();
    }

    @Test
    void commandsAreSavedOnThePanelsAndTheStatusIsStored() throws Exception {
        queue(1, ARM, 2);
        queue(2, PGM_ON, 2);
        queue(3, STATUS, null);
        queue(4, DISARM, 1); // already disarmed: the server refuses it, the sender refreshes with the login's token
        new MySecurityCommandFacade().sendPendingCommands();

        assertEquals("Partition 2", response(1, "[0,1]").get("partitions").get(1).get("name").asText());
        response(2, "[0,1]");
        response(3, "[0,0]");
        response(4, "[0,0]");
        assertEquals(List.of("1", "1", "1", "1"), rows("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE / 100 = " + COMPANY));
    }

    private static long client(int central) {
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, Integer partition) throws Exception {
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NM_USERNAME, NM_PASSWORD) VALUES ("
                + client(central) + ", " + type + ", " + partition + ", 'ana', '1234')");
    }

    // the central's latest NM_RESPOSTA once its PGM (or partition) states read as expected, waiting up to 10 s
    private static JsonNode response(int central, String expected) throws Exception {
        JsonNode json = null;
        for (int tries = 0; tries < 100; tries++) {
            List<String> answers = rows("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE NM_RESPOSTA IS NOT NULL AND CD_CLIENTE = "
                    + client(central) + " ORDER BY CD_COMANDO_GPRS_MY_SECURITY");
            json = answers.isEmpty() ? null : new ObjectMapper().readTree(answers.get(answers.size() - 1));
            if (json != null && expected.equals(states(json.has("pgms") ? json.get("pgms") : json.get("partitions")))) {
                return json;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("central " + central + ": " + json);
    }

    private static String states(JsonNode list) {
        List<String> states = new ArrayList<>();
        list.forEach(item -> states.add(item.get("status").asText()));
        return states.toString().replace(" ", "");
    }
}
