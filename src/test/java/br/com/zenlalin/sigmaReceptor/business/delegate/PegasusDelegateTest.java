/*
 * Covers PegasusDelegate's virtual-event settings for account 3501. It checks the catalogue list
 * merged with the account's own row, and a violation saved as open that listAssoc reports until it
 * is deleted.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import static br.com.zenlalin.sigmaReceptor.DatabaseTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenlalin.sigmaReceptor.DatabaseTestSupport;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PegasusDelegateTest {

	// Pegasus virtual events: the catalogue with an account's own settings over it, and an open violation coming due
	@Test
	void accountSettingsOverrideTheCatalogueAndOpenViolationsComeDue() throws Exception {
		DatabaseTestSupport.open();
		// Account 3501 has Pegasus on and overrides catalogue entry 3 with event '399' at
		// frequency 5; entry 2 has no override.
		sql("INSERT INTO DBCENTRAL (CD_CLIENTE, ID_CENTRAL, STLIBERACAOIMEI, TP_RECEPTORA_GPRS, STCONEXAOGPRS, FG_PEGASUS_ATIVO)"
				+ " VALUES (3501, '3501', 1, 4, 1, 1)",
				"INSERT INTO PEGASUS_CENTRAL (CD_PEGASUS, CD_CENTRAL, NM_EVENTO, NU_FREQUENCIA, FG_ATIVO) VALUES (3, 3501, '399', 5, 1)");
		PegasusDelegate delegate = new PegasusDelegate();
		Map<Integer, Pegasus> settings = delegate.list(3501, true);
		// Entry 2 keeps the catalogue's event 350 while entry 3 shows the account's 399, so the
		// pair reads "350 399"; get without an account returns the catalogue value.
		assertEquals("350 399", settings.get(2).getEvento() + " " + settings.get(3).getEvento());
		assertEquals("350", delegate.get(2, null).getEvento());

		Pegasus violation = settings.get(3);
		// The open time is 10 × 60000 ms = 10 minutes in the past.
		delegate.saveOrUpdateAssoc(violation, 3501, new Date(System.currentTimeMillis() - 10 * 60000));
		assertTrue(due(delegate, violation));
		delegate.deleteAssoc(violation, 3501); // restored
		assertFalse(due(delegate, violation));
	}

	private static boolean due(PegasusDelegate delegate, Pegasus violation) throws Exception {
		// Due means that listAssoc, asked with the current time, returns an entry for account 3501
		// with the same Pegasus id.
		return delegate.listAssoc(new Date()).stream().anyMatch(p -> p.getCdCliente() == 3501 && p.getId().equals(violation.getId()));
	}
}
