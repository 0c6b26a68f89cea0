/*
 * Runs the app's queued commands for five type-29 centrals through a local HTTP server whose base
 * URL is stored in DBCONFIG. BeforeAll registers five panels with user code 1234, and the fourth
 * has zone 3 open. The first pass covers status, arm, output on, bypass then arm, and a wrong
 * code. The second pass disarms and switches the output off on panels left armed and switched on
 * by the first. The second test checks that error text is escaped in the stored JSON.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.mySecurityAnswer;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.states;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.standin.PowerManageServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for VISONIC_POWER_MANAGER centrals, sent as the app queues them through the PowerManage stand-in
class VisonicCommandSenderTest {

    private static final long COMPANY = 2901;
    /**
     * TP_COMANDO codes. NU_PARTICAO holds the partition, or the output number for PGM commands;
     * the disarm below sends -1.
     */
    private static final int STATUS = 2, ARM = 1, DISARM = 0, PGM_ON = 6, PGM_OFF = 7, BYPASS = 8;
    private static PowerManageServer powerManage;

    @BeforeAll
    static void startPowerManage() throws Exception {
        DatabaseTestSupport.open();
        powerManage = new PowerManageServer(0);
        sql("UPDATE DBCONFIG SET NM_URL_SERVIDOR_TYCO_POWERMANAGE = 'http://localhost:" + powerManage.getPort() + "'");
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'PowerManage')");
        for (int i = 1; i <= 5; i++) {
            // Only the fourth panel is given a zone list, {3}, which its BYPASS row names in
            // NU_ZONES.
            powerManage.addPanel("pm-panel-" + i, "1234", 2, 4, 2, i == 4 ? new int[] { 3 } : new int[0]);
            sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI) VALUES ("
                    + client(i) + ", 'V29" + i + "', " + COMPANY + ", 1, 29, 'pm-panel-" + i + "')");
        }
    }

    @AfterAll
    static void stopPowerManage() {
        powerManage.stop();
    }

    @Test
    void commandsAreRunOnThePanelsAndAnswered() throws Exception {
        // Client 1's status answer must list four zones, the third numbered 3.
        queue(1, STATUS, 0, null, "1234");
        queue(2, ARM, 1, null, "1234");
        queue(3, PGM_ON, 2, null, "1234");
        queue(4, BYPASS, 1, "3", "1234"); // zone 3 of partition 1 is open: bypassed, then the partition is armed
        // User code 9999 differs from the 1234 the panels were registered with, giving the error
        // wrong_password and unchanged states [0,0].
        queue(5, ARM, 1, null, "9999");
        new MySecurityCommandFacade().sendPendingCommands();

        JsonNode status = mySecurityAnswer(client(1), "[0,0]");
        assertEquals(4, status.get("zones").size());
        assertEquals(3, status.get("zones").get(2).get("number").asInt());
        // A successful arm stores an empty error string rather than leaving the field out.
        assertEquals("", mySecurityAnswer(client(2), "[1,0]").get("error").asText());
        assertEquals("[0,1]", states(mySecurityAnswer(client(3), "[0,1]").get("pgms")));
        mySecurityAnswer(client(4), "[1,0]");
        assertEquals("wrong_password", mySecurityAnswer(client(5), "[0,0]").get("error").asText());

        // The second pass acts on panels 2 and 3 as the first pass left them: partition 1 armed
        // ([1,0]) and output 2 on ([0,1]).
        queue(2, DISARM, -1, null, "1234");
        queue(3, PGM_OFF, 2, null, "1234");
        new MySecurityCommandFacade().sendPendingCommands();
        mySecurityAnswer(client(2), "[0,0]");
        assertEquals("[0,0]", states(mySecurityAnswer(client(3), "[0,0]").get("pgms")));
    }

    // the sender puts raw HTTP bodies in the error: NM_RESPOSTA stays valid JSON
    @Test
    void errorTextIsEscaped() throws Exception {
        // Built directly, with neither the server nor the database involved.
        MySecurityCommandResponse response = new MySecurityCommandResponse(ReceptorType.VISONIC_POWER_MANAGER);
        response.setError("{\"error\":\"x\"} Bad Request");
        // The quotes inside the error would end a JSON string if copied raw; readTree succeeding
        // and asText returning the same text shows they were escaped.
        assertEquals("{\"error\":\"x\"} Bad Request", new ObjectMapper().readTree(response.getJsonPartitionsStatus()).get("error").asText());
    }

    private static long client(int central) {
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, int partition, String zones, String userCode) throws Exception {
        // A null zones string becomes SQL NULL; otherwise it is quoted as text, for example '3'.
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NU_ZONES, NM_PASSWORD) VALUES ("
                + client(central) + ", " + type + ", " + partition + ", " + (zones == null ? "NULL" : "'" + zones + "'") + ", '"
                + userCode + "')");
    }
}
