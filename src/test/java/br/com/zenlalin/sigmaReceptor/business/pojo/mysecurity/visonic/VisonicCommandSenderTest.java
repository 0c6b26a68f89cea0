package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.standin.PowerManageServer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// MySecurity commands for VISONIC_POWER_MANAGER centrals, sent as the app queues them through the PowerManage stand-in
class VisonicCommandSenderTest {

    private static final long COMPANY = 2901;
    private static final int STATUS = 2, ARM = 1, DISARM = 0, PGM_ON = 6, PGM_OFF = 7, BYPASS = 8;
    private static PowerManageServer powerManage;

    @BeforeAll
    static void startPowerManage() throws Exception {
        if (System.getProperty("sigma.dataDir") == null) {
            System.setProperty("sigma.dataDir", Files.createTempDirectory("sigma").toString());
        }
        SystemPropertiesUtils.loadSystemProperties();
        if (ReceptorsUI.getReceptorGPRSInstance() == null) {
            Field instance = ReceptorsUI.class.getDeclaredField("receptorGPRSInstance");
            instance.setAccessible(true);
            ReceptorGPRSInstance gprsInstance = new ReceptorGPRSInstance();
            gprsInstance.setHashId("visonic-test-instance");
            instance.set(null, gprsInstance);
        }
        powerManage = new PowerManageServer(0);
        sql("UPDATE DBCONFIG SET NM_URL_SERVIDOR_TYCO_POWERMANAGE = 'http://localhost:" + powerManage.getPort() + "'");
        sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'PowerManage')");
        for (int i = 1; i <= 5; i++) {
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
        queue(1, STATUS, 0, null, "1234");
        queue(2, ARM, 1, null, "1234");
        queue(3, PGM_ON, 2, null, "1234");
        queue(4, BYPASS, 1, "3", "1234"); // zone 3 of partition 1 is open: bypassed, then the partition is armed
        queue(5, ARM, 1, null, "9999");
        new MySecurityCommandFacade().sendPendingCommands();

        JsonNode status = response(1, "[0,0]");
        assertEquals(4, status.get("zones").size());
        assertEquals(3, status.get("zones").get(2).get("number").asInt());
        assertEquals("", response(2, "[1,0]").get("error").asText());
        assertEquals("[0,1]", states(response(3, "[0,1]").get("pgms")));
        response(4, "[1,0]");
        assertEquals("wrong_password", response(5, "[0,0]").get("error").asText());

        queue(2, DISARM, -1, null, "1234");
        queue(3, PGM_OFF, 2, null, "1234");
        new MySecurityCommandFacade().sendPendingCommands();
        response(2, "[0,0]");
        assertEquals("[0,0]", states(response(3, "[0,0]").get("pgms")));
    }

    // the sender puts raw HTTP bodies in the error: NM_RESPOSTA stays valid JSON
    @Test
    void errorTextIsEscaped() throws Exception {
        MySecurityCommandResponse response = new MySecurityCommandResponse(ReceptorType.VISONIC_POWER_MANAGER);
        response.setError("{\"error\":\"x\"} Bad Request");
        assertEquals("{\"error\":\"x\"} Bad Request", new ObjectMapper().readTree(response.getJsonPartitionsStatus()).get("error").asText());
    }

    private static long client(int central) {
        return COMPANY * 100 + central;
    }

    private static void queue(int central, int type, int partition, String zones, String userCode) throws Exception {
        sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NU_ZONES, NM_PASSWORD) VALUES ("
                + client(central) + ", " + type + ", " + partition + ", " + (zones == null ? "NULL" : "'" + zones + "'") + ", '"
                + userCode + "')");
    }

    // NM_RESPOSTA once the partition (or PGM) states read as expected, waiting up to 20 s
    private static JsonNode response(int central, String states) throws Exception {
        JsonNode json = null;
        for (int tries = 0; tries < 200; tries++) {
            List<String> rows = query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = " + client(central)
                    + " AND NM_RESPOSTA IS NOT NULL");
            json = rows.isEmpty() ? null : new ObjectMapper().readTree(rows.get(rows.size() - 1));
            if (json != null && states.equals(states(json.has("pgms") ? json.get("pgms") : json.get("partitions")))) {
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

    private static void sql(String sql) throws Exception {
        try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    private static List<String> query(String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                result.add(rs.getString(1));
            }
        }
        return result;
    }
}
