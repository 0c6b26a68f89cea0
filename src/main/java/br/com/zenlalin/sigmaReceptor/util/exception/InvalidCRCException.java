/*
 * Checked exception carrying no message or cause; the type alone conveys it.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class InvalidCRCException extends Exception {

}
