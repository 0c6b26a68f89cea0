/*
 * Updates the stored version through a SigmaSettingsFacade created directly with new, rather than
 * borrowed from the FacadePool like the other delegates.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;

import java.sql.SQLException;

public class SigmaSettingsDelegate {
	public void updateVersion() throws SQLException, Exception {
		SigmaSettingsFacade ssf = new SigmaSettingsFacade();
		ssf.updateVersion();
	}
}
