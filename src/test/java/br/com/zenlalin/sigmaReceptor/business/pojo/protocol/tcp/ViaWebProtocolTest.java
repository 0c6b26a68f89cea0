/*
 * Drives VIAWEB receptors by connecting to their receiver port as panels would, writing ASCII
 * records ended by #END# and reading back EXEC commands and answer lines. It then checks the rows
 * left in DBCENTRAL, ASSOC_CENTRAL_PAINEL, RECEPCAO, FALHA_AUTENTIC_GPRS, RESPOSTA_GPRS and
 * COMANDO_GPRS_MY_SECURITY. The @BeforeAll seeds six centrals and starts one shared receptor
 * through start; the relaunch test builds its own on other ports and finalizes it. Database
 * effects are checked with await, which polls until the expected row count appears or the given
 * seconds run out.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// ViaWeb panels (records made here as ViaWebProtocol reads them) reaching VIAWEB receptors through the receiver stand-in
// that ViaWebMonitoringThread launches
class ViaWebProtocolTest {

	/**
	 * Company of every seeded central and of each receptor built by start.
	 */
	private static final long COMPANY = 3201;
	private static int port;
	/**
	 * Port of the shared receptor's receiver, the one the panel sockets connect to.
	 */
	private static int viawebPort;

	@BeforeAll
	static void startReceptor() throws Exception {
		DatabaseTestSupport.open();
		Config.setConfig(new SigmaSettingsFacade().get());
		sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'ViaWeb')");
		// panel ISEP A00n: central 7A0n (CD_CLIENTE 32010n); 7A02 is linked to the panel of 7A01
		for (int n = 1; n <= 6; n++) {
			// Central 2 gets no IMEI and points at CD_CLIENTE 320101, so in panelOnlineAndOffline
			// it goes online and offline together with panel A001.
			sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI,"
					+ " CD_CLIENTE_PAINEL_ASSOCIADO) VALUES (32010" + n + ", '7A0" + n + "', " + COMPANY + ", '01', 1, 20, "
					+ (n == 2 ? "NULL, 320101)" : "'A00" + n + "', NULL)"));
		}
		port = freePort();
		viawebPort = freePort();
		start(port, viawebPort);
	}

	@Test
	void receiverIsRelaunchedWhenItDies() throws Exception {
		// Separate ports and a separate receptor, so killing this receiver leaves the shared one
		// running.
		int receptorPort = freePort();
		int receiverPort = freePort();
		Receptor receptor = start(receptorPort, receiverPort);
		try (Socket panel = connect(receiverPort)) {
			send(panel, "ATRPC001#END#");
			assertEquals("C001#0\n", readLine(panel));
		}
		// The receiver is a child process of this JVM with the receiver port as one whole
		// argument; List.of over the argument array makes contains an exact element match.
		ProcessHandle receiver = ProcessHandle.current().children()
				.filter(p -> p.info().arguments().map(a -> List.of(a).contains(String.valueOf(receiverPort))).orElse(false))
				.findFirst().orElseThrow();
		receiver.destroy();
		String events = "SELECT NM_EVENTO, CD_CENTRAL, NU_PARTICAO FROM RECEPCAO WHERE NU_PORTA = " + receptorPort + " ORDER BY CD_RECEPCAO";
		// Its death and relaunch show up as EXVW and RXVW events for account 0000, partition 01,
		// at this receptor's port; up to 90 s is allowed for both rows.
		assertEquals(List.of("EXVW 0000 01", "RXVW 0000 01"), await(events, 2, 90));
		try (Socket panel = connect(receiverPort)) {
			send(panel, "ATRPC001#END#");
			assertEquals("C001#0\n", readLine(panel));
		}
		// Stops the extra receptor before the test ends.
		new ReceptorFacade().finalizeReceptor(receptor);
	}

	@Test
	void panelOnlineAndOffline() throws Exception {
		// The association for 320101 starts disconnected at the shared receptor's port.
		sql("INSERT INTO ASSOC_CENTRAL_PAINEL (NM_SENHA, NU_PORTA, CD_CLIENTE, ST_CONEXAO) VALUES ('1', " + port + ", 320101, 0)");
		String status = "SELECT CD_CLIENTE, STCONEXAOGPRS, NU_PORTA_GPRS, CD_RECEPTOR_GPRS_INSTANCE FROM DBCENTRAL WHERE CD_CLIENTE IN (320101, 320102)";
		String association = "SELECT ST_CONEXAO FROM ASSOC_CENTRAL_PAINEL WHERE CD_CLIENTE = 320101";
		// Tail of an online row: status 1, the receptor port, and the hash id from
		// DatabaseTestSupport.open() as CD_RECEPTOR_GPRS_INSTANCE.
		String online = " 1 " + port + " " + DatabaseTestSupport.open().getHashId();
		try (Socket panel = connect(viawebPort)) {
			// STON for A001 marks 320101 and its linked 320102 online and sets the association to
			// 1.
			send(panel, "STONA001#END#");
			assertEquals(List.of("320101" + online, "320102" + online), await(status + " AND STCONEXAOGPRS = 1 ORDER BY CD_CLIENTE", 2, 5));
			assertEquals(List.of("1"), DatabaseTestSupport.rows(association));
			// STOF sets the association back to 0 and both centrals offline.
			send(panel, "STOFA001#END#");
			assertEquals(List.of("0"), await(association + " AND ST_CONEXAO = 0", 1, 5));
			assertEquals(2, DatabaseTestSupport.rows(status + " AND STCONEXAOGPRS = 0").size());
		}
	}

	@Test
	void unknownPanelsAndErrorsAreRecordedAsFailures() throws Exception {
		try (Socket panel = connect(viawebPort)) {
			// B999 has no central, so its STON is answered NOTAUTHENTICATED and recorded as a type
			// 1 failure.
			send(panel, "STONB999#END#");
			assertEquals("REMOB999#NOTAUTHENTICATED\n", readLine(panel));
			// Two records in one write; only B998 joins B999 in the expected failures, so the B997
			// error with text 'Sem dados' leaves no row.
			send(panel, "ER00B997#Sem dados#END#ER00B998#Falha#END#");
			assertEquals(List.of("B998 1", "B999 1"), await("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE NU_PORTA = " + port
					+ " AND IMEI LIKE 'B99%' ORDER BY IMEI", 2, 5));
		}
	}

	@Test
	void contactIdEventsAreStored() throws Exception {
		try (Socket panel = connect(viawebPort)) {
			// after '#': 10 characters the receptor skips, account, event, partition, auxiliary
			send(panel, "STONA003#END#EV00A003#00000000007A03E13002005#END#EV00A003#00000000007A99E13001001#END#");
			assertEquals(List.of("7A03 E130 02 005"), await("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO"
					+ " WHERE NU_PORTA = " + port + " AND CD_CENTRAL LIKE '7A%'", 1, 5));
			// an account that is not the panel's is refused
			assertEquals(List.of("7A99 3"), await("SELECT CD_CENTRAL, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE IMEI = 'A003'", 1, 5));
			// The refused record is also kept in EVENTO_RECUSADO.
			assertEquals(1, await("SELECT NM_RECEBIDO FROM EVENTO_RECUSADO WHERE NU_PORTA = " + port + " AND NM_RECEBIDO LIKE '%7A99%'", 1, 5).size());
		}
	}

	@Test
	void associationPasswordRequestAndChange() throws Exception {
		try (Socket panel = connect(viawebPort)) {
			send(panel, "ATRPA005#END#");
			assertEquals("A005#0\n", readLine(panel));
			String association = "SELECT NU_PORTA, NM_SENHA, ST_CONEXAO FROM ASSOC_CENTRAL_PAINEL WHERE CD_CLIENTE = 320105";
			// The new password lands on the association row of 320105 at the receptor port with
			// status 1; the second change overwrites it in that single row.
			send(panel, "ATCPA005#4321#END#");
			assertEquals("A005#0\n", readLine(panel));
			assertEquals(List.of(port + " 4321 1"), DatabaseTestSupport.rows(association));
			send(panel, "ATCPA005#8765#END#");
			assertEquals("A005#0\n", readLine(panel));
			assertEquals(List.of(port + " 8765 1"), DatabaseTestSupport.rows(association));
		}
	}

	@Test
	void desktopCommands() throws Exception {
		try (Socket panel = online("A004")) {
			// Looked up by ISEP A004 under COMPANY.
			Central central = new GPRSFacade().getCentralsByImei("A004", COMPANY).get(0);
			GPRSDelegate delegate = new GPRSDelegate();
			// arm partition 1 with password 6543 (BCD 65 43: the first byte is an 'e')
			delegate.sendCommandViaWeb(MySecurityCommandType.ARM.getCommandCode(), 1, central, "6543");
			new GPRSFacade().processGPRSReceiveidEvents();
			// 17 bytes: EXEC, A004 and # take 9, then 7 command bytes and the newline.
			assertArrayEquals(exec("A004", 0x05, 0x06, 0x10, 0x01, 0x04, 0x65, 0x43), read(panel, 17));
			// The answer to the arm is followed by a partition status request.
			send(panel, co("A004", 0x05, 0x06, 0x00, 0x00));
			assertArrayEquals(exec("A004", 0x05, 0x32, 0x00, 0x01, 0x00, 0x01, 0x00, 0x08), read(panel, 18));
			// Partitions 1, 2 and 3 carry 1, 0 and 2, which the expected message reads as Armed,
			// Disarmed and Alarm triggered.
			send(panel, co("A004", 0x0E, 0x32, 0, 0, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0));
			List<String> answers = await("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 320104 ORDER BY ID", 2, 10);
			assertTrue(answers.get(0).endsWith("Command executed successfully"), answers.get(0));
			assertTrue(answers.get(1).contains("Partition 1: Armed\n  Partition 2: Disarmed\n  Partition 3: Alarm triggered"), answers.get(1));

			// PGM 2 on: the number of sirens (system info) comes before the PGM status
			delegate.sendCommandViaWeb(MySecurityCommandType.PGM_ACTIVATE.getCommandCode(), 2, central, "6543");
			new GPRSFacade().processGPRSReceiveidEvents();
			assertArrayEquals(exec("A004", 0x04, 0x06, 0x30, 0x02, 0x00, 0x00), read(panel, 16));
			send(panel, co("A004", 0x05, 0x06, 0x00, 0x00));
			assertArrayEquals(exec("A004", 0x01, 0x20, 0x00, 0x00), read(panel, 14));
			send(panel, co("A004", 0x0E, 0x20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1));
			assertArrayEquals(exec("A004", 0x05, 0x31, 0x00, 0x01, 0x00, 0x01, 0x00, 0x80), read(panel, 18));
			// one siren, then PGM 1 off and PGM 2 on, five bytes each
			send(panel, co("A004", 0x12, 0x31, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0));
			// The PGM command brings the answers to four, the last of them listing the PGM states.
			answers = await("SELECT MENSAGEM FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 320104 ORDER BY ID", 4, 10);
			assertTrue(answers.get(3).endsWith("PGM 1 closed\n  PGM 2 open"), answers.get(3));
		}
	}

	@Test
	void mySecurityCommands() throws Exception {
		try (Socket panel = online("A006")) {
			// inhibit zone 2 and arm partition 1: inhibit, arm, partition status, zone status
			sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NU_ZONES, NM_PASSWORD) VALUES (320106, 8, 1, '2', '1234')");
			new MySecurityCommandFacade().sendPendingCommands();
			new GPRSFacade().processGPRSReceiveidEvents();
			// The first EXEC inhibits zone 2; the password 1234 then goes as the BCD bytes 12 34
			// in the arm.
			assertArrayEquals(exec("A006", 0x03, 0x06, 0x11, 0x00, 0x02), read(panel, 15));
			send(panel, co("A006", 0x05, 0x06, 0x00, 0x00));
			assertArrayEquals(exec("A006", 0x05, 0x06, 0x10, 0x01, 0x04, 0x12, 0x34), read(panel, 17));
			send(panel, co("A006", 0x05, 0x06, 0x00, 0x00));
			assertArrayEquals(exec("A006", 0x05, 0x32, 0x00, 0x01, 0x00, 0x01, 0x00, 0x08), read(panel, 18));
			send(panel, co("A006", 0x0E, 0x32, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0));
			assertArrayEquals(exec("A006", 0x05, 0x30, 0x00, 0x00, 0x00, 0x01, 0x00, 0xFF), read(panel, 18));
			// zone 1 open, zone 2 inhibited, then a word the receptor drops
			send(panel, co("A006", 0x0A, 0x30, 0, 0, 0, 0, 0x01, 0x04, 0, 0));
			// The type 8 row gets its JSON answer once the zone status is in.
			JsonNode inhibit = response(8);
			assertEquals(1, inhibit.get("partitions").get(0).get("status").asInt());
			assertTrue(inhibit.get("zones").get(0).get("opened").asBoolean());
			assertTrue(inhibit.get("zones").get(1).get("inhibited").asBoolean() && inhibit.get("zones").get(1).get("worked").asBoolean());

			// disarm: partition status only, the zones come from the cache of the last zone status
			sql("INSERT INTO COMANDO_GPRS_MY_SECURITY (CD_CLIENTE, TP_COMANDO, NU_PARTICAO, NM_PASSWORD) VALUES (320106, 0, 1, '1234')");
			new MySecurityCommandFacade().sendPendingCommands();
			new GPRSFacade().processGPRSReceiveidEvents();
			// Disarm is the same command with 0x20 where arm has 0x10.
			assertArrayEquals(exec("A006", 0x05, 0x06, 0x20, 0x01, 0x04, 0x12, 0x34), read(panel, 17));
			send(panel, co("A006", 0x05, 0x06, 0x00, 0x00));
			assertArrayEquals(exec("A006", 0x05, 0x32, 0x00, 0x01, 0x00, 0x01, 0x00, 0x08), read(panel, 18));
			send(panel, co("A006", 0x0E, 0x32, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
			JsonNode disarm = response(0);
			assertEquals("DISARMED", disarm.get("partitions").get(0).get("descriptionTag").asText());
			assertEquals(2, disarm.get("zones").size());
			assertFalse(disarm.get("zones").get(1).get("inhibited").asBoolean());
		}
	}

	private static JsonNode response(int commandType) throws Exception {
		// Parses with Jackson the first answered row of central 320106 with the given command
		// type, waiting up to 5 s; if none arrives, get(0) throws.
		return new ObjectMapper().readTree(await("SELECT NM_RESPOSTA FROM COMANDO_GPRS_MY_SECURITY WHERE CD_CLIENTE = 320106 AND TP_COMANDO = "
				+ commandType + " AND NM_RESPOSTA IS NOT NULL", 1, 5).get(0));
	}

	private static Receptor start(int receptorPort, int receiverPort) throws Exception {
		// Builds a VIAWEB receptor for COMPANY with the given receptor and receiver ports and a
		// receiver password, and initializes it; the returned receptor is what finalizeReceptor
		// takes later.
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.VIAWEB);
		receptor.setPort(receptorPort);
		receptor.setName("ViaWeb");
		receptor.setCompany(new Company(COMPANY, "ViaWeb"));
		receptor.setViawebPort(receiverPort);
		receptor.setViawebPassword("secret");
		new ReceptorFacade().initializeReceptor(receptor, TOUpdateInterface.createInstance(null));
		return receptor;
	}

	private static Socket online(String isep) throws Exception {
		// Sends STON for the ISEP and waits up to 5 s for its central to be marked connected, so
		// later steps start from a connected central; the caller closes the socket.
		Socket panel = connect(viawebPort);
		send(panel, "STON" + isep + "#END#");
		await("SELECT CD_CLIENTE FROM DBCENTRAL WHERE IMEI = '" + isep + "' AND STCONEXAOGPRS = 1", 1, 5);
		return panel;
	}

	// "EXEC" ISEP "#" command bytes "\n"
	private static byte[] exec(String isep, int... command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(("EXEC" + isep + "#").getBytes(StandardCharsets.US_ASCII));
		for (int b : command) {
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each value up to 0xFF
			// becomes one byte.
			out.write(b);
		}
		out.write('\n');
		return out.toByteArray();
	}

	// "CO00" ISEP "#" the answer's bytes (length, command, ...) as hex 16-bit words, low byte first, joined by '-'
	private static String co(String isep, int... bytes) {
		StringJoiner words = new StringJoiner("-");
		for (int i = 0; i < bytes.length; i += 2) {
			// Pairs bytes[i] and bytes[i + 1] into a word printed high byte first, e.g. 05 06
			// gives 0605 and the record CO00A004#0605-0000#END#; an odd byte count makes bytes[i +
			// 1] run past the array.
			words.add(String.format("%02X%02X", bytes[i + 1], bytes[i]));
		}
		return "CO00" + isep + "#" + words + "#END#";
	}

	private static int freePort() throws Exception {
		// Port 0 lets the OS pick a free port, released when the socket closes and then returned.
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	// the receiver is launched 5 s after the receptor starts
	private static Socket connect(int port) throws Exception {
		// Refused connections are retried up to 200 more times 100 ms apart, about 20 s in all,
		// then rethrown; other exceptions propagate at once, and each socket gets a 15 s read
		// timeout.
		for (int tries = 0;; tries++) {
			try {
				Socket socket = new Socket("localhost", port);
				socket.setSoTimeout(15000);
				return socket;
			} catch (ConnectException e) {
				if (tries == 200) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static void send(Socket socket, String records) throws Exception {
		// ISO-8859-1 turns each char below 256 into one byte.
		socket.getOutputStream().write(records.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static byte[] read(Socket socket, int length) throws Exception {
		// readNBytes blocks until length bytes arrive, returns fewer only at end of stream, and
		// the 15 s read timeout throws otherwise.
		return socket.getInputStream().readNBytes(length);
	}

	private static String readLine(Socket socket) throws Exception {
		StringBuilder line = new StringBuilder();
		// The newline is appended before the loop checks for it, so the line keeps its '\n', e.g.
		// C001#0\n; at end of stream whatever was read is returned without one.
		for (int c = 0; c != '\n' && (c = socket.getInputStream().read()) >= 0;) {
			line.append((char) c);
		}
		return line.toString();
	}

	// the rows, waiting up to the given seconds for the expected number
	private static List<String> await(String query, int rows, int seconds) throws Exception {
		List<String> result = new ArrayList<>();
		// The first try runs at once and later ones 100 ms apart, up to seconds * 10 tries (50 for
		// 5 s); the last rows are returned even if the count never matched, so the caller's
		// assertion shows them, and zero seconds gives an empty list.
		for (int tries = 0; tries < seconds * 10 && result.size() != rows; tries++) {
			Thread.sleep(tries == 0 ? 0 : 100);
			result = DatabaseTestSupport.rows(query);
		}
		return result;
	}
}
