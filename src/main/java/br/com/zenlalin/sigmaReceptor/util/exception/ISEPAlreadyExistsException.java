/*
 * Checked exception with no message or cause; callers catch it by type.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class ISEPAlreadyExistsException extends Exception {
}
