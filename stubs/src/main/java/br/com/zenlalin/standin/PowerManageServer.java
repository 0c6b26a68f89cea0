package br.com.zenlalin.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Visonic PowerManage server (REST API 4.0), written from VisonicCommandSender's calls: a JDK HTTP
 * server on loopback with its panels in memory. Point DBCONFIG.NM_URL_SERVIDOR_TYCO_POWERMANAGE at http://localhost:PORT.
 * Run: PowerManageServer PORT PANEL... with PANEL = webName:userCode:partitions:zones:pgms[:openZone,openZone...]
 * (webName is the central's IMEI; zone z belongs to partition ((z - 1) % partitions) + 1).
 *
 * POST /rest_api/4.0/login {"panel_web_name","user_code"} gives {"session_token"} (404 for an unknown panel); the
 * other calls carry the header Session-Token (401 without a valid one):
 * GET  status     {"is_connected":true,"exit_delay":"0","partitions":[{"partition":"P1","state":"Disarm"|"Away"}]}
 * GET  zones      [{"zone":1,"location":"Zone 1","bypass":false,"bypass_availability":true,"troubles":["OPENED"],"partitions":["P1"]}]
 * GET  had_list   [{"id":1,"type":"pgm","location":"PGM 1","values":[{"data":false}]}]
 * POST arm_away, disarm {"partition":"P1"|"ALL"}; set_bypass_zone {"zone","set"}; had_set_value {"id","value"}:
 *      each starts a process and gives {"process_token"}
 * GET  process_status?process_tokens=T1,T2   [{"token","status","message"}], "start" at the first poll of a
 *      process, then "succeeded" (message "") or "failed" with the panel's message: "Wrong user code" (the panel checks
 *      the session's user code on every change of state), "Panel denied to change the state" (arming with an open zone
 *      that is not bypassed), "Bypass result validation failed" (no such zone), "Device not found" (no such PGM).
 */
public class PowerManageServer {

	private static final String API = "/rest_api/4.0/";
	private static final String DISARMED = "Disarm";
	private static final String ARMED = "Away";

	private final ObjectMapper mapper = new ObjectMapper();
	private final HttpServer server;
	private final Map<String, Panel> panels = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Process> processes = new HashMap<>();

