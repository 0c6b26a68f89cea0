/*
 * Checked exception whose message is a localized text from I18NUtils with the given siaId filled
 * in.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.util.I18NUtils;

public class SiaIdNotSupportedException extends Exception {

	public SiaIdNotSupportedException(final String siaId) {
		super(I18NUtils.getString(I18N_N_Z.SIA_ID_NOT_SUPPORTED, new Object[] { siaId }));
	}
}
