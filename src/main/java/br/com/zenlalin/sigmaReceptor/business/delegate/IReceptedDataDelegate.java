/*
 * Contract for purging stored authentication failures; returns how many were deleted.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

public interface IReceptedDataDelegate {
	public int deleteOldAutenticationFailuresCommand() throws Exception;
}
