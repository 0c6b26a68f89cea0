/*
 * Checked exception that only carries the caller-supplied message text.
 */
package br.com.zenlalin.sigmaReceptor.util.exception;

public class TimestampNotSynchronizedException extends Exception {
	
	public TimestampNotSynchronizedException(String msg) {
		super(msg);
	}
}
