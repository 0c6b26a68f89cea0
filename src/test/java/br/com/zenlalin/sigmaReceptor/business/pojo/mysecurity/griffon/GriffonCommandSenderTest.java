/*
 * Runs the app's queued arm, disarm, output and status commands for four type-26 centrals through
 * a local server on a free port, then checks the JSON answer stored per client. BeforeAll writes
 * the server's address into DBCONFIG and registers four panels with one login. It then creates
 * DBCENTRAL rows keyed by the same IMEI strings. Every queued row carries that login, and the last
 * assertion checks that all four rows end marked sent.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.mySecurityAnswer;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.standin.GriffonServer;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for GRIFFON centrals, queued as the app does and sent through the Griffon stand-in
class GriffonCommandSenderTest {

    /**
     * client(n) = 2601 * 100 + n, for example 260104, so CD_CLIENTE / 100 = 2601 selects exactly
     * these four rows.
     */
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
        // Arming partition 2 gives the states [0,1], and the second partition in that answer is
        // named "Partition 2".
        queue(1, ARM, 2);
        queue(2, PGM_ON, 2);
        queue(3, STATUS, null);
        queue(4, DISARM, 1); // already disarmed: the server refuses it, the sender refreshes with the login's token
        // A single pass sends all four rows; every assertion below reads what this pass stored.
        new MySecurityCommandFacade().sendPendingCommands();

        assertEquals("Partition 2", mySecurityAnswer(client(1), "[0,1]").get("partitions").get(1).get("name").asText());
        mySecurityAnswer(client(2), "[0,1]");
        mySecurityAnswer(client(3), "[0,0]");
        mySecurityAnswer(client(4), "[0,0]");
        // Client 4's refused first attempt still ends as FG_ENVIADO 1, like the other three.
        assertEquals(List.of("1", "1", "1", "1"), rows("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE / 100 = " + COMPANY));
    }

    private static long client(int central) {
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, Integer partition) throws Exception {
        // partition null becomes SQL NULL. The username and password match what BeforeAll
        // registered on every panel.
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NM_USERNAME, NM_PASSWORD) VALUES ("
                + client(central) + ", " + type + ", " + partition + ", 'ana', '1234')");
    }
}
