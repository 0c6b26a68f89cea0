/*
 * Lends DAO objects from one keyed commons-pool, with PoolableDAOFactory building new ones; the
 * key is the fully qualified name of the DAO interface. Each borrow method takes an object under
 * its interface key, casts it, sets the caller's Connection on it and returns it. Any exception is
 * logged with a DAPOOL code and turned into a null result, so callers must check for null. Callers
 * give the object back through returnDAO, which rebuilds the key from the object's first declared
 * interface. getInstance lazily creates a shared instance, but the public constructor also allows
 * separate pools.
 */
package br.com.zenlalin.sigmaReceptor.persistence.factory;

import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOBase;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCellCarrier;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOGPRSResponse;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOMySecurityCommand;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOPegasus;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOProgrammerPath;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.ILogDAO;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IPanelImageDAO;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.sql.Connection;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DAOPool {

    /**
     * Shared instance, created by getInstance on its first call and reused afterwards.
     */
    private static DAOPool instance;
    /**
     * Each DAOPool owns its own pool, and objects are grouped by key, so a borrow only gets
     * objects created or returned under the same interface name.
     */
    GenericKeyedObjectPool pool = new GenericKeyedObjectPool(new PoolableDAOFactory());
    static Logger LOGGER = LogManager.getLogger();

    /**
     * Sets the pool limits: a borrow that finds its key at the cap waits up to 20000 ms (20 s) and
     * then fails, and the borrow methods turn that failure into null.
     */
    public DAOPool() {

        pool.setMaxWait(20000);
        pool.setWhenExhaustedAction((byte) 1); // bloquear thread
        // In GenericKeyedObjectPool this cap of 3000 counts per key, so each interface name may
        // have up to 3000 objects at once.
        pool.setMaxActive(3000);
    }

    /**
     * Shows the pattern every borrow method follows. The cast uses the same interface whose name
     * is the key, so the factory's object for that key must implement it; otherwise the
     * ClassCastException is caught here and null is returned.
     */
    public IDAOReceptor borrowDAOReceptor(Connection con) {
        try {
            IDAOReceptor dao = null;
            dao = (IDAOReceptor) pool.borrowObject(IDAOReceptor.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            // Failures caught here include the 20 s wait running out while 3000 receptor DAOs are
            // already in use.
            LOGGER.error("DAPOOL01: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOReceptedData borrowDAOReceptedData(Connection con) {
        try {
            IDAOReceptedData dao = (IDAOReceptedData) pool.borrowObject(IDAOReceptedData.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL02: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    /**
     * Despite its name, this lends an IPanelImageDAO, which the factory builds as a PanelImageDAO.
     */
    public IPanelImageDAO borrowDAOSystem5Image(Connection con) {
        try {
            IPanelImageDAO dao = (IPanelImageDAO) pool.borrowObject(IPanelImageDAO.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            // DAPOOL02 is also logged by borrowDAOReceptedData, so the code alone does not tell
            // the two apart.
            LOGGER.error("DAPOOL02: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOCentral borrowDAOCentral(Connection con) {
        try {
            IDAOCentral dao = null;
            dao = (IDAOCentral) pool.borrowObject(IDAOCentral.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL03: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOGPRSReceptedData borrowDAOGPRSReceptedData(Connection con) {
        try {
            IDAOGPRSReceptedData dao = (IDAOGPRSReceptedData) pool.borrowObject(IDAOGPRSReceptedData.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL04: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOGPRSResponse borrowDAOGPRSResponse(Connection con) {
        try {
            IDAOGPRSResponse dao = (IDAOGPRSResponse) pool.borrowObject(IDAOGPRSResponse.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL05: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOConfig borrowDAOConfig(Connection con) {
        try {
            IDAOConfig dao = (IDAOConfig) pool.borrowObject(IDAOConfig.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            // DAPOOL05 is also logged by borrowDAOGPRSResponse, borrowDAOPegasus and
            // borrowDAOMySecurityCommmand, so the message text is needed to see which borrow
            // failed.
            LOGGER.error("DAPOOL05: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOGPRSAutenticationFailure borrowDAOGPRSAutenticationFailure(Connection con) {
        try {
            IDAOGPRSAutenticationFailure dao = (IDAOGPRSAutenticationFailure) pool.borrowObject(IDAOGPRSAutenticationFailure.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL07: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOCommand borrowDAOCommand(Connection con) {
        try {
            IDAOCommand dao = (IDAOCommand) pool.borrowObject(IDAOCommand.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL08: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOPegasus borrowDAOPegasus(Connection con) {
        try {
            IDAOPegasus dao = (IDAOPegasus) pool.borrowObject(IDAOPegasus.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL05: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public IDAOMySecurityCommand borrowDAOMySecurityCommmand(Connection con) {
        try {
            IDAOMySecurityCommand dao = (IDAOMySecurityCommand) pool.borrowObject(IDAOMySecurityCommand.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL05: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }

    /**
     * The key here is IDAOGPRSInstance's name, and for that key the factory builds a
     * DAOReceptorGPRSInstance.
     */
    public IDAOGPRSInstance borrowDAOReceptorGPRSInstance(Connection con){
        try {
            IDAOGPRSInstance dao = null;
            dao = (IDAOGPRSInstance) pool.borrowObject(IDAOGPRSInstance.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL03: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    /**
     * Gives a borrowed DAO back to the pool. A null argument is ignored, so the result of a failed
     * borrow can be passed straight in, and errors are logged rather than thrown.
     */
    public void returnDAO(IDAOBase dao) {

        if (dao != null) {
            try {
                // the pool key is the name of the first interface the DAO implements
                Class<?> iface = dao.getClass().getInterfaces()[0];
                // This key must equal the one used at borrow time, so each pooled DAO class must
                // declare its pooled interface first; for example, DAOReceptor must list
                // IDAOReceptor before any other interface.
                pool.returnObject(iface.getName(), dao);
            } catch (Exception e) {
                LOGGER.error("DAPOOL06: " + LogUtils.getExceptionMessage(e));
            }
        }

    }

    public IDAOAssociacaoCentralPainel borrowDAOAssociacaoCentralPainel(Connection con) {
        try {
            IDAOAssociacaoCentralPainel dao = (IDAOAssociacaoCentralPainel) pool.borrowObject(IDAOAssociacaoCentralPainel.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL07: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }
    /**
     * Same borrow pattern under the IDAOCellCarrier key, logging DAPOOL09 on failure.
     */
    public IDAOCellCarrier burrowDAOCellCarrier(Connection con){
        try {
            IDAOCellCarrier dao = null;
            dao = (IDAOCellCarrier) pool.borrowObject(IDAOCellCarrier.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL09: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    public ILogDAO borrowLogDAO(Connection con) {
        try {
            ILogDAO dao = null;
            dao = (ILogDAO) pool.borrowObject(ILogDAO.class.getName());
            dao.setConnection(con);
            return dao;
        } catch (Exception e) {
            LOGGER.error("DAPOOL10: " + LogUtils.getExceptionMessage(e));
            return null;
        }

    }

    /**
     * Synchronized so that concurrent first calls create a single DAOPool; every later call
     * returns the stored one.
     */
    public static synchronized DAOPool getInstance() {

        if (instance == null) {
            instance = new DAOPool();
        }

        return instance;
    }

    public IDAOProgrammerPath borrowDAOProgrammerPath(Connection con) {
	try {
	    IDAOProgrammerPath dao = (IDAOProgrammerPath) pool.borrowObject(IDAOProgrammerPath.class.getName());
	    dao.setConnection(con);
	    return dao;
	} catch (Exception e) {
	    // DAPOOL08 is also logged by borrowDAOCommand.
	    LOGGER.error("DAPOOL08: " + LogUtils.getExceptionMessage(e));
	    return null;
	}
}
}
