/*
 * Checked exception whose fixed message is looked up in the localization resources when it is
 * constructed.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.util.I18NUtils;

public class UnencryptedMessageNotSupportedException extends Exception {

	public UnencryptedMessageNotSupportedException() {
		super(I18NUtils.getString(I18N_N_Z.UNENCRYPTED_MESSAGE_NOT_SUPPORTED));
	}
}
