/*
 * Checked exception carrying no message or cause; only its type matters.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class ContaAssociadaOutroPainel extends Exception {
	
}
