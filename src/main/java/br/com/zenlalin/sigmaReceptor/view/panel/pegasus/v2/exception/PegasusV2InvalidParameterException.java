/*
 * Checked exception that carries only a caller-supplied message and has no other state.
 */
package br.com.zenlalin.sigmaReceptor.view.panel.pegasus.v2.exception;

@SuppressWarnings("serial")
public class PegasusV2InvalidParameterException extends Exception {

	public PegasusV2InvalidParameterException(String msg) {

		super(msg);

	}

}
