/*
 * Checks that asking GPRSDelegate whether events are waiting doesn't consume them. The test stores
 * one pending reception row for this receiver instance and asks twice. It expects both answers to
 * be true and the row still to be there, then deletes it.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class GPRSDelegateTest {

	// on closing, FinalizeAppWindow waits while events are pending: asking must leave them for the processor
	@Test
	void existEventsToProcessKeepsThePendingEvents() throws Exception {
		// Set only when the build gave no data directory, so a run outside the build still gets a
		// new temporary folder.
		if (System.getProperty("sigma.dataDir") == null) {
			System.setProperty("sigma.dataDir", Files.createTempDirectory("sigma").toString());
		}
		SystemPropertiesUtils.loadSystemProperties();
		// An instance left by an earlier test is reused; otherwise one with a fixed hash id is put
		// into ReceptorsUI's static field.
		if (ReceptorsUI.getReceptorGPRSInstance() == null) {
			Field instance = ReceptorsUI.class.getDeclaredField("receptorGPRSInstance");
			instance.setAccessible(true);
			ReceptorGPRSInstance gprsInstance = new ReceptorGPRSInstance();
			gprsInstance.setHashId("pending-events-test");
			instance.set(null, gprsInstance);
		}
		String hashId = ReceptorsUI.getReceptorGPRSInstance().getHashId();
		String count = "SELECT COUNT(1) FROM DBRECEPCAOGPRS WHERE CD_CENTRAL = 'PEND1'";
		try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement()) {
			st.execute("INSERT INTO DBRECEPCAOGPRS (CD_CENTRAL, MSGRECEBIDA, DATA, TIPOMSGRECEBIDA, NU_PORTA, TP_PROTOCOLO, CD_RECEPTOR_GPRS_INSTANCE)"
					+ " VALUES ('PEND1', 'E13001000', GETDATE(), 1, 9999, 1, '" + hashId + "')");
			// Committed so that the delegate, which takes its own connection from the pool, can
			// see the row.
			con.commit();
		}

		GPRSDelegate delegate = new GPRSDelegate();
		assertTrue(delegate.existEventsToProcess());
		// The second call returns true only if the first left the row in place.
		assertTrue(delegate.existEventsToProcess());
		try (Connection con = DataBaseConnectionPool.getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(count)) {
			rs.next();
			// Still exactly one row after both calls; the row is then removed so later runs start
			// without it.
			assertEquals(1, rs.getInt(1));
			st.execute("DELETE FROM DBRECEPCAOGPRS WHERE CD_CENTRAL = 'PEND1'");
			con.commit();
		}
	}
}
