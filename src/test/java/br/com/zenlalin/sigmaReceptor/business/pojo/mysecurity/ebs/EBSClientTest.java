/*
 * Drives MySecurity commands for EBS centrals end to end. Rows inserted into
 * COMANDO_GPRS_MY_SECURITY are picked up by MySecurityCommandFacade.sendPendingCommands and sent
 * to a local EbsOsmServer, which DBCONFIG is made to point at. The test then checks the stored
 * answer for each client. Setup runs once for the class, so both tests share the server, the
 * company and centrals 1 to 3, while the second test adds central 4 itself.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ebs;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.mySecurityAnswer;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.states;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.standin.EbsOsmServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for EBS centrals, queued as the app does and sent through the EBS OSM stand-in
class EBSClientTest {

    private static final long COMPANY = 3501;
    /**
     * TP_COMANDO values written by queue: a status request, and switching an output on or off.
     */
    private static final int STATUS = 2, PGM_ON = 6, PGM_OFF = 7;
    private static EbsOsmServer osm;

    @BeforeAll
    static void startOsm() throws Exception {
        DatabaseTestSupport.open();
        osm = new EbsOsmServer(0);
        // DBCONFIG gets whatever port osm reports, so the configuration follows the port the
        // server actually listens on.
        sql("UPDATE DBCONFIG SET EBS_OSM_IP = 'localhost', EBS_OSM_PORTA = '" + osm.getPort() + "'",
                "INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'EBS')");
        // Three devices with three outputs each are matched to their centrals by IMEI ebs-1 to
        // ebs-3; only central 3 is stored with ARMADA 1, and its status answer later reads back
        // partitions [1].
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
        // Output 9 is past the three outputs the device has, so this command ends with an error
        // answer instead of output states.
        queue(2, PGM_ON, 9);
        queue(3, STATUS, null);
        new MySecurityCommandFacade().sendPendingCommands();

        assertEquals("[0,1,0]", states(mySecurityAnswer(client(1), "[0,1,0]").get("pgms")));
        assertEquals("unknown output 9", mySecurityAnswer(client(2), "[]").get("error").asText());
        assertEquals("[1]", states(mySecurityAnswer(client(3), "[1]").get("partitions")));

        // Switching output 2 off again on the same central must bring its outputs back to all off.
        queue(1, PGM_OFF, 2);
        new MySecurityCommandFacade().sendPendingCommands();
        mySecurityAnswer(client(1), "[0,0,0]");
    }

    // the status reply of a 26-character IMEI with one output is 1 + 100 characters: it is read without waiting for more
    @Test
    void aReplyOfOneAndAHundredCharactersIsReadAtOnce() throws Exception {
        // A 6-character prefix plus 20 zeros gives the 26-character IMEI.
        String imei = "ebs-4-" + "0".repeat(20);
        osm.addDevice(imei, 1);
        sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI) VALUES (" + client(4)
                + ", 'E354', " + COMPANY + ", 1, 35, '" + imei + "')");
        queue(4, PGM_ON, 1);
        new MySecurityCommandFacade().sendPendingCommands();
        mySecurityAnswer(client(4), "[1]");
    }

    private static long client(int central) {
        // For example, central 1 of company 3501 is client 350101.
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, Integer output) throws Exception {
        // A null output is concatenated as the text null, which SQL reads as a NULL NU_PARTICAO.
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO) VALUES (" + client(central) + ", " + type + ", "
                + output + ")");
    }
}
