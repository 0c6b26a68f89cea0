/*
 * Every constant of I18N_A_M and I18N_N_Z must be a key of the message bundle. Every text with a
 * '{' must parse as a MessageFormat pattern without a lone apostrophe. A handful of texts are then
 * pinned as the program produces them. These include the date-time pattern, a message formatted
 * with an argument, the missing-key result and the two colon helpers.
 */
package br.com.zenlalin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.util.exception.SiaIdNotSupportedException;

class I18NUtilsTest {

	@Test
	void everyKeyHasATextAndEveryPatternParses() {
		final ResourceBundle bundle = I18NUtils.getBundle();
		final List<I18N> keys = new ArrayList<>(Arrays.asList(I18N_A_M.values()));
		keys.addAll(Arrays.asList(I18N_N_Z.values()));
		for (final I18N key : keys) {
			// The key name is the failure message, so a missing text names its key.
			assertTrue(bundle.containsKey(key.name()), key.name());
		}
		for (final String key : bundle.keySet()) {
			final String text = bundle.getString(key);
			if (text.contains("{")) {
				new MessageFormat(text); // throws on a broken placeholder
				// In MessageFormat a single quote opens quoted text, so "don't {0}" would print
				// {0} literally; doubled quotes are a literal quote and are removed before the
				// check.
				assertFalse(text.replace("''", "").contains("'"), key + ": a lone quote swallows the placeholders");
			}
		}
		// GregorianCalendar months start at 0, so 2 is March; the pattern must give day/month/year
		// and 24-hour time.
		final String date = new SimpleDateFormat(I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT))
				.format(new GregorianCalendar(2024, 2, 5, 14, 7, 9).getTime());
		assertEquals("05/03/2024 14:07:09", date);
	}

	@Test
	void textsAsTheProgramBuildsThem() {
		assertEquals("SIA ID not supported: XX", new SiaIdNotSupportedException("XX").getMessage());
		assertEquals("Keep alive received on port 10001", I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_IN_PORT, 10001));
		// An unknown key yields the key itself here rather than the MissingResourceException a
		// plain ResourceBundle throws.
		assertEquals("NO_SUCH_KEY", I18NUtils.getBundle().getString("NO_SUCH_KEY"));
		// Looked up by its string name, the text for INVALID_PASSWORD_COLON comes back without its
		// colon.
		assertEquals("Invalid password", I18NUtils.getStringNoColon("INVALID_PASSWORD_COLON"));
		// The colon is kept and followed by one space.
		assertEquals("SIM card number: ", I18NUtils.getStringEndingColonSpace(I18N_N_Z.SIMCARD_NUMBER_COLON));
	}
}
