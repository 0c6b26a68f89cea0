/*
 * Checked exception that can be thrown with no details, wrapping another exception as its cause,
 * or carrying a message string.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class ReceptorGPRSInstanceNotFoundException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	public ReceptorGPRSInstanceNotFoundException() {
		super();
	}
	
	public ReceptorGPRSInstanceNotFoundException(Exception e) {
		super(e);
	}
	
	public ReceptorGPRSInstanceNotFoundException(String msgString) {
		super(msgString);
	}
	
}
