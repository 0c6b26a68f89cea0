/*
 * Runs a POWER_SERIES receptor on a loopback UDP port and talks to it as one or more panels
 * through Panel, which builds, encrypts and reads frames. Each test inserts its own central and
 * opens a session with openSession: a plain OpenSession, a key exchange under an IMEI-derived key,
 * then encrypted traffic. It then checks what the receptor stores: authentication failures,
 * connection state, and the partition status answers of MySecurity commands. Commands are queued
 * in COMANDO_GPRS_MY_SECURITY and pushed with MySecurityCommandFacade.sendPendingCommands then
 * GPRSFacade.processGPRSReceiveidEvents. The receptor starts once, so all tests share it and its
 * port.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** POWER_SERIES receptor on loopback against a simulated panel speaking the stand-in's wire (PowerSeriesUtils). */
class PowerSeriesProtocolTest {

	/**
	 * Command codes sit as the big-endian field at body[2..3]. LOW_ACK is no wire code; it tells
	 * next to accept a body of at most two bytes.
	 */
	private static final int LOW_ACK = -1, ACK = 0x01, COMMAND_ERROR = 0x02, KEEP_ALIVE = 0x03, ENCAPSULATED = 0x04,
			OPEN_SESSION = 0x10, REQUEST_ACCESS = 0x11, STATUS_REQUEST = 0x20, PARTITIONS_STATUS = 0x21, ARM = 0x30,
			DISARM = 0x31, NOTIFICATION = 0x0200;
	/**
	 * Stored as every central's access code; repeated four times it is the hex key that unwraps
	 * the panel's next key in openSession.
	 */
	private static final String ACCESS_CODE = "12345678";
	/**
	 * The key the panel hands over in REQUEST_ACCESS; next decrypts the receptor's encrypted
	 * replies with it.
	 */
	private static final String PANEL_KEY = "0f0e0d0c0b0a09080706050403020100";
	private static final HexFormat HEX = HexFormat.of();

	/**
	 * Set once by startReceptor; every Panel connects to it.
	 */
	static int port;

