/*
 * Reads Settings and the per-programmer ProgrammerConfig, and updates the version. Unlike the
 * other DAO interfaces here, it does not extend IDAOBase, and DAOPool has no borrow method for it.
 */
package br.com.zenlalin.sigmaReceptor.persistence.dao.iface;

import br.com.zenlalin.sigmaReceptor.business.pojo.ProgrammerConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.Settings;

public interface ISigmaSettingsDAO {

    void updateVersion() throws Exception;

    Settings getSettings() throws Exception;

    ProgrammerConfig getJFLProgrammerConfig() throws Exception;

    ProgrammerConfig getVettiProgrammerConfig() throws Exception;
}
