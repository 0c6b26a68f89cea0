package br.com.zenlalin.sigmaReceptor.util.exception;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;

/**
 * 
 * This exception is thrown in case the system can't associate the central id recognized at siaMessage with a central registered in the application.
 * 
 */
public class CentralNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public CentralNotFoundException() {
		super();
	}
	
	public CentralNotFoundException(Exception e) {
		super(e);
	}
	
	public CentralNotFoundException(String msg) {
		super(msg);
	}
	
	/**
	 * The message is the account and company description, so receptedData must not be null.
	 */
	public CentralNotFoundException(ReceptedData receptedData) {
		super(receptedData.getAccountAndCompanyDescription());
	}
}