	@BeforeAll
	static void startReceptor() throws Exception {
		DatabaseTestSupport.open();
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			Config.setConfig(DAOPool.getInstance().borrowDAOConfig(con).getConfiguration());
		}
		sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (28, 'PowerSeries company')");
		// Binds port 0 to learn a free loopback port, then releases it for the receptor.
		try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.POWER_SERIES);
		receptor.setPort(port);
		new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
		// Polls every 20 ms until the receptor is listening; the wait has no upper bound.
		while (!UdpPortManager.isActiveReceptor(port)) {
			Thread.sleep(20);
		}
	}

	@Test
	void opensSessionSwapsKeysAndRefusesUnknownImei() throws Exception {
		try (Panel stranger = new Panel()) {
			// Unknown IMEI: nothing but a low ack comes back, and failure type 1 is recorded.
			stranger.send(OPEN_SESSION, 1, "289999999999".getBytes(StandardCharsets.US_ASCII));
			stranger.sendLowAck();
			stranger.next(LOW_ACK);
		}
		assertEquals("1", query("SELECT COUNT(*) FROM FALHA_AUTENTIC_GPRS WHERE IMEI = '289999999999' AND TP_FALHA = 1"));

		central(2801, "280100000001");
		try (Panel panel = openSession(new Panel(), "280100000001")) {
			// The session marks the central connected and stamps it with this receptor instance's
			// hash id.
			assertEquals("1", query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE CD_CLIENTE = 2801"));
			assertEquals(ReceptorsUI.getReceptorGPRSInstance().getHashId(),
					query("SELECT CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL WHERE CD_CLIENTE = 2801"));
		}
	}

	@Test
	void storesPartitionStatusPlainOrEncapsulated() throws Exception {
		central(2802, "280200000002");
		long status = command(2802, MySecurityCommandType.STATUS, 1);
		try (Panel panel = openSession(new Panel(), "280200000002")) {
			// Status sent unprompted is stored as the answer of the pending STATUS command: data
			// 3, 1, 0 reads back as 1=1 2=0.
			panel.send(PARTITIONS_STATUS, 0x30, (byte) 3, (byte) 1, (byte) 0);
			panel.next(LOW_ACK);
			assertEquals("1=1 2=0", partitions(status));

			// The same message wrapped: inner command 0x0021, app sequence 0x31, data 1, 3, 2,
			// with the outer data starting with the inner length 6. It overwrites the same
			// command's answer, now 1=0 2=1.
			byte[] inner = ByteBuffer.allocate(6).putShort((short) PARTITIONS_STATUS).put((byte) 0x31).put(new byte[] { 1, 3, 2 }).array();
			panel.send(ENCAPSULATED, 0x32, ByteBuffer.allocate(7).put((byte) 6).put(inner).array());
			panel.next(LOW_ACK);
			assertEquals("1=0 2=1", partitions(status));
		}
	}

	@Test
	void keepAliveUpdatesTheCentral() throws Exception {
		central(2803, "280300000003");
		try (Panel panel = openSession(new Panel(), "280300000003")) {
			// Forces the central offline with an old timestamp, so only the keep-alive can set
			// them back.
			sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 0, ULTIMARECEPCAOGPRS = '2000-01-01' WHERE CD_CLIENTE = 2803");
			panel.send(KEEP_ALIVE, 0x40);
			panel.next(LOW_ACK);
			assertEquals("1", query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE CD_CLIENTE = 2803"));
			assertFalse(query("SELECT ULTIMARECEPCAOGPRS FROM DBCENTRAL WHERE CD_CLIENTE = 2803").startsWith("2000"));
		}
	}

	@Test
	void resetsSessionOnCommandErrorBeforeReadyOrUndecodableDatagram() throws Exception {
		central(2804, "280400000004");
		try (Panel panel = new Panel()) {
			panel.send(OPEN_SESSION, 1, "280400000004".getBytes(StandardCharsets.US_ASCII));
			panel.next(ACK);
			panel.next(OPEN_SESSION);
			// The panel switches to the IMEI key as after OpenSession; the COMMAND_ERROR sent
			// before access is granted makes the receptor start over with a plain OpenSession.
			panel.key = "280400000004".repeat(4);
			panel.send(COMMAND_ERROR, 2, (byte) 1);
			panel.next(OPEN_SESSION);
			assertFalse(panel.encrypted);
		}
		try (Panel panel = openSession(new Panel(), "280400000004")) {
			// Three raw bytes on a ready session are not a frame, so the receptor again starts
			// over in plain; the panel drops its key before reopening on the same socket.
			panel.socket.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3));
			panel.next(OPEN_SESSION);
			assertFalse(panel.encrypted);
			panel.key = null;
			openSession(panel, "280400000004");
		}
	}

	@Test
	void mySecurityCommandsReachTheirPanelAndStoreTheAnswer() throws Exception {
		central(2805, "280500000005");
		central(2806, "280600000006");
		central(2807, "280700000007");
		// Marks central 2807 connected on this receptor instance without any session behind it.
		sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 1, CD_RECEPTOR_GPRS_INSTANCE = '" + ReceptorsUI.getReceptorGPRSInstance().getHashId()
				+ "' WHERE CD_CLIENTE = 2807");
		long offline = command(2807, MySecurityCommandType.ARM, 1);
		try (Panel stranger = new Panel()) {
			// A low ack from an address with no session is still answered with a low ack.
			stranger.sendLowAck();
			stranger.next(LOW_ACK);
		}
		try (Panel first = openSession(new Panel(), "280500000005"); Panel second = openSession(new Panel(), "280600000006")) {
			// Each run lists the panel, the client, the command type, the code expected on the
			// wire, the status byte the panel then reports, and the answer that byte must store.
			Object[][] runs = { { first, 2805, MySecurityCommandType.ARM, ARM, 3, "1=1" },
					{ second, 2806, MySecurityCommandType.DISARM, DISARM, 1, "1=0" },
					{ first, 2805, MySecurityCommandType.STATUS, STATUS_REQUEST, 1, "1=0" } };
			for (Object[] run : runs) {
				Panel panel = (Panel) run[0];
				long id = command((Integer) run[1], (MySecurityCommandType) run[2], 1);
				new MySecurityCommandFacade().sendPendingCommands();
				new GPRSFacade().processGPRSReceiveidEvents();

				byte[] sent = panel.next((Integer) run[3]);
				if (run[2] != MySecurityCommandType.STATUS) {
					// Arm and disarm data: partition 1 as a byte at body[5], then the password
					// 1234 as four ASCII bytes.
					assertEquals("011234", HEX.formatHex(sent, 5, 6) + new String(sent, 6, 4, StandardCharsets.US_ASCII));
				}
				// Acknowledging with the command's app sequence makes the receptor follow with a
				// STATUS_REQUEST and a low ack; the status byte reported next becomes that
				// command's answer.
				panel.send(ACK, sent[4] & 0xFF);
				panel.next(STATUS_REQUEST);
				panel.next(LOW_ACK);
				// The Object is unboxed to int before being narrowed to a byte.
				panel.send(PARTITIONS_STATUS, 0x50, (byte) (int) (Integer) run[4]);
				panel.next(LOW_ACK);
				assertEquals(run[5], partitions(id));
			}
		}
		assertEquals("1", query("SELECT FG_ENVIADO FROM COMANDO_GPRS_MY_SECURITY WHERE CD_COMANDO_GPRS_MY_SECURITY = " + offline)); // refused: no session
	}

	@Test
	void authenticationFailureTabRegistersTheModule() throws Exception {
		// Central with neither IMEI nor access code.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, CTRL_CENTRAL) VALUES (2808, 'PS2808', 28, 1)");
		try (Panel panel = new Panel()) {
			panel.send(OPEN_SESSION, 1, "280800000008".getBytes(StandardCharsets.US_ASCII));
			panel.sendLowAck();
			panel.next(LOW_ACK);
		}
		// The failure row carries POWER_SERIES as its receptor type.
		GPRSAutenticationFailure failure = new GPRSDelegate().getAllAutenticationFailures(new ConnectionListFilter()).stream()
				.filter(f -> "280800000008".equals(f.getImei())).findFirst().orElseThrow();
		assertEquals(ReceptorType.POWER_SERIES, failure.getReceptorType());

		// Attaching the failure copies the IMEI, sets type 28 and release 1, and leaves the access
		// code empty; once the code is set, a full session opens.
		assertTrue(new GPRSDelegate().updateCentralImeiOrPassword(failure, "PS2808"));
		assertEquals("280800000008 28 1 null", query("SELECT CONCAT(IMEI, ' ', TP_RECEPTORA_GPRS, ' ', STLIBERACAOIMEI, ' ', "
				+ "COALESCE(NM_POWER_SERIES_ACCESS_CODE, 'null')) FROM DBCENTRAL WHERE CD_CLIENTE = 2808"));

		sql("UPDATE DBCENTRAL SET NM_POWER_SERIES_ACCESS_CODE = '" + ACCESS_CODE + "' WHERE CD_CLIENTE = 2808");
		openSession(new Panel(), "280800000008").close();
	}

	// a panel on another address behind the same source port opens its own session and leaves the first one's alone
	@Test
	void panelsBehindTheSamePortOfTwoAddressesKeepTheirSessions() throws Exception {
		central(2809, "280900000009");
		central(2810, "281000000010");
		try (Panel first = openSession(new Panel(), "280900000009"); Panel second = openSession(
				new Panel(new DatagramSocket(first.socket.getLocalPort(), InetAddress.getByName("127.0.0.2"))), "281000000010")) {
			// The first panel's session still answers after the second opened its own.
			first.send(KEEP_ALIVE, 0x40);
			first.next(LOW_ACK);
		}
	}

	/** Opens a session as the panel: OpenSession, key exchange, then a notification once ready. */
	private static Panel openSession(Panel panel, String imei) throws Exception {
		// App sequence 0x10 must come back at body[4] in the receptor's ACK.
		panel.send(OPEN_SESSION, 0x10, imei.getBytes(StandardCharsets.US_ASCII));
		assertEquals(0x10, panel.next(ACK)[4]);
		int openAppSequence = panel.next(OPEN_SESSION)[4] & 0xFF;
		assertFalse(panel.encrypted);

		// From here the panel sends under the IMEI repeated four times, of which aes keeps the
		// first 32 hex digits, a 16-byte key.
		panel.key = imei.repeat(4);
		panel.send(ACK, openAppSequence);
		panel.send(REQUEST_ACCESS, 0x20, HEX.parseHex(PANEL_KEY));
		assertEquals(0x20, panel.next(ACK)[4]);
		// The receptor's ACK already comes encrypted, under PANEL_KEY, as next decrypts it.
		assertTrue(panel.encrypted);
		byte[] access = panel.next(REQUEST_ACCESS);
		// Bytes 5 to 20 of the receptor's REQUEST_ACCESS hold the panel's next key, wrapped under
		// the access code repeated to 32 hex digits.
		panel.key = HEX.formatHex(aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", ACCESS_CODE.repeat(4), Arrays.copyOfRange(access, 5, 21)));

		panel.send(ACK, access[4] & 0xFF);
		// openSession returns once the receptor answers the notification by asking for status.
		panel.send(NOTIFICATION, 0x21);
		panel.next(STATUS_REQUEST);
		return panel;
	}

	private static void central(long id, String imei) throws Exception {
		// Type 28 and release 1 with the shared access code; ID_CENTRAL is PS plus the client
		// code.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, IMEI, STLIBERACAOIMEI, CTRL_CENTRAL, TP_RECEPTORA_GPRS, "
				+ "NM_POWER_SERIES_ACCESS_CODE) VALUES (" + id + ", 'PS" + id + "', 28, '" + imei + "', 1, 1, 28, '" + ACCESS_CODE + "')");
	}

	private static long command(long central, MySecurityCommandType type, int partition) throws Exception {
		// The type is stored as the enum's ordinal, and the password is always 1234.
		sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NM_PASSWORD) VALUES (" + central + ", "
				+ type.ordinal() + ", " + partition + ", '1234')");
		// Reads back the highest id, which is the row just inserted as long as nothing else
		// inserts in between.
		return Long.parseLong(query("SELECT MAX(CD_COMANDO_GPRS_MY_SECURITY) FROM COMANDO_GPRS_MY_SECURITY"));
	}

	/** The partitions of NM_RESPOSTA as "number=status ...". */
	private static String partitions(long command) throws Exception {
		StringBuilder sb = new StringBuilder();
		String json = query("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_COMANDO_GPRS_MY_SECURITY = " + command);
		for (JsonNode partition : new ObjectMapper().readTree(json).get("partitions")) {
			// For example, partitions with number 1 status 1 and number 2 status 0 give 1=1 2=0.
			sb.append(sb.length() == 0 ? "" : " ").append(partition.get("number").asInt()).append('=').append(partition.get("status").asInt());
		}
		return sb.toString();
	}

	private static String query(String query) throws Exception {
		// First column of the first row.
		return rows(query).get(0);
	}

	private static byte[] aes(int mode, String transformation, String hexKey, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation);
		// Only the first 32 hex digits become the AES-128 key.
		cipher.init(mode, new SecretKeySpec(HEX.parseHex(hexKey.substring(0, 32)), "AES"));
		return cipher.doFinal(data);
	}

	/** The panel's side: frames 7E flags len body CRC-16/CCITT-FALSE, body seq remoteSeq [command appSeq data]. */
	private static final class Panel implements AutoCloseable {
		final DatagramSocket socket;
		/**
		 * Hex key for outgoing bodies; null sends them in plain with flag 0.
		 */
		String key;
		/**
		 * Whether the last received datagram carried flag 1.
		 */
		boolean encrypted;
		/**
		 * Incremented before each send, so the first body carries 1; the byte cast wraps it after
		 * 255.
		 */
		int sequence;

		Panel() throws Exception {
			this(new DatagramSocket(0, InetAddress.getLoopbackAddress()));
		}

		Panel(DatagramSocket socket) throws Exception {
			this.socket = socket;
			// A connected socket only receives from the receptor's address and port, and the
			// 5-second timeout makes a missing reply throw.
			socket.connect(InetAddress.getLoopbackAddress(), port);
			socket.setSoTimeout(5000);
		}

		void send(int command, int appSequence, byte... data) throws Exception {
			// The body holds the command (two bytes, big-endian), the app sequence, then the data.
			sendBody(ByteBuffer.allocate(3 + data.length).putShort((short) command).put((byte) appSequence).put(data).array());
		}

		void sendLowAck() throws Exception {
			// A body of only the two sequence bytes, which is what a low ack is.
			sendBody(new byte[0]);
		}

		private void sendBody(byte[] applicationLayer) throws Exception {
			// The remote sequence is always 0.
			byte[] body = ByteBuffer.allocate(2 + applicationLayer.length).put((byte) ++sequence).put((byte) 0).put(applicationLayer).array();
			if (key != null) {
				// PKCS5 padding rounds the body up to the next multiple of 16 bytes; 5 bytes, for
				// example, become 16.
				body = aes(Cipher.ENCRYPT_MODE, "AES/ECB/PKCS5Padding", key, body);
			}
			// Flag 1 marks an encrypted body; the length is that of the body after encryption.
			ByteBuffer out = ByteBuffer.allocate(6 + body.length).put((byte) 0x7E).put((byte) (key == null ? 0 : 1)).putShort((short) body.length).put(body);
			// CRC-16/CCITT-FALSE over marker, flag, length and body: initial 0xFFFF, polynomial
			// 0x1021, most significant bit first, appended high byte first by putShort.
			int crc = 0xFFFF;
			for (int i = 0; i < out.position(); i++) {
				crc ^= (out.get(i) & 0xFF) << 8;
				for (int bit = 0; bit < 8; bit++) {
					crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
				}
			}
			socket.send(new DatagramPacket(out.putShort((short) crc).array(), out.capacity()));
		}

		/** The decrypted body of the next datagram carrying that command (low acks skipped unless asked for). */
		byte[] next(int command) throws Exception {
			while (true) {
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				socket.receive(packet);
				byte[] d = packet.getData();
				// Body length from bytes 2 and 3, big-endian; the trailing CRC is not checked.
				byte[] body = Arrays.copyOfRange(d, 4, 4 + (((d[2] & 0xFF) << 8) | (d[3] & 0xFF)));
				encrypted = d[1] == 1;
				if (encrypted) {
					// The receptor encrypts toward the panel with the key the panel sent, not the
					// one the panel sends under.
					body = aes(Cipher.DECRYPT_MODE, "AES/ECB/PKCS5Padding", PANEL_KEY, body);
				}
				// A longer body carries a command, and it must be the expected one; a shorter one
				// is a low ack, skipped unless LOW_ACK was asked for.
				if (body.length > 2) {
					assertEquals(command, ((body[2] & 0xFF) << 8) | (body[3] & 0xFF));
					return body;
				}
				if (command == LOW_ACK) {
					return body;
				}
			}
		}

		@Override
		public void close() {
			socket.close();
		}
	}
}
