package br.com.zenlalin.sigmaReceptor.util.exception;

/**
 * Exception throwed by trying to find a central and more than one central has been found for that identification.
 */
public class MultipleAccountsFoundException extends Exception {
	/**
	 * Declares only a serial id, so no message or cause can be attached.
	 */
	private static final long serialVersionUID = 1L;
}
