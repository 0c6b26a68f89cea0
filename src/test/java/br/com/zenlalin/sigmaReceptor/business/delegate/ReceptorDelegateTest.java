/*
 * Exercises ReceptorDelegate and its neighbours against the test database. The first test checks
 * start-up bookkeeping for this receiver instance. The second follows one CS receptor from insert
 * through edit to delete, checking the stored rows and, by connecting to its port, whether its
 * listener runs. Both tests share the instance from DatabaseTestSupport.open through a static
 * field set once before them.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaConfig.business.SuiteVersion;
import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.ReceptorFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ReceptorDelegateTest {

	private static ReceptorGPRSInstance instance;

	@BeforeAll
	static void open() throws Exception {
		instance = DatabaseTestSupport.open();
	}

	// start-up: version stamp, this instance's row, and the connection states it left behind reset
	@Test
	void startUpStampsTheVersionRegistersTheInstanceAndResetsItsConnections() throws Exception {
		String hash = instance.getHashId();
		// Account 3101 belongs to this instance and 3102 to another, both marked connected on port
		// 9000, so the reset below can be seen to touch only this instance's account.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, STLIBERACAOIMEI, STCONEXAOGPRS, NU_PORTA_GPRS, CD_RECEPTOR_GPRS_INSTANCE)"
				+ " VALUES (3101, '3101', 1, 1, 9000, '" + hash + "'), (3102, '3102', 1, 1, 9000, 'other-instance')",
				"INSERT INTO FALHA_AUTENTIC_GPRS (CD_CENTRAL, FG_CONECTADO, CD_RECEPTOR_GPRS_INSTANCE) VALUES ('3103', 1, '" + hash + "')",
				"INSERT INTO ASSOC_CENTRAL_PAINEL (CD_CLIENTE, NU_PORTA, ST_CONEXAO) VALUES (3101, 9000, 1)");

		new SigmaSettingsDelegate().updateVersion();
		assertEquals(List.of(SuiteVersion.getSuiteVersion()), rows("SELECT NU_VERSAO_GPRS FROM DBCONFIG"));

		ReceptorGPRSInstanceDelegate instances = new ReceptorGPRSInstanceDelegate();
		instances.insertOrUpdateReceptorGPRSInstance(instance);
		instances.insertOrUpdateReceptorGPRSInstance(instance); // a restart updates the same row
		// Exactly one row for the hash, with status 1, since open marked the instance active, and
		// with its hostname.
		assertEquals(List.of("1 " + instance.getHostname()), rows("SELECT FG_STATUS, NM_HOSTNAME FROM RECEPTOR_GPRS_INSTANCE"
				+ " WHERE CD_RECEPTOR_GPRS_INSTANCE = '" + hash + "'"));

		new ReceptorDelegate().initializeConnectionStatus();
		// Only 3101 is reset, to state 0 with its port cleared, the null column reading "null"
		// once joined; 3102 of the other instance keeps "1 9000".
		assertEquals(List.of("3101 0 null", "3102 1 9000"), rows("SELECT CD_CLIENTE, STCONEXAOGPRS, NU_PORTA_GPRS FROM DBCENTRAL"
				+ " WHERE CD_CLIENTE IN (3101, 3102) ORDER BY CD_CLIENTE"));
		// The authentication failure and the panel association are set to disconnected as well.
		assertEquals(List.of("0"), rows("SELECT FG_CONECTADO FROM FALHA_AUTENTIC_GPRS WHERE CD_CENTRAL = '3103'"));
		assertEquals(List.of("0"), rows("SELECT ST_CONEXAO FROM ASSOC_CENTRAL_PAINEL WHERE CD_CLIENTE = 3101"));
	}

	// Receivers tab: companies listed; a receptor added (its port once only), edited and deleted, its listener following
	@Test
	void receptorsAreAddedEditedAndDeleted() throws Exception {
		sql("INSERT INTO EMPRESA (CD_EMPRESA, NM_RAZAO_SOCIAL) VALUES (3201, 'Company 3201')",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, ID_EMPRESA, STLIBERACAOIMEI, TP_RECEPTORA_GPRS) VALUES (3201, '3201', 3201, 1, 6)");
		ReceptorDelegate delegate = new ReceptorDelegate();
		TOUpdateInterface to = TOUpdateInterface.createInstance(null);
		assertTrue(delegate.getAllCompanies().contains(new Company(3201L, null)));

		int port = freePort();
		// Company 0 named "All" stands for all companies; the stored receptor reads back with a
		// null company id.
		delegate.insertReceptor(receptor(port, "CS all", new Company(0L, "All")), to);
		// A second receptor on a port already in use is refused with PortAlreadyUsedException.
		assertThrows(PortAlreadyUsedException.class, () -> delegate.insertReceptor(receptor(port, "CS again", new Company(0L, "All")), to));
		assertTrue(listening(port, true));

		Receptor stored = find(delegate.getAllReceptors(), port);
		assertEquals("CS all", stored.getName());
		assertNull(stored.getCompany().getId()); // "all companies", as the protocols test it
		// With a null company id, the lookup of account 3201 still finds it.
		assertNotNull(new GPRSFacade().getCentralById("3201", stored.getCompany().getId()));

		int newPort = freePort();
		Receptor edited = receptor(newPort, "CS 3201", new Company(3201L, "Company 3201"));
		// The edited copy takes the stored id, so the update rewrites that receptor rather than
		// adding one; the old receptor is passed alongside it.
		edited.setId(stored.getId());
		delegate.updateReceptor(edited, stored, to);
		Receptor after = find(delegate.getAllReceptors(), newPort);
		// The name "CS 3201" plus the company id 3201 gives "CS 3201 3201".
		assertEquals("CS 3201 3201", after.getName() + " " + after.getCompany().getId());
		assertNull(find(delegate.getAllReceptors(), port));
		assertTrue(listening(newPort, true));
		// Moving the receptor to a new port starts a listener there and stops the one on the old
		// port.
		assertTrue(listening(port, false));

		delegate.deleteReceptor(after);
		assertNull(find(delegate.getAllReceptors(), newPort));
		// Deleting the receptor also stops its listener.
		assertTrue(listening(newPort, false));
	}

	private static Receptor receptor(int port, String name, Company company) throws Exception {
		Receptor receptor = ReceptorFactory.createReceptor(ReceptorType.CS);
		receptor.setPort(port);
		receptor.setName(name);
		receptor.setCompany(company);
		return receptor;
	}

	private static Receptor find(List<Receptor> receptors, int port) {
		return receptors.stream().filter(r -> r.getPort() == port).findFirst().orElse(null);
	}

	/** Whether the port reaches the expected state (a listener or none) within 5 s. */
	private static boolean listening(int port, boolean expected) throws Exception {
		// Up to 50 tries 100 ms apart, about 5 s: a successful connect means a listener and an
		// IOException means none, and the result is true as soon as either matches the expected
		// state; each probe socket is closed.
		for (int tries = 0; tries < 50; tries++) {
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
				if (expected) {
					return true;
				}
			} catch (IOException e) {
				if (!expected) {
					return true;
				}
			}
			Thread.sleep(100);
		}
		return false;
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, released on return so the receptor can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
