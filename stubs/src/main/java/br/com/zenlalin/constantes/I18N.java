package br.com.zenlalin.constantes;

// Stand-in for the maker's i18n key library: written from its callers in this program.
/** A key of the i18n bundle (i18n/messages); the constant's name is the key. */
public interface I18N {

	String name();
}
