package br.com.zenlalin.sigmaReceptor.util.exception;

/**
 * 
 * This exception is thrown in case the user does not have a valid monitoring type configured
 * 
 */
public class MonitoringTypeNotFoundException extends Exception {

	public MonitoringTypeNotFoundException() {
		// The message is fixed, and callers cannot supply their own text.
		super("Cannot find configured monitoring type in user");
	}
}
