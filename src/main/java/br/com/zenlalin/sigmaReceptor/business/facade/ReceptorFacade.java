package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.factory.SocketListenerFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Company;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOConfig;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.SocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerStatusThread;
import br.com.zenlalin.sigmaReceptor.business.thread.CleanUpAutenticationFailuresThread;
import br.com.zenlalin.sigmaReceptor.business.thread.CommandSenderThread;
import br.com.zenlalin.sigmaReceptor.business.thread.GPRSProcessorThread;
import br.com.zenlalin.sigmaReceptor.business.thread.KeepAliveFailureThread;
import br.com.zenlalin.sigmaReceptor.business.thread.MySecurityCommandThread;
import br.com.zenlalin.sigmaReceptor.business.thread.NetworkVerificationThread;
import br.com.zenlalin.sigmaReceptor.business.thread.PegasusEventFrequencyHandler;
import br.com.zenlalin.sigmaReceptor.business.thread.ResponseMessageDelete;
import br.com.zenlalin.sigmaReceptor.business.thread.ViaWebMonitoringThread;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.sigmaReceptor.util.exception.PortAlreadyUsedException;
import br.com.zenlalin.util.I18NUtils;

import java.net.SocketException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Facade responsible for handling all actions related to the receptors table.
 */
public class ReceptorFacade extends Facade {

