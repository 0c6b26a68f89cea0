/*
 * Checks PegasusEventFrequencyHandler over five connected centrals: which get a timeout or
 * periodic event, and that later rounds add nothing. The inserts set last GPRS contact times,
 * per-account timeouts and periodic frequencies. The handler is then started as a daemon thread,
 * and the RECEPCAO and ASSOC_CENTRAL_PEGASUS rows are compared.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.rows;
import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static br.com.zenlalin.sigmaReceptor.ReceptorTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;

import java.util.List;

import org.junit.jupiter.api.Test;

class PegasusEventFrequencyHandlerTest {

	// GPRS timeout after the global or the account's own time, and open violations repeated at the catalogue's or the account's frequency
	@Test
	void timeoutAndPeriodicEventsFollowTheCatalogueAndEachAccountsOwnSettings() throws Exception {
		DatabaseTestSupport.open();
		// Shared tail of the column list, so every row below ends with the same four values 1, 1,
		// 1, 4.
		String connected = "STLIBERACAOIMEI, CTRL_CENTRAL, STCONEXAOGPRS, TP_RECEPTORA_GPRS) VALUES (";
		// 1521 uses the global timeout and has been silent 40 minutes; 1522 has its own 60 and is
		// silent 40; 1523 has 60 and is silent 90. Pegasus 3 has its frequency set to 5, and
		// 150205 gets its own row with frequency 1 and event 391; both associations were last
		// generated 10 minutes ago.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, PARTICAO, DT_ULTIMA_COMUNICACAO_VIA_GPRS, FG_PEGASUS_ATIVO, NU_PEGASUS_TIMEOUT_GPRS, "
				+ connected + "150201, '1521', '01', DATEADD(MINUTE, -40, GETDATE()), 0, NULL, 1, 1, 1, 4),"
				+ " (150202, '1522', '01', DATEADD(MINUTE, -40, GETDATE()), 1, 60, 1, 1, 1, 4),"
				+ " (150203, '1523', '01', DATEADD(MINUTE, -90, GETDATE()), 1, 60, 1, 1, 1, 4)",
				"INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, PARTICAO, FG_PEGASUS_ATIVO, " + connected + "150204, '1524', '01', 1, 1, 1, 1, 4),"
						+ " (150205, '1525', '01', 1, 1, 1, 1, 4)",
				"INSERT INTO PEGASUS_CENTRAL (CD_PEGASUS, CD_CENTRAL, NM_EVENTO, NU_FREQUENCIA, FG_ATIVO) VALUES (2, 150202, '360', 0, 1),"
						+ " (2, 150203, '360', 0, 1), (3, 150205, '391', 1, 1)",
				"UPDATE PEGASUS SET NU_FREQUENCIA = 5 WHERE CD_PEGASUS = 3",
				"INSERT INTO ASSOC_CENTRAL_PEGASUS (CD_CLIENTE, CD_PEGASUS, DT_ULTIMA_GERACAO) VALUES (150204, 3, DATEADD(MINUTE, -10, GETDATE())),"
						+ " (150205, 3, DATEADD(MINUTE, -10, GETDATE()))");

		PegasusEventFrequencyHandler handler = new PegasusEventFrequencyHandler();
		handler.setDaemon(true);
		handler.start();
		// 1521 times out with E350, and 1523 gets E360 from its own row for pegasus 2; 1524
		// follows the catalogue's E351, and 1525 its own 391; 1522 gets nothing.
		assertEquals(List.of("1521 E350 01 001", "1523 E360 01 001", "1524 E351 01 001", "1525 E391 01 001"),
				query("SELECT CD_CENTRAL, NM_EVENTO, NU_PARTICAO, NU_AUXILIAR FROM RECEPCAO ORDER BY CD_CENTRAL", 4));
		// Every central that produced an event has its generation time reset to within the last
		// minute; 150202 has no association row at all.
		assertEquals(List.of("150201 2 TRUE", "150203 2 TRUE", "150204 3 TRUE", "150205 3 TRUE"), rows("SELECT CD_CLIENTE, CD_PEGASUS,"
				+ " DATEDIFF(s, DT_ULTIMA_GERACAO, GETDATE()) < 60 FROM ASSOC_CENTRAL_PEGASUS ORDER BY 1"));
		Thread.sleep(2000); // later rounds: nothing more is due
		assertEquals(4, rows("SELECT CD_RECEPCAO FROM RECEPCAO").size());
	}
}
