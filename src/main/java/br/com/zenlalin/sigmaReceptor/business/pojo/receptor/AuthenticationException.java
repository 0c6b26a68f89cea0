/*
 * Unchecked exception holding only a message; throwers need not declare it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor;

public class AuthenticationException extends RuntimeException {

	public AuthenticationException(String message) {
		super(message);
	}

}
