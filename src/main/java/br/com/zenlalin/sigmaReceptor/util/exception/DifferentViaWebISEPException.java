/*
 * Checked exception with no message or cause, distinguished only by its type.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class DifferentViaWebISEPException extends Exception {
	private static final long serialVersionUID = 1L;
}
