/*
 * Checked exception that is raised empty, wrapping a cause, or with a message text.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class InvalidEventException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public InvalidEventException() {
		super();
	}

	public InvalidEventException(Exception e) {
		super(e);
	}

	public InvalidEventException(String msg) {
		super(msg);
	}
	
}
