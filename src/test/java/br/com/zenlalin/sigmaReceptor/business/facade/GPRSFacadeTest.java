/*
 * Runs GPRSFacade against the test database on fixtures shared by every test. Company 3301 has
 * account 3301 with IMEI, serial and password set, plus 3302 of receptor type 20 and 3303 of type
 * 6, which have none of these. The tests follow a panel's life: finding its account and storing
 * what it reports, recording modules no account knows and giving them to one, the Pegasus command
 * buffer, and stored replies. Rows one test makes stay for the others, so each test works on its
 * own accounts or IMEIs, or first clears what it reads, as the command buffer test does.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandBufferEntry;
import br.com.zenlalin.sigmaReceptor.business.pojo.ConnectionListFilter;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.exception.MultipleAccountsFoundException;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GPRSFacadeTest {

	private static String instance;
	private final GPRSFacade facade = new GPRSFacade();

	@BeforeAll
	static void open() throws Exception {
		// The instance hash is kept to find the rows this instance queues.
		instance = DatabaseTestSupport.open().getHashId();
		sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (3301, 'Company 3301')",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, IMEI, NM_SERIAL_PAINEL,"
						+ " NM_SENHA_GPRS) VALUES (3301, '3301', 3301, 1, 6, '330100', 'S3301', 'pw3301'),"
						+ " (3302, '3302', 3301, 1, 20, NULL, NULL, NULL), (3303, '3303', 3301, 1, 6, NULL, NULL, NULL)");
	}

	// a panel is matched to its account, and what it reports is kept on the account
	@Test
	void accountsAreFoundAndTheirPanelFactsStored() throws Exception {
		// Account 3301 is found by each key the fixture gave it: IMEI, serial number, password and
		// id.
		assertEquals(3301L, facade.getCentralsByImei("330100", 3301L).get(0).getIdCustomer());
		assertEquals(3301L, facade.getCentralsBySerialNumber("S3301", null).get(0).getIdCustomer());
		assertEquals(3301L, facade.getCentralsByPassword("pw3301").get(0).getIdCustomer());
		assertEquals(3301L, facade.getCentralById("3301", 3301L).getIdCustomer());
		assertTrue(facade.getCentralsByImei("330100", 3399L).isEmpty()); // another company's account

		Central central = facade.getCentralById("3301", 3301L);
		central.setStatusConexaoGPRS(1);
		facade.updateConnectionStatus(central, false);
		facade.updateSignLevel("3301", 70);
		facade.updatePanelVersionAndModel("AMT 2018", "14", 3301L);
		facade.updateCarrierOperator(3301L, "Carrier 33");
		// The stored row reads "1 TRUE 70 AMT 2018 1.4 Carrier 33": status 1, a last-reception
		// time set, signal 70, the model, version "14" stored as "1.4", and the carrier reached
		// through the OPERADORA_CELULAR join.
		assertEquals(List.of("1 TRUE 70 AMT 2018 1.4 Carrier 33"), rows("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL,"
				+ " NU_NIVEL_SINAL_GPRS, NM_MODELO_PAINEL, NM_VERSAO_PAINEL, O.NM_OPERADORA FROM DBCENTRAL C"
				+ " JOIN OPERADORA_CELULAR O ON O.CD_OPERADORA_CELULAR = C.CD_OPERADORA_CELULAR WHERE CD_CLIENTE = 3301"));
	}

	// ViaWeb keeps the time of the last reception when its panel drops (TcpProtocol)
	@Test
	void viaWebDisconnectionIsStored() throws Exception {
		// Starts connected so the change to 0 can be seen.
		sql("UPDATE DBCENTRAL SET STCONEXAOGPRS = 1 WHERE CD_CLIENTE = 3302");
		Central central = facade.getCentralById("3302", 3301L);
		central.setStatusConexaoGPRS(0);
		central.setLastGPRSReception(new Date());
		facade.updateConnectionStatus(central, false);
		// "0 TRUE" means disconnected, with the reception time kept.
		assertEquals(List.of("0 TRUE"), rows("SELECT STCONEXAOGPRS, ULTIMARECEPCAOGPRS IS NOT NULL FROM DBCENTRAL WHERE CD_CLIENTE = 3302"));
	}

	// a module no account knows is recorded, listed, given to an account (which queues its disconnection), and purged
	@Test
	void authenticationFailuresAreRecordedResolvedAndPurged() throws Exception {
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.CS);
		// Port 3300 is only recorded on the failures; no listener is started for it.
		receptor.setPort(3300);
		TOUpdateInterface to = TOUpdateInterface.createInstance(null);
		Long first = facade.updateGPRSAutenticationFailures(new GPRSAutenticationFailure(null, 3301L, "330199", 1, receptor), to);
		Long other = facade.updateGPRSAutenticationFailures(new GPRSAutenticationFailure(null, 3301L, "330198", 1, receptor), to);
		// Different IMEIs get different ids, and reporting 330199 again returns the id of its
		// first row instead of making a new one.
		assertNotEquals(first, other);
		assertEquals(first, facade.updateGPRSAutenticationFailures(new GPRSAutenticationFailure(null, 3301L, "330199", 1, receptor), to));

		GPRSAutenticationFailure failure = facade.getAllGPRSAutenticationFailures(new ConnectionListFilter()).stream()
				.filter(f -> first.equals(f.getId())).findFirst().get();
		// Giving the failure to account 3303 writes its IMEI there and queues, for this instance,
		// a type 11 reception row holding ';' followed by the IMEI.
		assertTrue(facade.updateCentralImeiOrPassword(failure, "3303"));
		assertEquals(List.of("330199"), rows("SELECT IMEI FROM DBCENTRAL WHERE CD_CLIENTE = 3303"));
		String queued = "SELECT TIPOMSGRECEBIDA FROM DBRECEPCAOGPRS WHERE MSGRECEBIDA = ';330199' AND CD_RECEPTOR_GPRS_INSTANCE = '"
				+ instance + "'";
		assertEquals(List.of("11"), rows(queued));
		facade.processGPRSReceiveidEvents(); // the work queue: done and deleted
		assertEquals(List.of(), rows(queued));

		// Only the other failure is aged three days; after the purge, no failure row with an IMEI
		// starting with 3301 is left.
		sql("UPDATE FALHA_AUTENTIC_GPRS SET DT_ULTIMA_CONEXAO = DATEADD(DD, -3, GETDATE()) WHERE CD_FALHA_AUT_GPRS = " + other);
		facade.deleteFailures();
		assertEquals(List.of(), rows("SELECT IMEI FROM FALHA_AUTENTIC_GPRS WHERE IMEI LIKE '3301%'"));
	}

	// an account that several partitions, not yet released, share: the switch-accounts dialog lists each, and the module goes to the one ticked
	@Test
	void moduleOfAnAccountWithSeveralPartitionsIsRegisteredOnTheChosenOne() throws Exception {
		// Two accounts share central id 7777 on partitions 001 and 002, with neither the release
		// flag nor a receptor type set.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, PARTICAO) VALUES (3311, '7777', 3301, '001'), (3312, '7777', 3301, '002')");
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.JFL_M300);
		receptor.setPort(3300);
		Long id = facade.updateGPRSAutenticationFailures(new GPRSAutenticationFailure(null, 3301L, "777701", 1, receptor), TOUpdateInterface.createInstance(null));
		GPRSAutenticationFailure failure = facade.getAllGPRSAutenticationFailures(new ConnectionListFilter()).stream()
				.filter(f -> id.equals(f.getId())).findFirst().get();
		// With two accounts on 7777, the single-account call refuses with
		// MultipleAccountsFoundException.
		assertThrows(MultipleAccountsFoundException.class, () -> facade.updateCentralImeiOrPassword(failure, "7777"));

		List<Central> listed = facade.listCentrais("7777", failure.getIdCompany()); // SwitchAccountDialog.showDialog
		assertEquals(List.of(3311L, 3312L), listed.stream().map(Central::getIdCustomer).toList());
		// Only 3312, the second account listed, is passed: it gets the IMEI and JFL_M300's
		// receptor type, 3311 keeps its nulls, and the failure row is removed.
		assertEquals("", facade.updateCentraisImeiOrPassword(List.of(listed.get(1)), failure));
		assertEquals(List.of("3311 null null", "3312 777701 " + ReceptorType.JFL_M300.getValue()),
				rows("SELECT CD_CLIENTE, IMEI, TP_RECEPTORA_GPRS FROM DBCENTRAL WHERE ID_CENTRAL = '7777' ORDER BY 1"));
		assertEquals(List.of(), rows("SELECT IMEI FROM FALHA_AUTENTIC_GPRS WHERE CD_FALHA_AUT_GPRS = " + id));
	}

	// Pegasus command buffer: one command per account at a time, retried after a minute, dropped after five tries
	@Test
	void commandBufferSendsOneCommandPerAccount() throws Exception {
		// Empties the buffer first, so rows from other runs can't change the order or the counts.
		facade.deleteAllCommands();
		facade.insertCommand(new CommandBufferEntry(command("FIRST", new byte[] { 1, 2 }), "3301", 4, 3301L, 3301L));
		facade.insertCommand(new CommandBufferEntry(command("SECOND", null), "3301", 4, 3301L, 3301L));
		facade.processCommandsInBuffer();
		facade.processCommandsInBuffer(); // within the minute: no second try
		// Ordered by name, FIRST before SECOND: only the head of the account's queue was tried,
		// once, and SECOND waits behind it with 0 tries.
		assertEquals(List.of("FIRST 1", "SECOND 0"), rows("SELECT NM_COMANDO, NU_TENTATIVAS FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 3301"
				+ " ORDER BY 1"));

		Long id = Long.valueOf(rows("SELECT CD_BUFFER_COMANDOS FROM BUFFER_COMANDOS_GPRS WHERE NM_COMANDO = 'FIRST'").get(0));
		try (Connection con = DataBaseConnectionPool.getConnection()) {
			// The file bytes are stored with the command and read back by its id.
			assertArrayEquals(new byte[] { 1, 2 }, DAOPool.getInstance().borrowDAOCommand(con).getFile(id));
		}
		Central central = new Central();
		central.setIdCustomer(3301L);
		facade.deleteCommand(List.of(central)); // the module took the head of the queue
		// The remaining command gets five tries and a last try two minutes back, past the
		// one-minute wait, so the next pass drops it instead of sending it.
		sql("UPDATE BUFFER_COMANDOS_GPRS SET NU_TENTATIVAS = 5, DT_ULTIMA_TENTATIVA = DATEADD(MINUTE, -2, GETDATE()) WHERE CD_CLIENTE = 3301");
		facade.processCommandsInBuffer();
		assertEquals(List.of(), rows("SELECT NM_COMANDO FROM BUFFER_COMANDOS_GPRS WHERE CD_CLIENTE = 3301"));
	}

	// replies shown in the Messages tab, kept for two days
	@Test
	void gprsResponsesAreListedByReceptorTypeAndPurged() throws Exception {
		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(3301);
		response.setMensagem("OK 3301");
		response.setTipoReceptora(ReceptorType.PEGASUS.getValue());
		facade.insertGPRSResponse(response);
		assertTrue(facade.getGPRSResponseByReceptorTypes(List.of(ReceptorType.PEGASUS)).stream().anyMatch(r -> "OK 3301".equals(r.getMensagem())));
		// A VETTI listing leaves out the PEGASUS reply.
		assertTrue(facade.getGPRSResponseByReceptorTypes(List.of(ReceptorType.VETTI)).stream().noneMatch(r -> r.getCdCliente() == 3301));
		// Three days back is past the two-day keep, so the purge removes the reply.
		sql("UPDATE RESPOSTA_GPRS SET DATA = DATEADD(DD, -3, GETDATE()) WHERE CD_CLIENTE = 3301");
		facade.deleteGPRSResponse();
		assertEquals(List.of(), rows("SELECT ID FROM RESPOSTA_GPRS WHERE CD_CLIENTE = 3301"));
	}

	/**
	 * Builds a command with text and optional file bytes; SECOND is built with null bytes.
	 */
	private static GPRSCommand command(String text, byte[] file) {
		GPRSCommand command = new GPRSCommand();
		command.setCommand(text);
		command.setBytes(file);
		return command;
	}
}