	public static void main(String[] args) throws IOException {
		PowerManageServer server = new PowerManageServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] f = args[i].split(":");
			int[] open = f.length > 5 ? new int[f[5].split(",").length] : new int[0];
			for (int z = 0; z < open.length; z++) {
				open[z] = Integer.parseInt(f[5].split(",")[z]);
			}
			server.addPanel(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4]), open);
		}
		System.out.println("PowerManage stand-in on http://localhost:" + server.getPort());
	}

	public PowerManageServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(API, this::handle);
		server.start();
	}

	public synchronized void addPanel(String webName, String userCode, int partitions, int zones, int pgms, int... openZones) {
		Panel panel = new Panel(userCode, partitions, zones, pgms);
		for (int zone : openZones) {
			panel.opened[zone] = true;
		}
		panels.put(webName, panel);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String call = exchange.getRequestURI().getPath().substring(API.length());
			JsonNode body = "POST".equals(exchange.getRequestMethod()) ? mapper.readTree(exchange.getRequestBody()) : null;
			if ("login".equals(call)) {
				Panel panel = panels.get(body.path("panel_web_name").asText());
				if (panel == null) {
					reply(exchange, 404, null);
					return;
				}
				String token = UUID.randomUUID().toString();
				sessions.put(token, new Session(panel, body.path("user_code").asText()));
				reply(exchange, 200, Map.of("session_token", token));
				return;
			}
			Session session = sessions.get(exchange.getRequestHeaders().getFirst("Session-Token"));
			if (session == null) {
				reply(exchange, 401, null);
				return;
			}
			Panel panel = session.panel;
			switch (call) {
				case "status":
					reply(exchange, 200, panel.status());
					break;
				case "zones":
					reply(exchange, 200, panel.zones());
					break;
				case "had_list":
					reply(exchange, 200, panel.pgms());
					break;
				case "arm_away":
				case "disarm":
					reply(exchange, 200, start(session, panel.setState(body.path("partition").asText(), "arm_away".equals(call))));
					break;
				case "set_bypass_zone":
					reply(exchange, 200, start(session, panel.bypass(body.path("zone").asInt(), body.path("set").asBoolean())));
					break;
				case "had_set_value":
					reply(exchange, 200, start(session, panel.setPgm(body.path("id").asInt(), body.path("value").asBoolean())));
					break;
				case "process_status":
					reply(exchange, 200, processStatus(exchange.getRequestURI().getQuery()));
					break;
				default:
					reply(exchange, 404, null);
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, null);
		}
	}

	/** Runs a change of state on the panel once the user code is accepted. */
	private Map<String, String> start(Session session, Change change) {
		String message = !session.panel.userCode.equals(session.userCode) ? "Wrong user code" : change.run();
		String token = UUID.randomUUID().toString();
		processes.put(token, new Process(message));
		return Map.of("process_token", token);
	}

	private List<Map<String, Object>> processStatus(String query) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (String token : query.substring(query.indexOf('=') + 1).split(",")) {
			Process process = processes.get(token);
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("token", token);
			if (process == null) {
				item.put("status", "failed");
				item.put("message", "Unknown process");
			} else {
				item.put("status", process.polled ? (process.message.isEmpty() ? "succeeded" : "failed") : "start");
				item.put("message", process.polled ? process.message : "");
				process.polled = true;
			}
			list.add(item);
		}
		return list;
	}

	private void reply(HttpExchange exchange, int code, Object json) throws IOException {
		byte[] bytes = json == null ? new byte[0] : mapper.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** A change of state: "" when done, else the panel's message. */
	private interface Change {
		String run();
	}

	private static class Session {
		final Panel panel;
		final String userCode;

		Session(Panel panel, String userCode) {
			this.panel = panel;
			this.userCode = userCode;
		}
	}

	private static class Process {
		final String message;
		boolean polled;

		Process(String message) {
			this.message = message;
		}
	}

	private static class Panel {
		final String userCode;
		final boolean[] armed;
		final boolean[] opened;
		final boolean[] bypassed;
		final boolean[] pgmOn;

		Panel(String userCode, int partitions, int zones, int pgms) {
			this.userCode = userCode;
			armed = new boolean[partitions + 1];
			opened = new boolean[zones + 1];
			bypassed = new boolean[zones + 1];
			pgmOn = new boolean[pgms + 1];
		}

		int partitionOf(int zone) {
			return (zone - 1) % (armed.length - 1) + 1;
		}

		Change setState(String partition, boolean arm) {
			return () -> {
				int only = "ALL".equals(partition) ? 0 : Integer.parseInt(partition.substring(1));
				for (int z = 1; arm && z < opened.length; z++) {
					if (opened[z] && !bypassed[z] && (only == 0 || partitionOf(z) == only)) {
						return "Panel denied to change the state";
					}
				}
				for (int p = 1; p < armed.length; p++) {
					if (only == 0 || p == only) {
						armed[p] = arm;
					}
				}
				return "";
			};
		}

		Change bypass(int zone, boolean set) {
			return () -> {
				if (zone < 1 || zone >= bypassed.length) {
					return "Bypass result validation failed";
				}
				bypassed[zone] = set;
				return "";
			};
		}

		Change setPgm(int id, boolean on) {
			return () -> {
				if (id < 1 || id >= pgmOn.length) {
					return "Device not found";
				}
				pgmOn[id] = on;
				return "";
			};
		}

		Map<String, Object> status() {
			List<Map<String, String>> list = new ArrayList<>();
			for (int p = 1; p < armed.length; p++) {
				list.add(Map.of("partition", "P" + p, "state", armed[p] ? ARMED : DISARMED));
			}
			return Map.of("is_connected", true, "exit_delay", "0", "partitions", list);
		}

		List<Map<String, Object>> zones() {
			List<Map<String, Object>> list = new ArrayList<>();
			for (int z = 1; z < opened.length; z++) {
				list.add(Map.of("zone", z, "location", "Zone " + z, "bypass", bypassed[z], "bypass_availability", true,
						"troubles", opened[z] ? List.of("OPENED") : List.of(), "partitions", List.of("P" + partitionOf(z))));
			}
			return list;
		}

		List<Map<String, Object>> pgms() {
			List<Map<String, Object>> list = new ArrayList<>();
			for (int id = 1; id < pgmOn.length; id++) {
				list.add(Map.of("id", id, "type", "pgm", "location", "PGM " + id, "values", List.of(Map.of("data", pgmOn[id]))));
			}
			return list;
		}
	}
}
