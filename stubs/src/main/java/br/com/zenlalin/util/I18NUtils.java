package br.com.zenlalin.util;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import br.com.zenlalin.constantes.I18N;

// Stand-in for the maker's i18n library: written from its callers in this program.
/** Texts of the bundle i18n/messages, looked up by key name; a missing key gives the key itself. */
public final class I18NUtils {

	private static final String BUNDLE_NAME = "i18n/messages";

	private static ResourceBundle bundle;

	private I18NUtils() {
	}

	public static synchronized void createBundle() {
		bundle = new KeyFallbackBundle(ResourceBundle.getBundle(BUNDLE_NAME));
	}

	/** Created on first use too, since some enums translate in their static initialisers. */
	public static synchronized ResourceBundle getBundle() {
		if (bundle == null) {
			createBundle();
		}
		return bundle;
	}

	public static String getString(final String key) {
		return getBundle().getString(key);
	}

	public static String getString(final I18N key) {
		return getString(key.name());
	}

	/** The text as a MessageFormat pattern; whole numbers (ids, ports, counts) are shown without grouping. */
	public static String getString(final I18N key, final Object... args) {
		final Object[] values = args.clone();
		for (int i = 0; i < values.length; i++) {
			if (values[i] instanceof Long || values[i] instanceof Integer || values[i] instanceof Short
					|| values[i] instanceof Byte) {
				values[i] = values[i].toString();
			}
		}
		return MessageFormat.format(getString(key), values);
	}

	public static String getStringNoColon(final String key) {
		return getString(key).replaceFirst("\\s*:\\s*$", "");
	}

	public static String getStringWithColon(final I18N key) {
		return getStringNoColon(key.name()) + ":";
	}

	public static String getStringEndingColonSpace(final I18N key) {
		return getStringNoColon(key.name()) + ": ";
	}

	/** Texts of keys given as I18N constants or key names (e.g. table headers). */
	public static Object[] getBundleArray(final Object[] keys) {
		final Object[] texts = new Object[keys.length];
		for (int i = 0; i < keys.length; i++) {
			texts[i] = getString(String.valueOf(keys[i]));
		}
		return texts;
	}

	public static boolean isBR() {
		final Locale locale = Locale.getDefault();
		return "pt".equals(locale.getLanguage()) && "BR".equals(locale.getCountry());
	}

	private static final class KeyFallbackBundle extends ResourceBundle {

		private final ResourceBundle texts;

		KeyFallbackBundle(final ResourceBundle texts) {
			this.texts = texts;
		}

		@Override
		protected Object handleGetObject(final String key) {
			return texts.containsKey(key) ? texts.getObject(key) : key;
		}

		@Override
		public Enumeration<String> getKeys() {
			return texts.getKeys();
		}
	}
}
