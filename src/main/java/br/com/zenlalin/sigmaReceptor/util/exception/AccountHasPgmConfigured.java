/*
 * Checked exception with no message or cause; its type is the signal.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class AccountHasPgmConfigured extends Exception {

}
