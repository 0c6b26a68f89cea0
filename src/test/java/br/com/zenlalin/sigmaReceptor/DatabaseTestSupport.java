package br.com.zenlalin.sigmaReceptor;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The SQL Server stand-in for tests: one database per test JVM (a folder under surefire's sigma.dataDir, named by the
 * process id), opened at the pool's first use.
 */
public final class DatabaseTestSupport {

	private DatabaseTestSupport() {
	}

	/** Loads config/app.properties and, unless one is set, names this receiver instance as ReceptorsUI does at start-up. */
	public static ReceptorGPRSInstance open() throws Exception {
		// The base is fixed only on the first call, so later calls in the same JVM keep the same
		// pid folder. For example, the default gives target/test-data/4242 for pid 4242.
		if (System.getProperty("sigma.dataDir.base") == null) { // a database of its own for this JVM
			System.setProperty("sigma.dataDir.base", System.getProperty("sigma.dataDir", "target/test-data"));
			System.setProperty("sigma.dataDir", System.getProperty("sigma.dataDir.base") + "/" + ProcessHandle.current().pid());
		}
		SystemPropertiesUtils.loadSystemProperties();
		// The instance is set through reflection on the private static field, so every test in the
		// JVM shares the first one set.
		Field field = ReceptorsUI.class.getDeclaredField("receptorGPRSInstance");
		field.setAccessible(true);
		if (field.get(null) == null) {
			ReceptorGPRSInstance instance = new ReceptorGPRSInstance("test-instance", "localhost", "00-00-00-00-00-00", null);
			instance.setStatus(true);
			field.set(null, instance);
		}
		return (ReceptorGPRSInstance) field.get(null);
	}

	public static void sql(String... statements) throws Exception {
		try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	/** The rows of a query, each row's columns joined by single spaces. */
	public static List<String> rows(String query) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement();
				ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				List<String> columns = new ArrayList<>();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
					columns.add(rs.getString(c));
				}
				rows.add(String.join(" ", columns));
			}
		}
		return rows;
	}

	/** The client's latest MySecurity answer (NM_RESPOSTA) once its PGM (or partition) states read as expected, waiting up to 20 s. */
	public static JsonNode mySecurityAnswer(long client, String expected) throws Exception {
		JsonNode json = null;
		// 200 tries 100 ms apart give the 20 s limit. The answer with the highest command id
		// counts as the latest.
		for (int tries = 0; tries < 200; tries++) {
			List<String> answers = rows("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE NM_RESPOSTA IS NOT NULL AND CD_CLIENTE = "
					+ client + " ORDER BY CD_COMANDO_GPRS_MY_SECURITY");
			json = answers.isEmpty() ? null : new ObjectMapper().readTree(answers.get(answers.size() - 1));
			// The states are read from "pgms" when present, otherwise from "partitions".
			if (json != null && expected.equals(states(json.has("pgms") ? json.get("pgms") : json.get("partitions")))) {
				return json;
			}
			Thread.sleep(100);
		}
		// On timeout, the last answer seen (or null) is put in the failure message.
		throw new AssertionError("client " + client + ": " + json);
	}

	/** The items' "status" values, as [0,1,0]. */
	public static String states(JsonNode list) {
		List<String> states = new ArrayList<>();
		list.forEach(item -> states.add(item.get("status").asText()));
		// List.toString gives "[0, 1, 0]"; removing the spaces makes "[0,1,0]".
		return states.toString().replace(" ", "");
	}
}
