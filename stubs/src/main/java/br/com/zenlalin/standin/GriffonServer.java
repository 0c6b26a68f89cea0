package br.com.zenlalin.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Griffon "Zeus" server, written from GriffonCommandSender's calls: a websocket server (RFC 6455 on
 * the JDK alone) on loopback at ws://localhost:PORT/GMH/, its panels in memory. Point DBCONFIG.NM_URL_SERVIDOR_ZEUS at
 * localhost:PORT.
 * Run: GriffonServer PORT PANEL... with PANEL = imei:username:password:partitions:pgms (all disarmed and off at start).
 *
 * Each message is a text frame {"GriffonMobile":{"AppRequest"|"AppResponse":{...},"AppOperation":N}}.
 * Requests (the keys the commands write):
 *   1 login            {a: username, b: password, c: the panel's IMEI}
 *   4 partition save   {f: 0 disarm / 1 away arm, g: partition, idc, ui}
 *   6 PGM save         {d: PGM, e: 0 off / 1 on, idc, ui}
 *   9 refresh          {b: user token, idc, ui}
 * Every response has MsgStatus {ResponseCode: 0 done / 1 refused, ResponseText}.
 *   1: when accepted, idClient, userIndex, userToken and SystemStatus; a server push (7) of SystemStatus follows.
 *   4, 6: a change is pushed (7, SystemStatus) to every session logged in to the panel. A save for another idc/ui,
 *      for no such partition or PGM, or that finds the partition already so, gets 11 (push error) with
 *      CFS {fo: 4|6, failStatus: 37 access denied / 22 command failed / 33 already away armed / 36 already disarmed}.
 *   9: SystemStatus, or ResponseCode 1 when the token is not the session's.
 * SystemStatus {partitionList: [{partitionIndex, partitionName, partitionStatus: 1 disarmed / 7 away armed}],
 *               pgmList: [{pgmIndex, pgmName, pgmStatus: 0 off / 1 on}]}
 */
public class GriffonServer {

	private static final int LOGIN = 1, PARTITION_SAVE = 4, PGM_SAVE = 6, SERVER_PUSH = 7, REFRESH = 9, PUSH_ERROR = 11;
	private static final int DISARMED = 1, AWAY_ARMED = 7;
	private static final String PATH = "/GMH/";

	private final ObjectMapper mapper = new ObjectMapper();
	private final ServerSocket server;
	private final Map<String, Panel> panels = new HashMap<>();

	public static void main(String[] args) throws IOException {
		GriffonServer server = new GriffonServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] f = args[i].split(":");
			server.addPanel(f[0], f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]));
		}
		System.out.println("Griffon stand-in on ws://localhost:" + server.getPort() + PATH);
	}

	public GriffonServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(new Session(socket))).start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}).start();
	}

	public synchronized void addPanel(String imei, String username, String password, int partitions, int pgms) {
		panels.put(imei, new Panel(panels.size() + 1, username, password, partitions, pgms));
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	private void serve(Session session) {
		try (Socket socket = session.socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			if (!handshake(in, socket.getOutputStream())) {
				return;
			}
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			int first;
			while ((first = in.read()) >= 0) {
				int second = in.readUnsignedByte();
				long length = second & 0x7F;
				length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
				byte[] mask = new byte[4];
				// A frame without the mask bit is taken with its payload as sent, and the RSV bits
				// of the first byte are never looked at. RFC 6455 has a server fail the connection
				// on an unmasked client frame, or on a set RSV bit that no negotiated extension
				// accounts for.
				if ((second & 0x80) != 0) {
					in.readFully(mask);
				}
				byte[] payload = new byte[(int) length];
				in.readFully(payload);
				for (int i = 0; i < payload.length; i++) {
					payload[i] ^= mask[i % 4];
				}
				int opcode = first & 0x0F;
				if (opcode == 8) {
					session.send(8, payload);
					return;
				} else if (opcode == 9) {
					session.send(10, payload);
				} else if (opcode <= 1) {
					message.write(payload);
					if ((first & 0x80) != 0) {
						handle(session, mapper.readTree(message.toByteArray()).path("GriffonMobile"));
						message.reset();
					}
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			logout(session);
		}
	}

	private boolean handshake(DataInputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
			head.write(in.readUnsignedByte());
		}
		String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
		String key = null;
		for (String line : lines) {
			if (line.toLowerCase().startsWith("sec-websocket-key:")) {
				key = line.substring(line.indexOf(':') + 1).trim();
			}
		}
		// Only the request line's path and the Sec-WebSocket-Key header are checked. RFC 6455 also
		// has a server refuse a handshake that lacks Upgrade: websocket, Connection: Upgrade or
		// Sec-WebSocket-Version: 13.
		if (key == null || !lines[0].startsWith("GET " + PATH + " ")) {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return false;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1")
					.digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
			out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
					+ Base64.getEncoder().encodeToString(digest) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		return true;
	}

	private synchronized void handle(Session session, JsonNode mobile) throws IOException {
		int operation = mobile.path("AppOperation").asInt();
		JsonNode request = mobile.path("AppRequest");
		Panel panel = session.panel;
		if (operation == LOGIN) {
			Panel login = panels.get(request.path("c").asText());
			if (login == null || !login.username.equals(request.path("a").asText()) || !login.password.equals(request.path("b").asText())) {
				session.reply(LOGIN, response(1, "Invalid login"));
				return;
			}
			logout(session);
			session.panel = login;
			session.token = UUID.randomUUID().toString();
			login.sessions.add(session);
			Map<String, Object> response = response(0, "OK");
			response.put("idClient", login.idClient);
			response.put("userIndex", Panel.USER_INDEX);
			response.put("userToken", session.token);
			response.put("SystemStatus", login.status());
			session.reply(LOGIN, response);
			session.reply(SERVER_PUSH, push(login));
		} else if (operation == REFRESH) {
			if (panel == null || !session.token.equals(request.path("b").asText()) || !panel.isUser(request)) {
				session.reply(REFRESH, response(1, "Invalid token"));
				return;
			}
			Map<String, Object> response = response(0, "OK");
			response.put("SystemStatus", panel.status());
			session.reply(REFRESH, response);
		} else if (operation == PARTITION_SAVE || operation == PGM_SAVE) {
			int failStatus = panel == null || !panel.isUser(request) ? 37
					: operation == PARTITION_SAVE ? panel.setPartition(request.path("g").asInt(), request.path("f").asInt())
					: panel.setPgm(request.path("d").asInt(), request.path("e").asInt());
			if (failStatus != 0) {
				Map<String, Object> response = response(1, "Command failed");
				response.put("CFS", Map.of("fo", operation, "failStatus", failStatus));
				session.reply(PUSH_ERROR, response);
				return;
			}
			session.reply(operation, response(0, "OK"));
			for (Session logged : panel.sessions) {
				logged.reply(SERVER_PUSH, push(panel));
			}
		}
	}

	private synchronized void logout(Session session) {
		if (session.panel != null) {
			session.panel.sessions.remove(session);
		}
	}

	private static Map<String, Object> response(int code, String text) {
		Map<String, Object> response = new LinkedHashMap<>();
		response.put("MsgStatus", Map.of("ResponseCode", code, "ResponseText", text));
		return response;
	}

	private static Map<String, Object> push(Panel panel) {
		Map<String, Object> response = response(0, "OK");
		response.put("SystemStatus", panel.status());
		return response;
	}

	private class Session {
		final Socket socket;
		Panel panel;
		String token;

		Session(Socket socket) {
			this.socket = socket;
		}

		void reply(int operation, Map<String, Object> response) throws IOException {
			send(1, mapper.writeValueAsBytes(Map.of("GriffonMobile", Map.of("AppOperation", operation, "AppResponse", response))));
		}

		synchronized void send(int opcode, byte[] payload) throws IOException {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0x80 | opcode);
			if (payload.length < 126) {
				frame.write(payload.length);
			} else if (payload.length < 65536) {
				frame.write(126);
				frame.write(payload.length >> 8);
				frame.write(payload.length);
			} else {
				frame.write(127);
				frame.write(new byte[4]);
				frame.write(ByteBuffer.allocate(4).putInt(payload.length).array());
			}
			frame.write(payload);
			socket.getOutputStream().write(frame.toByteArray());
		}
	}

	private static class Panel {
		static final int USER_INDEX = 1;
		final int idClient;
		final String username;
		final String password;
		final int[] partitions;
		final int[] pgms;
		final List<Session> sessions = new ArrayList<>();

		Panel(int idClient, String username, String password, int partitions, int pgms) {
			this.idClient = idClient;
			this.username = username;
			this.password = password;
			this.partitions = new int[partitions + 1];
			Arrays.fill(this.partitions, DISARMED);
			this.pgms = new int[pgms + 1];
		}

		boolean isUser(JsonNode request) {
			return request.path("idc").asInt() == idClient && request.path("ui").asInt() == USER_INDEX;
		}

		/** @return 0 when done, else the fail status */
		int setPartition(int partition, int function) {
			if (partition < 1 || partition >= partitions.length || function < 0 || function > 1) {
				return 22;
			}
			int state = function == 1 ? AWAY_ARMED : DISARMED;
			if (partitions[partition] == state) {
				return state == AWAY_ARMED ? 33 : 36;
			}
			partitions[partition] = state;
			return 0;
		}

		int setPgm(int pgm, int state) {
			if (pgm < 1 || pgm >= pgms.length || state < 0 || state > 1) {
				return 22;
			}
			pgms[pgm] = state;
			return 0;
		}

		Map<String, Object> status() {
			List<Map<String, Object>> partitionList = new ArrayList<>();
			for (int p = 1; p < partitions.length; p++) {
				partitionList.add(Map.of("partitionIndex", p, "partitionName", "Partition " + p, "partitionStatus", partitions[p]));
			}
			List<Map<String, Object>> pgmList = new ArrayList<>();
			for (int p = 1; p < pgms.length; p++) {
				pgmList.add(Map.of("pgmIndex", p, "pgmName", "PGM " + p, "pgmStatus", pgms[p]));
			}
			return Map.of("partitionList", partitionList, "pgmList", pgmList);
		}
	}
}