    /**
     * Initialize all the receptors, according to the list received, that
     * contains all the receptors to be initialized.
     * 
     * @param receptors
     *            List containing all the receptors to be initialized.
     * @param toUpdateInterface
     *            TOUpdateInterface instance, that will be passed to all event
     *            handlers and threads that need to update the graphical
     *            interface.
     * @throws SQLException
     */
    public void initializeReceptorsAndThreads(final List<Receptor> receptors, final TOUpdateInterface toUpdateInterface)
            throws SQLException {
        // The loaded configuration is applied before any receptor or background thread starts. A
        // SQLException is rethrown to the caller. Any other exception is only logged, which also
        // leaves the background threads unstarted.
        Connection con = null;
        IDAOConfig daoConfig = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            daoConfig = DAOPool.getInstance().borrowDAOConfig(con);
            // Set before handleReceptorsInitialization so that every receptor is started after the
            // stored configuration has been applied.
            Config.setConfig(daoConfig.getConfiguration());
            handleReceptorsInitialization(receptors, toUpdateInterface);
            // Threads start only after this commit succeeds. If the commit throws, the
            // SQLException propagates and no background thread is started.
            con.commit();
            initializeThreads(toUpdateInterface);
        } catch (final SQLException e) {
            throw e;
        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD01: " + LogUtils.getExceptionMessage(e));
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final Exception e) {
                Facade.LOGGER.error("REFCD02: " + LogUtils.getExceptionMessage(e));
            }
            // This runs even when borrowing failed before the assignment, in which case daoConfig
            // is still null.
            DAOPool.getInstance().returnDAO(daoConfig);
        }

    }

    /**
     * Initialize each one of the receptors in the List&lt;Receptor&gt;.
     * 
     * @param receptors
     * @param toUpdateInterface
     * @throws SocketException
     * @throws InvalidReceptorTypeException
     * @throws SQLException
     */
    private void handleReceptorsInitialization(final List<Receptor> receptors, final TOUpdateInterface toUpdateInterface)
            throws SocketException, InvalidReceptorTypeException, SQLException {
        // Each receptor has its own try block, so one failing receptor is logged and the rest
        // still start. Because of this, none of the declared exceptions leave this method from
        // receptor initialization. The log code is the same REFCD01 used by the outer catch.
        for (final Receptor rec : receptors) {
            try {
                initializeReceptor(rec, toUpdateInterface);
            } catch (final Exception e) {
                Facade.LOGGER.error("REFCD01: " + LogUtils.getExceptionMessage(e));
            }
        }
    }

    /**
     * Method responsible for initializing all the necessary threads for the
     * receptor to work properly.
     * 
     * @param toUpdateInterface
     *            TOUpdateInterface instance, that will be passed to all event
     *            handlers and threads that need to update the graphical
     *            interface.
     */
    private void initializeThreads(final TOUpdateInterface toUpdateInterface) {
        // Every call creates and starts a new instance of each thread. Nothing here keeps a second
        // call from starting a second set.
        new GPRSProcessorThread(toUpdateInterface).start();
        new KeepAliveFailureThread(toUpdateInterface).start();
        new CleanUpAutenticationFailuresThread(toUpdateInterface).start();
        new NetworkVerificationThread(toUpdateInterface).start();
        new CommandSenderThread(toUpdateInterface).start();
        new ResponseMessageDelete().start();
        new PegasusEventFrequencyHandler().start();
        new MySecurityCommandThread(toUpdateInterface).start();
        new ProgrammerStatusThread().start();
    }

    /**
     * Specify and initializes a receptor.
     * 
     * @param rec
     *            Receptor instance.
     * @param toUpdateInterface
     *            TOUpdateInterface instance, that will be passed to all event
     *            handlers and threads that need to update the graphical
     *            interface.
     * @throws SocketException
     * @throws InvalidReceptorTypeException
     */
    public void initializeReceptor(final Receptor rec, final TOUpdateInterface toUpdateInterface)
            throws SocketException, InvalidReceptorTypeException {
        // Set before the listener is created, so the listener is built from a receptor that
        // already holds the interface reference.
        rec.setToUpdateInterface(toUpdateInterface);
        final SocketListener socketListener = SocketListenerFactory.createNewSocketListener(rec);
        socketListener.start();
        // A VIAWEB receptor also gets a monitoring thread. It is registered before it starts, so
        // finalizeReceptor can remove it later by the receptor's port.
        if (rec.getType() == ReceptorType.VIAWEB) {
            final ViaWebMonitoringThread thread = new ViaWebMonitoringThread(rec);
            ViaWebMonitoringThread.addMonitoringThread(thread);
            thread.start();
        }
    }

    /**
     * Finalize an receptor.
     * 
     * @param receptor
     *            Receptor instance to be finalized.
     */
    public void finalizeReceptor(final Receptor receptor) {
        // Failures are logged and never thrown. updateReceptor and deleteReceptor therefore carry
        // on even when stopping the receptor failed.
        try {
            SocketListener.finalizeReceptor(receptor);
            if (receptor.getType() == ReceptorType.VIAWEB) {
                ViaWebMonitoringThread.removeMonitoringThread(receptor.getPort());
            }

        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD03: " + LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * Initializes the connected status of all the computers and GPRS
     * automatized number in the SIGMA database.
     */
    public void initializeConnectionStatus() {
        // All three DAOs share one connection, so the three resets are committed together by a
        // single commit. If any step throws, the commit is skipped and the error is only logged.
        Connection con = null;
        IDAOCentral dao = null;
        IDAOGPRSAutenticationFailure failureDao = null;
        IDAOAssociacaoCentralPainel assocCentralPainelDAO = null;

        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOCentral(con);
            failureDao = DAOPool.getInstance().borrowDAOGPRSAutenticationFailure(con);
            assocCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);

            dao.initializeConnectionStatus();
            failureDao.initializeConnectionStatus();
            assocCentralPainelDAO.disconnectAllAssociacaoCentralPainel();
            con.commit();
        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD04: " + LogUtils.getExceptionMessage(e));
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final Exception e) {
                Facade.LOGGER.error("REFCD05: " + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(failureDao);
            DAOPool.getInstance().returnDAO(assocCentralPainelDAO);
        }

    }

    /**
     * Insert an receptor in the database.
     * 
     * @param receptor
     *            receptor instance
     * @param toUpdateInterface
     *            TOUpdateInterface instance, that will be passed to all event
     *            handlers and threads that need to update the graphical
     *            interface.
     * @throws Exception
     * @throws PortAlreadyUsedException
     */
    public void insertAndInitializeReceptor(final Receptor receptor, final TOUpdateInterface toUpdateInterface)
            throws PortAlreadyUsedException, Exception {
        // The connection is closed by try-with-resources. The borrowed DAO is returned in finally,
        // after that close.
        IDAOReceptor dao = null;
        try (Connection con = DataBaseConnectionPool.getConnection();) {

            if (validateReceptor(receptor)) {
                dao = DAOPool.getInstance().borrowDAOReceptor(con);
                // The insert happens only when validateReceptor passes, which here means only a
                // null check.
                dao.insertReceptor(receptor);
            }
            // The row is committed before the listener starts. If initializeReceptor then fails,
            // the inserted row stays committed and the exception reaches the caller.
            con.commit();
            initializeReceptor(receptor, toUpdateInterface);

        } catch (final Exception e) {
            throw e;
        } finally {
            DAOPool.getInstance().returnDAO(dao);
        }

    }

    /**
     * Update an receptor in the database.
     * 
     * @param receptor
     * @param toUpdateInterface
     *            TOUpdateInterface instance, that will be passed to all event
     *            handlers and threads that need to update the graphical
     *            interface.
     * @param oldReceptor
     * @throws Exception
     */
    public void updateReceptor(final Receptor receptor, final Receptor oldReceptor, final TOUpdateInterface toUpdateInterface)
            throws Exception {

        // When receptor is null, validation fails and the method does nothing, without raising an
        // error.
        Connection con = null;
        IDAOReceptor dao = null;
        IDAOAssociacaoCentralPainel assocCentralPainelDAO = null;
        try {

            con = DataBaseConnectionPool.getConnection();
            if (validateReceptor(receptor)) {
                dao = DAOPool.getInstance().borrowDAOReceptor(con);
                assocCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
                // The row is located by the old port, so the port itself can be changed by this
                // update.
                dao.updateReceptor(receptor, oldReceptor.getPort());
                // Panel associations are removed only when the port or the receptor type changed.
                // Otherwise they are kept.
                if (!oldReceptor.getPort().equals(receptor.getPort()) || !oldReceptor.getType().equals(receptor.getType())) {
                    // deletar associacoes
                    assocCentralPainelDAO.deleteAssociacaoCentralPainelByReceptor(oldReceptor);
                }
                // The database change is committed before the running listener is touched. A
                // failure while restarting therefore does not undo the update.
                con.commit();
                // The old receptor is stopped before the new one starts. There is a one-second
                // pause between the two, and the new one may use the same port.
                finalizeReceptor(oldReceptor);
                Thread.sleep(1000);
                initializeReceptor(receptor, toUpdateInterface);
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException e) {
                Facade.LOGGER.error("REFCD09: " + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(assocCentralPainelDAO);
        }
    }

    /**
     * Deletes an receptor and its panel associations from the database and
     * finalizes it.
     * 
     * @param receptor
     */
    public void deleteReceptor(final Receptor receptor) throws Exception {
        // The associations are deleted before the receptor row. Both deletions are committed in
        // one transaction.
        Connection con = null;
        IDAOReceptor dao = null;
        IDAOAssociacaoCentralPainel assocCentralPainelDAO = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptor(con);
            assocCentralPainelDAO = DAOPool.getInstance().borrowDAOAssociacaoCentralPainel(con);
            assocCentralPainelDAO.deleteAssociacaoCentralPainelByReceptor(receptor);
            dao.deleteReceptor(receptor.getId());
            con.commit();
            // The listener is stopped only after the commit. Errors while stopping are logged by
            // finalizeReceptor and are not thrown.
            finalizeReceptor(receptor);
        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException e) {
                Facade.LOGGER.error("REFCD11: " + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(assocCentralPainelDAO);
        }
    }

    /**
     * Validate if an receptor is valid.
     * 
     * @param receptor
     *            Receptor instance
     * @return true if it is a valid receptor.
     */
    public boolean validateReceptor(final Receptor receptor) {
        // Only null is rejected. Both insertAndInitializeReceptor and updateReceptor depend on
        // this check.
        return receptor != null;
    }

    /**
     * Returns a List<Receptor> instance with all the receptors in the
     * database.
     * 
     * @return List<Receptor> instance
     * @throws Exception
     */
    public List<Receptor> getAllReceptors() throws Exception {
        IDAOReceptor dao = null;
        Connection con = null;
        List<Receptor> receptors = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptor(con);
            receptors = dao.getAllReceptors();
        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException ex) {
                Facade.LOGGER.error("REFCD13: " + LogUtils.getExceptionMessage(ex));
            }
            DAOPool.getInstance().returnDAO(dao);
        }
        return receptors;
    }

    /**
     * Updates the configuration in the database and applies it as the
     * current configuration.
     * 
     * @param config
     */
    public void updateConfiguration(final TOConfig config) throws Exception {
        // The in-memory configuration is replaced only after the commit succeeds. A failed update
        // leaves the current Config unchanged.
        Connection con = null;
        IDAOConfig dao = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOConfig(con);
            dao.updateConfiguration(config);
            con.commit();
            Config.setConfig(config);

        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException ex) {
                Facade.LOGGER.error("REFCD15: " + LogUtils.getExceptionMessage(ex));
            }
            DAOPool.getInstance().returnDAO(dao);
        }
    }

    /**
     * Returns a List<ReceptorType> containing all the available receptor
     * types.
     * 
     * @return
     */
    public List<ReceptorType> getReceptorTypes() {
        // A new list is built on each call, in the order added here. DSC_FIBRO is included only
        // when I18NUtils.isBR() is true.
        final List<ReceptorType> receptorTypes = new ArrayList<>();
        try {
            receptorTypes.add(ReceptorType.CAF_IP500G);
            receptorTypes.add(ReceptorType.CS);
            receptorTypes.add(ReceptorType.CS_TWO);
            if (I18NUtils.isBR()) {
                receptorTypes.add(ReceptorType.DSC_FIBRO);
            }
            receptorTypes.add(ReceptorType.ECP);
            receptorTypes.add(ReceptorType.INTELBRAS_1000UN);
            receptorTypes.add(ReceptorType.INTELBRAS);
            receptorTypes.add(ReceptorType.INTELBRAS_4010SMART);
            receptorTypes.add(ReceptorType.INTELBRAS_8000);
            receptorTypes.add(ReceptorType.JFL_ACTIVE20);
            receptorTypes.add(ReceptorType.JFL_ACTIVE20V3);
            receptorTypes.add(ReceptorType.JFL_ACTIVE32);
            receptorTypes.add(ReceptorType.JFL_ACTIVE_5);
            receptorTypes.add(ReceptorType.JFL_ACTIVE100_BUS);
            receptorTypes.add(ReceptorType.JFL_M300);
            receptorTypes.add(ReceptorType.JFL_M300_ETH);
            receptorTypes.add(ReceptorType.JFL_M300_PLUS);
            receptorTypes.add(ReceptorType.JFL_VULCANO);
            receptorTypes.add(ReceptorType.LINEAR_HCS);
            receptorTypes.add(ReceptorType.PEGASUS);
            receptorTypes.add(ReceptorType.PEGASUS_V2_TCP);
            receptorTypes.add(ReceptorType.POWER_SERIES);
            receptorTypes.add(ReceptorType.PPA);
            receptorTypes.add(ReceptorType.REDECAMP);
            receptorTypes.add(ReceptorType.TECNATEL);
            receptorTypes.add(ReceptorType.VETTI);
            receptorTypes.add(ReceptorType.VIANET);
            receptorTypes.add(ReceptorType.VIAS2000);
            receptorTypes.add(ReceptorType.VIAWEB);
            receptorTypes.add(ReceptorType.VISONIC_POWER_MANAGER);

        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD16: " + LogUtils.getExceptionMessage(e));
        }
        return receptorTypes;
    }

    /**
     * Finalize all the active receptors, closing all active connections with panels.
     */
    public void finalizeActiveReceptors() throws Exception {
        // The failure is logged under REFCD20 and also rethrown.
        try {
            TcpSocketListener.closeAllActiveReceptors();
        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD20: " + LogUtils.getExceptionMessage(e));
            throw e;
        }
    }

    /**
     * Gets all the companies in the database.
     * 
     * @return a List<Company> instance, with all companies of the databases.
     */
    public List<Company> getAllCompanies() throws Exception {
        // Companies are read through the receptor DAO.
        IDAOReceptor dao = null;
        Connection con = null;
        List<Company> companies = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptor(con);
            companies = dao.getAllCompanies();
        } catch (final Exception e) {
            Facade.LOGGER.error("REFCD21: " + LogUtils.getExceptionMessage(e));
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException ex) {
                Facade.LOGGER.error("REFCD22: " + LogUtils.getExceptionMessage(ex));
            }
            DAOPool.getInstance().returnDAO(dao);
        }
        return companies;
    }

    /**
     * Returns the current date in the database.
     * 
     * @return the current date in the database.
     */
    public Date getCurrentDate() throws Exception {
        // The date comes from the database, not the local clock. The finally block still closes
        // the connection and returns the DAO after the return statement.
        IDAOCentral dao = null;
        Connection con = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOCentral(con);
            final Date date = dao.getCurrentDate();
            return date;
        } catch (final Exception e) {
            Facade.LOGGER.error("ReceptorFacade.getCurrentDate 1: " + LogUtils.getExceptionMessage(e));
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException ex) {
                Facade.LOGGER.error("ReceptorFacade.getCurrentDate 2: " + LogUtils.getExceptionMessage(ex));
            }
            DAOPool.getInstance().returnDAO(dao);
        }
    }
}
