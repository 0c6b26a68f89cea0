/*
 * Checked exception that can be raised bare, around a causing exception, or with a message.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class ProcessEventException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ProcessEventException() {
		super();
	}
	
	public ProcessEventException(Exception e) {
		super(e);
	}
	
	public ProcessEventException(String msg) {
		super(msg);
	}
	
}
