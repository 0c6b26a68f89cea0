/*
 * Exercises two TCP receptors, ReceptorType.PEGASUS on port v1 and PEGASUS_V2_TCP on port v2, by
 * playing the module's side over sockets with frames built by the helpers at the end. Setup
 * registers one company with centrals 150101 to 150103 for v1 and 150104 to 150106 for v2, then
 * starts both receptors once for the whole class. Each test identifies a module, sends events or
 * status and reads the receptor's bytes, then checks the rows left in RECEPCAO, DBCENTRAL,
 * ASSOC_CENTRAL_PEGASUS, FALHA_AUTENTIC_GPRS and BUFFER_COMANDOS_GPRS. Desktop commands are queued
 * with command and pushed out by facade.processCommandsInBuffer followed by
 * processGPRSReceiveidEvents.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.connect;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.send;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.shown;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.startTcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.delegate.GPRSDelegate;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.CRC16;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Pegasus modules (frames made here) on a PEGASUS and a PEGASUS_V2_TCP receptor
class PegasusProtocolsTest {

	/**
	 * Client codes are 15010 plus the central number and ID_CENTRAL is 150 plus it, so central 2
	 * is client 150102 with account 1502, the account its Contact ID frames carry.
	 */
	private static final long COMPANY = 1501;
	/**
	 * Listening ports of the two receptors, filled in by startTcp in start.
	 */
	private static int v1;
	private static int v2;
	/**
	 * Shared by every test; its buffer and event processing are what move queued commands onto the
	 * sockets.
	 */
	private static final GPRSFacade facade = new GPRSFacade();

	@BeforeAll
	static void start() throws Exception {
		DatabaseTestSupport.open();
		// Loads the stored settings into Config before any receptor starts.
		Config.setConfig(new SigmaSettingsFacade().get());
		sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (" + COMPANY + ", 'Pegasus')");
		// The v1 centrals get TP_RECEPTORA_GPRS 4 and a 20-digit IMEI; the v2 ones get 16 and a
		// 14-digit IMEI such as 15040000000001, the form moduleId produces.
		for (int i = 1; i <= 3; i++) {
			sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, CTRL_CENTRAL, TP_RECEPTORA_GPRS, IMEI)"
					+ " VALUES (15010" + i + ", '150" + i + "', " + COMPANY + ", '01', 1, 1, 4, '" + imei(i) + "')");
		}
		for (int i = 4; i <= 6; i++) {
			sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO, STLIBERACAOIMEI, CTRL_CENTRAL, TP_RECEPTORA_GPRS, IMEI)"
					+ " VALUES (15010" + i + ", '150" + i + "', " + COMPANY + ", '01', 1, 1, 16, '150" + i + "0000000001')");
		}
		TOUpdateInterface.createInstance(null);
		v1 = startTcp(ReceptorType.PEGASUS, COMPANY);
		v2 = startTcp(ReceptorType.PEGASUS_V2_TCP, COMPANY);
	}

	// identification: an unknown IMEI is recorded as a failure, a known one connects its account and restores the GPRS timeout
	@Test
	void v1Identification() throws Exception {
		try (Socket unknown = connect(v1)) {
			// Unknown IMEI 15010000000000000009: the module is still acknowledged, and only the
			// failure table records it.
			send(unknown, identification(9));
			assertEquals(0x06, unknown.getInputStream().read());
		}
		assertEquals(List.of(imei(9) + " 1"), query("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_EMPRESA = " + COMPANY, 1));

		// Opens an association with code 2 for this client; the known identification below must
		// delete it while also writing the R350 restore.
		sql("INSERT INTO ASSOC_CENTRAL_PEGASUS (CD_CLIENTE, CD_PEGASUS, DT_ULTIMA_GERACAO) VALUES (150101, 2, GETDATE())");
		try (Socket module = connect(v1)) {
			send(module, identification(1));
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of("1"), query("SELECT STCONEXAOGPRS FROM DBCENTRAL WHERE CD_CLIENTE = 150101"
					+ " AND DT_ULTIMA_COMUNICACAO_VIA_GPRS IS NOT NULL", 1));
			assertEquals(List.of("R350 001"), query("SELECT NM_EVENTO, NU_AUXILIAR FROM RECEPCAO WHERE CD_CENTRAL = '1501'", 1));
			assertEquals(List.of(), rows("SELECT CD_PEGASUS FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = 150101"));
		}
	}

	// Contact ID event with the tamper bit (the account's own tamper code); keep-alives store the signal, raise then restore mains failure
	@Test
	void v1EventsAndKeepAlive() throws Exception {
		sql("UPDATE DBCENTRAL SET FG_PEGASUS_ATIVO = 1 WHERE CD_CLIENTE = 150102",
				"INSERT INTO PEGASUS_CENTRAL (CD_PEGASUS, CD_CENTRAL, NM_EVENTO, NU_FREQUENCIA, FG_ATIVO) VALUES (17, 150102, '138', 0, 1)");
		try (Socket module = connect(v1)) {
			send(module, identification(2));
			assertEquals(0x06, module.getInputStream().read());
			// account 1502, 18, qualifier 1, event 130, partition 01, zone 003; byte 2 bit 0: tamper
			send(module, frame(0x02, 0, 1, 0, 0, 0, 0x15, 0x02, 0x18, 0x11, 0x30, 0x01, 0x00, 0x30));
			assertEquals(0x06, module.getInputStream().read());
			// The tamper bit adds a second event whose code 138 comes from the PEGASUS_CENTRAL row
			// inserted above, reported on zone 001.
			assertEquals(List.of("E130 01 003", "E138 01 001"), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO"
					+ " WHERE CD_CENTRAL = '1502' ORDER BY CD_RECEPCAO", 2));

			// byte 0: keep-alive (..101), line present; byte 1 bit 1: mains present; signal 20; battery 160 x 0.075 V
			send(module, frame(0x85, 0x02, 20, 160));
			assertEquals(0x06, module.getInputStream().read());
			// With the mains bit cleared, the receptor opens association 12 and restores nothing
			// yet.
			send(module, frame(0x85, 0x00, 21, 160));
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of("12"), query("SELECT CD_PEGASUS FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = 150102", 1));
			// Mains back: association 12 is closed, E301 and R301 follow the two Contact ID
			// events, and this last keep-alive's signal, 22, is the one stored.
			send(module, frame(0x85, 0x02, 22, 160));
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of("E130", "E138", "E301", "R301"), query("SELECT NM_EVENTO FROM RECEPCAO WHERE CD_CENTRAL = '1502'"
					+ " ORDER BY CD_RECEPCAO", 4));
			assertEquals(List.of(), query("SELECT CD_PEGASUS FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = 150102", 0));
			assertEquals(List.of("22"), rows("SELECT NU_NIVEL_SINAL_GPRS FROM DBCENTRAL WHERE CD_CLIENTE = 150102"));
		}
	}

	// desktop command through the buffer: 0x80, the module asks, the framed command, ACK; a file in 256-byte chunks
	@Test
	void v1Commands() throws Exception {
		try (Socket module = connect(v1)) {
			send(module, identification(3));
			assertEquals(0x06, module.getInputStream().read());
			// The restart command is queued in BUFFER_COMANDOS_GPRS; the two facade calls then
			// make the receptor announce it with 0x80 on this socket.
			command(150103, "7;false;0;;0", null, ReceptorType.PEGASUS);
			facade.processCommandsInBuffer();
			facade.processGPRSReceiveidEvents();
			assertEquals(0x80, module.getInputStream().read());
			// 0x04 is the module asking for the pending command.
			send(module, new byte[] { 0x04 });
			int crc = CRC16.compute(new byte[] { 0x04, 0x03, 0, 0 }, 0xFFFF); // restart: 04, id 03, no text, CRC-16/MODBUS
			assertArrayEquals(new byte[] { 0x04, 0x03, 0, 0, (byte) crc, (byte) (crc >> 8) }, module.getInputStream().readNBytes(6));
			// The module's ACK is answered with ACK, and the buffered command is then gone.
			send(module, new byte[] { 0x06 });
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of(), query("SELECT NM_COMANDO FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 150103", 0));

			File file = Files.createTempFile("pegasus", ".bin").toFile();
			byte[] content = new byte[512];
			// The last byte is set so the two 256-byte chunks differ, and a swapped or repeated
			// chunk fails the comparison.
			content[511] = 9;
			Files.write(file.toPath(), content);
			command(150103, "8;false;0;;0", file, ReceptorType.PEGASUS);
			facade.processCommandsInBuffer();
			facade.processGPRSReceiveidEvents();
			assertEquals(0x80, module.getInputStream().read());
			send(module, new byte[] { 0x04 });
			String announced = file.getName() + ";512;" + Utils.calculateCRC16(content); // id 08, length as two decimal pairs
			// A four-byte header, the announced text, then two trailing bytes that are read but
			// not compared.
			byte[] download = module.getInputStream().readNBytes(4 + announced.length() + 2);
			// The text length is split in decimal: 123 characters, for example, would go as 23
			// then 1.
			assertArrayEquals(new byte[] { 0x04, 0x08, (byte) (announced.length() % 100), (byte) (announced.length() / 100) },
					Arrays.copyOf(download, 4));
			assertEquals(announced, new String(download, 4, announced.length()));
			// 512 bytes at 256 per chunk: each ACK draws the next chunk, two in all.
			for (int chunk = 0; chunk < 2; chunk++) {
				send(module, new byte[] { 0x06 });
				assertArrayEquals(Arrays.copyOfRange(content, chunk * 256, chunk * 256 + 256), module.getInputStream().readNBytes(256));
			}
			// A third ACK after the last chunk gets ACK back and ends the transfer.
			send(module, new byte[] { 0x06 });
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of(), query("SELECT NM_COMANDO FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 150103", 0));
		}
	}

	// data packets: the ID area authenticates (an unknown one is a failure), events, messages, signal and carrier are stored,
	// status areas raise and restore the virtual events; every packet is acknowledged, also one longer than 255 bytes
	@Test
	void v2DataPackets() throws Exception {
		try (Socket unknown = connect(v2)) {
			// The module ID area spells 15990000000001, which has no central: the packet is still
			// acknowledged and recorded as failure type 1.
			send(unknown, v2Data(moduleId(1599)));
			assertEquals(0x06, unknown.getInputStream().read());
		}
		assertEquals(List.of("15990000000001 1"), query("SELECT IMEI, TP_FALHA FROM FALHA_AUTENTIC_GPRS WHERE CD_EMPRESA = " + COMPANY
				+ " AND IMEI LIKE '1599%'", 1));

		try (Socket module = connect(v2)) {
			// Byte 0 is the SIM index and bytes 1 to 13 the carrier name, 14 bytes in all.
			byte[] operator = new byte[14];
			System.arraycopy("Carrier 15 BR".getBytes(), 0, operator, 1, 13); // SIM 0, 13 characters
			// areas: id LSB-MSB, length, content; event: account 1504, 18, 1 130 (E130), partition 01, zone 003
			send(module, v2Data(moduleId(1504), area(0x1F, 0x15, 0x04, 0x18, 0x11, 0x30, 0x01, 0x00, 0x30), area(0x12, 0), area(0x15, 5),
					area(0x06, operator), area(0x2D, 0, 35, 20, 99, 1, 23, 45, 67, 0x80), area(0x33, 3)));
			// One packet feeds every handler: area 0x12 at 0 and area 0x15 at 5 raise E301 and
			// E355 and open associations 9 and 12, 5 is stored as the signal, and area 0x33 gives
			// timezone 3.
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of("E130 01 003", "E301 01 001", "E355 01 001"), query("SELECT NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO"
					+ " WHERE CD_CENTRAL = '1504' ORDER BY NM_EVENTO", 3));
			assertEquals(List.of("9", "12"), rows("SELECT CD_PEGASUS FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = 150104 ORDER BY 1"));
			assertEquals(List.of("1 5 Carrier 15 BR"), rows("SELECT STCONEXAOGPRS, NU_NIVEL_SINAL_GPRS, O.NM_OPERADORA FROM DBCENTRAL C"
					+ " JOIN OPERADORA_CELULAR O ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR WHERE CD_CLIENTE = 150104"));
			assertTrue(shown("15040000000001: SIM card 0 carrier: Carrier 15 BR"));
			assertTrue(shown("15040000000001: SIM card 0 IMEI: 352099012345678")); // seven bytes of two digits, the fifteenth in the high nibble
			assertTrue(shown("15040000000001: Timezone 3"));

			// 300 bytes of an area no one reads first: the length's high byte counts
			send(module, v2Data(area(0xFF, new byte[250]), area(0xFE, new byte[40]), area(0x12, 1), area(0x15, 20)));
			// There is no module ID area this time, so the identification of the previous packet
			// on this socket still holds; the receptor has to use the length's high byte to reach
			// areas 0x12 at 1 and 0x15 at 20, which restore both events and close both
			// associations.
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of("R301", "R355"), query("SELECT NM_EVENTO FROM RECEPCAO WHERE CD_CENTRAL = '1504' AND NM_EVENTO LIKE 'R%'"
					+ " ORDER BY NM_EVENTO", 2));
			assertEquals(List.of(), query("SELECT CD_PEGASUS FROM ASSOC_CENTRAL_PEGASUS WHERE CD_CLIENTE = 150104", 0));
		}
	}

	// the eight command kinds from the desktop: 0x80, the module's confirmation, the command (length, data area padded to 16,
	// CRC16-CCITT, LSB first), ACK answered with ACK, NACK; a confirmation on an older socket of the module sends the command pending
	@Test
	void v2Commands() throws Exception {
		// Hex of the 14-byte text written into two of the commands.
		String hostPort = Utils.toHexString("localhost:5000".getBytes());
		// Nine command strings, each sent as the bytes its hex spells; the last repeats the first
		// so it can go to the newer socket.
		String[] commands = { "048000", "05800400000001", "06800E" + hostPort, "088000", "0980020100", "0A800F00" + hostPort, "0B800100",
				"0C8000", "048000" };
		// Two sockets for the same module; the second only identifies just before command 8.
		try (Socket module = connect(v2); Socket newer = connect(v2)) {
			send(module, v2Data(moduleId(1505)));
			assertEquals(0x06, module.getInputStream().read());
			for (int i = 0; i < commands.length; i++) {
				if (i == 8) {
					send(newer, v2Data(moduleId(1505)));
					assertEquals(0x06, newer.getInputStream().read());
				}
				// For command 8 the 0x80 and the command go to the newer socket, while the
				// confirmation below is still sent on the older one.
				Socket asked = i == 8 ? newer : module;
				command(150105, commands[i], null, ReceptorType.PEGASUS_V2_TCP);
				facade.processCommandsInBuffer();
				facade.processGPRSReceiveidEvents();
				assertEquals(0x80, asked.getInputStream().read());
				// The confirmation always goes on the older socket: 4, then three zero bytes.
				send(module, new byte[] { 4, 0, 0, 0 });
				// The command bytes are padded with zeros to a multiple of 16: 048000 is 3 bytes
				// and becomes 16, while 06800E plus the 14 hex-coded bytes is 17 and becomes 32.
				byte[] data = Arrays.copyOf(Utils.hexToByteArray(commands[i]), (commands[i].length() / 2 + 15) / 16 * 16);
				ByteArrayOutputStream expected = new ByteArrayOutputStream();
				// The length byte counts the data plus the two CRC bytes, for example 18 for 16
				// bytes of data; the second byte stays zero because no command here passes 253.
				expected.writeBytes(new byte[] { (byte) (data.length + 2), 0 });
				expected.writeBytes(data);
				// The CRC covers the length and data and is appended low byte first.
				int crc = Utils.calculateCRC16(expected.toByteArray());
				expected.writeBytes(new byte[] { (byte) crc, (byte) (crc >> 8) });
				assertArrayEquals(expected.toByteArray(), asked.getInputStream().readNBytes(expected.size()));
				// Even commands are acknowledged and the receptor answers ACK; odd ones get NACK
				// and nothing is read back, yet the buffer row is gone in both cases.
				send(asked, new byte[] { (byte) (i % 2 == 0 ? 0x06 : 0x15), 0, 0, 0 });
				if (i % 2 == 0) {
					assertEquals(0x06, asked.getInputStream().read());
				}
				assertEquals(List.of(), query("SELECT NM_COMANDO FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 150105", 0));
			}
		}
	}

	// a file to the module (download file, 0x8001): the command's ACK starts blocks of index, length, content and CRC16-CCITT,
	// the first also with the file's length and CRC-32; the last block's ACK is answered with ACK
	@Test
	void v2FileDownload() throws Exception {
		File file = Files.createTempFile("pegasus", ".cfg").toFile();
		byte[] content = "server=monitoring.example.com:5000\n".repeat(9).getBytes(); // 315 bytes
		Files.write(file.toPath(), content);
		CRC32 crc32 = new CRC32();
		crc32.update(content);
		// CRC-32 of the whole file, sent low byte first in the first block's header.
		long fileCrc = crc32.getValue();
		try (Socket module = connect(v2)) {
			send(module, v2Data(moduleId(1506)));
			assertEquals(0x06, module.getInputStream().read());
			// The name config.cfg, ten bytes, is hex-coded after 01800A, and the file itself
			// travels with the command.
			command(150106, "01800A" + Utils.toHexString("config.cfg".getBytes()), file, ReceptorType.PEGASUS_V2_TCP);
			facade.processCommandsInBuffer();
			facade.processGPRSReceiveidEvents();
			assertEquals(0x80, module.getInputStream().read());
			send(module, new byte[] { 4, 0, 0, 0 });
			assertEquals(18, module.getInputStream().readNBytes(20)[0]); // the framed command, 16 bytes of data
			// Block 0 holds index 0 0 and length 250: the file length as four bytes (315 is 0x3B
			// 0x01 0 0), four CRC-32 bytes, and 242 bytes of content. Block 1 holds index 1 0 and
			// length 315 - 242 = 73 for the rest.
			byte[][] headers = { { 0, 0, (byte) 250, (byte) content.length, (byte) (content.length >> 8), 0, 0, (byte) fileCrc,
					(byte) (fileCrc >> 8), (byte) (fileCrc >> 16), (byte) (fileCrc >> 24) }, { 1, 0, (byte) (content.length - 242) } };
			for (int block = 0; block < 2; block++) {
				ByteArrayOutputStream expected = new ByteArrayOutputStream();
				expected.writeBytes(headers[block]);
				expected.writeBytes(Arrays.copyOfRange(content, block * 242, block == 0 ? 242 : content.length));
				int crc = Utils.calculateCRC16(expected.toByteArray());
				expected.writeBytes(new byte[] { (byte) crc, (byte) (crc >> 8) });
				// Each ACK draws the next block; the CRC16 covers index, length and content.
				send(module, new byte[] { 6, 0, 0, 0 });
				assertArrayEquals(expected.toByteArray(), module.getInputStream().readNBytes(expected.size()));
			}
			// The ACK of the last block is answered with ACK.
			send(module, new byte[] { 6, 0, 0, 0 });
			assertEquals(0x06, module.getInputStream().read());
			assertEquals(List.of(), query("SELECT NM_COMANDO FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 150106", 0));
		}
	}

	private static byte[] moduleId(int prefix) {
		// For example, 1504 gives bytes 15, 04, 0, 0, 0, 0, 1, read as the 14 digits
		// 15040000000001.
		return area(0x01, prefix / 100, prefix % 100, 0, 0, 0, 0, 1);
	}

	/**
	 * Each int is cut to its low byte.
	 */
	private static byte[] area(int id, int... content) {
		byte[] bytes = new byte[content.length];
		for (int i = 0; i < content.length; i++) {
			bytes[i] = (byte) content[i];
		}
		return area(id, bytes);
	}

	private static byte[] area(int id, byte[] content) {
		// Byte 1, the id's high byte, stays zero; the length takes a single byte, so content over
		// 255 bytes would wrap, and the largest here is 250.
		byte[] area = new byte[3 + content.length];
		area[0] = (byte) id;
		area[2] = (byte) content.length;
		System.arraycopy(content, 0, area, 3, content.length);
		return area;
	}

	// type 1 (data), a byte no one reads, the length of the areas and CRC (LSB-MSB), the areas, CRC16-CCITT
	private static byte[] v2Data(byte[]... areas) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] area : areas) {
			body.writeBytes(area);
		}
		// The length covers the areas plus the two CRC bytes; for example, areas of 253, 43, 4 and
		// 4 bytes give 306, sent as 0x32 then 0x01.
		int length = body.size() + 2;
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.writeBytes(new byte[] { 1, 0, (byte) length, (byte) (length >> 8) });
		packet.writeBytes(body.toByteArray());
		// The CRC covers type, spare byte, length and areas.
		int crc = Utils.calculateCRC16(packet.toByteArray());
		packet.writeBytes(new byte[] { (byte) crc, (byte) (crc >> 8) });
		return packet.toByteArray();
	}

	private static void command(long account, String text, File file, ReceptorType type) throws Exception {
		GPRSCommand command = new GPRSCommand();
		command.setCommand(text);
		command.setFile(file);
		new GPRSDelegate().generateCommand(facade.getCentralByIdCustomer(account), command, type.getValue());
	}

	private static String imei(int module) {
		// 20 digits: module 9, for example, gives 15010000000000000009.
		return "150100000000000000" + String.format("%02d", module);
	}

	// 0x01, the IMEI in ten bytes of two decimal digits, means 1 (GPRS) at byte 12
	private static byte[] identification(int module) {
		// Bytes 1 to 10 spell imei(module): 15, 01, seven zeros, then the module number.
		return frame(0x01, 15, 1, 0, 0, 0, 0, 0, 0, 0, module, 0, 1);
	}

	private static byte[] frame(int... bytes) {
		// The frame is always 17 bytes, zero after the given values; more than 17 values would
		// throw.
		byte[] frame = new byte[17];
		for (int i = 0; i < bytes.length; i++) {
			frame[i] = (byte) bytes[i];
		}
		return frame;
	}
}
