/*
 * Reads and writes the application's settings: the version marker, the general configuration, the
 * settings record, and the JFL and Vetti programmer configurations. Each method opens a pooled
 * connection and closes it in finally. The configuration read uses a DAO borrowed from DAOPool,
 * while the other methods build a SigmaSettingsDAO on the connection directly, so they have
 * nothing to return to the pool. Only updateVersion commits; the rest only read.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.ProgrammerConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.Settings;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.SigmaSettingsDAO;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.ISigmaSettingsDAO;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;

/**
 * Facade for Sigma settings (Atualization, Receptor and JFLProgrammer configuration settings) operations.
 * 
 *
 */
public class SigmaSettingsFacade extends Facade {

    /**
     * Update the sigma version in the database.
     * 
     * @throws Exception
     */
    public void updateVersion() throws Exception {
        // Failures in the update are logged and not rethrown. The only error that can reach a
        // caller is one raised while closing the connection in finally, which the throws clause
        // lets escape.
        Connection con = null;
        ISigmaSettingsDAO dao = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = new SigmaSettingsDAO(con);
            dao.updateVersion();
            con.commit();
        } catch (final Exception e) {
            LOGGER.error("SigmaSettingsFacade.updateVersion: " + LogUtils.getExceptionMessage(e));
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Returns the stored configuration, or null if loading fails, because that exception is only
     * logged. It does not apply the result as the current configuration through Config.setConfig.
     */
    public TOConfig get() throws Exception {
        Connection con = null;
        IDAOConfig daoConfig = null;
        TOConfig config = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            daoConfig = DAOPool.getInstance().borrowDAOConfig(con);
            config = daoConfig.getConfiguration();
        } catch (final Exception e) {
            LOGGER.error("SigmaSettingsFacade.get: " + LogUtils.getExceptionMessage(e));
        } finally {
            if (con != null) {
                con.close();
            }
            DAOPool.getInstance().returnDAO(daoConfig);
        }
        return config;
    }

    /**
     * Get all setting information 
     * 
     * @return
     * @throws Exception
     */
    public Settings getSettings() throws Exception {
        Connection con = null;
        ISigmaSettingsDAO dao = null;

        try {
            con = DataBaseConnectionPool.getConnection();
            dao = new SigmaSettingsDAO(con);
            // The value is returned from inside the try, and the finally block closes the
            // connection before the caller receives it, so the returned Settings must not need the
            // connection to stay open.
            return dao.getSettings();
        } catch (final Exception e) {
            LOGGER.error("SigmaSettingsFacade.getSettings: " + e.getMessage());
            // Any failure is wrapped in a new Exception with the original as its cause, so callers
            // must use getCause to see the specific type.
            throw new Exception(e);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }
    
    /**
     * Get all JFL Programmer configuration information 
     * 
     * @return
     * @throws Exception
     */
    public ProgrammerConfig getJFLProgrammerConfig() throws Exception {
        Connection con = null;
        ISigmaSettingsDAO dao = null;

        try {
            con = DataBaseConnectionPool.getConnection();
            dao = new SigmaSettingsDAO(con);
            // This follows the same open, read and close flow as getSettings, so the configuration
            // must be fully read before the connection closes in finally.
            return dao.getJFLProgrammerConfig();
        } catch (final Exception e) {
            LOGGER.error("SigmaSettingsFacade.getSettings: " + e.getMessage());
            throw new Exception(e);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }
    
    /**
     * Get all VETTI_PROGRAMMER configuration information
     * 
     * @return
     * @throws Exception
     */
    public ProgrammerConfig getVettiProgrammerConfig() throws Exception {
        Connection con = null;
        ISigmaSettingsDAO dao = null;

        try {
            con = DataBaseConnectionPool.getConnection();
            dao = new SigmaSettingsDAO(con);
            // The read and error handling here match the JFL variant; only the DAO call differs.
            return dao.getVettiProgrammerConfig();
        } catch (final Exception e) {
            LOGGER.error("SigmaSettingsFacade.getSettings: " + e.getMessage());
            throw new Exception(e);
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }
}
