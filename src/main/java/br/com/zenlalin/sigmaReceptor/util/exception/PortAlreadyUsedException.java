/*
 * Checked exception that is built empty, with a message, or wrapping another exception as its
 * cause.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class PortAlreadyUsedException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public PortAlreadyUsedException() {
		super();
	}
	
	public PortAlreadyUsedException(String msg) {
		super(msg);
	}
	
	public PortAlreadyUsedException(Exception e) {
		super(e);
	}
}
