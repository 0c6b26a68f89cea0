/*
 * Checked exception that can be built with no details, with a wrapped exception as cause, or with
 * a message.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class InvalidReceptorTypeException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidReceptorTypeException() {
		super();
	}

	public InvalidReceptorTypeException(Exception e) {
		super(e);
	}

	public InvalidReceptorTypeException(String msg) {
		super(msg);
	}
	
}
