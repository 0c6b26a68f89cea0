/*
 * Reads, inserts and updates GPRS receptor instances keyed by a hash id. Each public method takes
 * its own pooled connection, borrows a DAO from DAOPool for it, and returns the DAO in finally.
 * The insert-or-update path calls the lookup method, which opens a second connection of its own,
 * so the existence check and the write run on separate connections.
 */
package br.com.zenlalin.sigmaReceptor.business.facade;

import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Class that acts as a Facade between the GUI and the DAO classes for the
 * RECEPTOR_GPRS_INSTANCE table.
 *
 */
public class ReceptorGPRSInstanceFacade extends Facade {

    /**
     * Returns an ReceptorGPRSInstance instance from its hash id.
     * 
     * @param hashId
     * @return the ReceptorGPRSInstance that represents the GPRS instance in the
     *         database.
     * @throws SQLException
     */
    public ReceptorGPRSInstance getReceptorGPRSInstanceByHashId(final String hashId) throws SQLException {
        // These are declared outside the try so the finally block can close the connection and
        // return the DAO even when borrowing fails partway; a DAO that is still null is passed to
        // returnDAO as well.
        Connection con = null;
        IDAOGPRSInstance dao = null;
        ReceptorGPRSInstance instance = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptorGPRSInstance(con);
            instance = dao.getReceptorGPRSInstanceFromHashId(hashId);

        } catch (final SQLException e) {
            // SQL errors reach the caller, but any other exception is only logged and the method
            // goes on to return null, so a caller cannot tell this case from a lookup that found
            // nothing.
            throw e;
        } catch (final Exception e) {
            Facade.LOGGER.error("GPFCD20:" + LogUtils.getExceptionMessage(e));
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final Exception e) {
                Facade.LOGGER.error("GPFCD21:" + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
        }
        return instance;
    }

    /**
     * If the ReceptorGPRSInstance does not exists in the database, a new one is
     * inserted. Otherwise, the status of the ReceptorGPRSInstance is updated in
     * the database.
     * 
     * @param currentReceptorGPRSInstance
     * @throws Exception
     */
    public void insertOrUpdateReceptorGPRSInstance(final ReceptorGPRSInstance currentReceptorGPRSInstance) throws Exception {
        IDAOGPRSInstance dao = null;
        Connection con = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptorGPRSInstance(con);
            // This lookup runs on its own connection, not on con. A null result, including one
            // produced by a non-SQL error inside the lookup, sends the flow to the insert branch.
            final ReceptorGPRSInstance oldGprsInstance = getReceptorGPRSInstanceByHashId(currentReceptorGPRSInstance.getHashId());
            if (oldGprsInstance == null) {
                dao.insertReceptorGPRSInstance(currentReceptorGPRSInstance);
            } else {
                LOGGER.info("Instance with Hostname: " + currentReceptorGPRSInstance.getHostname() + " and MAC: " + currentReceptorGPRSInstance.getMac()
                        + " Already exists. Updating status...");
                dao.updateReceptorGPRSInstanceStatus(currentReceptorGPRSInstance);
            }
            // One commit covers whichever branch ran. An exception before it skips the commit and
            // is rethrown once the finally block has closed the connection.
            con.commit();
        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException e) {
                Facade.LOGGER.error("GPPRO09: " + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
        }

    }

    /**
     * Writes only the status of an instance and commits on success; unlike
     * insertOrUpdateReceptorGPRSInstance, it does not first check whether the hash id is present.
     */
    public void updateReceptorGPRSInstanceStatus(final ReceptorGPRSInstance receptorGPRSInstance) throws Exception {
        IDAOGPRSInstance dao = null;
        Connection con = null;
        try {
            con = DataBaseConnectionPool.getConnection();
            dao = DAOPool.getInstance().borrowDAOReceptorGPRSInstance(con);
            dao.updateReceptorGPRSInstanceStatus(receptorGPRSInstance);
            con.commit();
        } catch (final Exception e) {
            throw e;
        } finally {
            try {
                if (con != null) {
                    con.close();
                }
            } catch (final SQLException e) {
                Facade.LOGGER.error("GPPRO09: " + LogUtils.getExceptionMessage(e));
            }
            DAOPool.getInstance().returnDAO(dao);
        }

    }
}
