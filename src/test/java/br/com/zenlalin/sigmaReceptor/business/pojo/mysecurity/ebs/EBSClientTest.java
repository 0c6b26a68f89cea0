package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ebs;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.standin.EbsOsmServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for EBS centrals, queued as the app does and sent through the EBS OSM stand-in
class EBSClientTest {

    private static final long COMPANY = 3501;
    private static final int STATUS = 2, PGM_ON = 6, PGM_OFF = 7;
    private static EbsOsmServer osm;

    @BeforeAll
    static void startOsm() throws Exception {
        DatabaseTestSupport.open();
        osm = new EbsOsmServer(0);
        sql("UPDATE DBCONFIG SET EBS_OSM_IP = 'localhost', EBS_OSM_PORTA = '" + osm.getPort() + "'",
                "INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'EBS')");
        for (int i = 1; i <= 3; i++) {
            osm.addDevice("ebs-" + i, 3);
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, ARMADA) VALUES ("
                    + client(i) + ", 'E35" + i + "', " + COMPANY + ", 1, 35, 'ebs-" + i + "', " + (i == 3 ? 1 : 0) + ")");
        }
    }

    @AfterAll
    static void stopOsm() throws Exception {
        osm.stop();
    }

    @Test
    void outputsAreSwitchedAndTheirStatesStored() throws Exception {
        queue(1, PGM_ON, 2);
        queue(2, PGM_ON, 9);
        queue(3, STATUS, null);
        new MySecurityCommandFacade().sendPendingCommands();

        assertEquals("[0,1,0]", states(response(1, "[0,1,0]").get("pgms")));
        assertEquals("unknown output 9", response(2, "[]").get("error").asText());
        assertEquals("[1]", states(response(3, "[1]").get("partitions")));

        queue(1, PGM_OFF, 2);
        new MySecurityCommandFacade().sendPendingCommands();
        response(1, "[0,0,0]");
    }

    private static long client(int central) {
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, Integer output) throws Exception {
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (" + client(central) + ", " + type + ", "
                + output + ")");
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
