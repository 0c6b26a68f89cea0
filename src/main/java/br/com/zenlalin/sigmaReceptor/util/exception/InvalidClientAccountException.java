/*
 * Checked exception that can be raised empty, wrap another exception as its cause, or carry a
 * message.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class InvalidClientAccountException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public InvalidClientAccountException() {
		super();
	}
	
	public InvalidClientAccountException(Exception e) {
		super(e);
	}

	public InvalidClientAccountException(String msgString) {
		super(msgString);
	}
	
}
