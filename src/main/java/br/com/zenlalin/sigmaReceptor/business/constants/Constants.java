/*
 * Declares a shared account size of 6, implicitly public, static and final.
 */
package br.com.zenlalin.sigmaReceptor.business.constants;

public interface Constants {
	public int SIGMA_ACCOUNT_SIZE = 6;
}
