/*
 * Builds the DAO objects that DAOPool's keyed pool lends, and otherwise leaves them alone.
 * makeObject maps a key string to a new concrete DAO by testing it against each pooled interface
 * name in a fixed order, and it returns null for an unknown key. The activate, passivate and
 * destroy hooks do nothing, and validateObject rejects every object. The names tested here must
 * stay in step with DAOPool's borrow methods, since each borrow passes its interface's fully
 * qualified name as the key.
 */
package br.com.zenlalin.sigmaReceptor.persistence.factory;

import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOAssociacaoCentralPainel;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOCellCarrier;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOCommand;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOConfig;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOGPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOGPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOGPRSResponse;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOMySecurityCommand;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOPegasus;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOProgrammerPath;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.dao.DAOReceptorGPRSInstance;
import br.com.zenlalin.sigmaReceptor.persistence.dao.LogDAO;
import br.com.zenlalin.sigmaReceptor.persistence.dao.PanelImageDAO;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOAssociacaoCentralPainel;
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

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PoolableDAOFactory implements KeyedPoolableObjectFactory {

    /**
     * Nothing is reset on activation; DAOPool's borrow methods set the connection right after
     * borrowing instead.
     */
    public void activateObject(Object arg0, Object arg1) throws Exception {
    }

    /**
     * Destroying a DAO does nothing with any Connection set on it, so that connection stays with
     * whoever supplied it.
     */
    public void destroyObject(Object arg0, Object arg1) throws Exception {
    }

    /**
     * Called by the pool when no idle object exists for the key. The tests are substring checks,
     * so the first branch whose interface name appears anywhere in the key wins; a key equal to
     * IDAOReceptor's name yields a DAOReceptor before any later branch is tried. A new interface
     * whose full name contains an earlier one would be caught by that earlier branch, so order
     * matters when adding entries.
     */
    public Object makeObject(Object arg0) throws Exception {

        if (arg0.toString().indexOf(IDAOReceptor.class.getName()) > -1) {
            return new DAOReceptor();
        } else if (arg0.toString().indexOf(IDAOCentral.class.getName()) > -1) {
            return new DAOCentral();
        } else if (arg0.toString().indexOf(IDAOGPRSReceptedData.class.getName()) > -1) {
            return new DAOGPRSReceptedData();
        } else if (arg0.toString().indexOf(IDAOGPRSResponse.class.getName()) > -1) {
            return new DAOGPRSResponse();
        } else if (arg0.toString().indexOf(IDAOReceptedData.class.getName()) > -1) {
            return new DAOReceptedData();
        } else if (arg0.toString().indexOf(IDAOConfig.class.getName()) > -1) {
            return new DAOConfig();
        } else if (arg0.toString().indexOf(IDAOGPRSAutenticationFailure.class.getName()) > -1) {
            return new DAOGPRSAutenticationFailure();
        } else if (arg0.toString().indexOf(IDAOCommand.class.getName()) > -1) {
            return new DAOCommand();
        } else if (arg0.toString().indexOf(IDAOPegasus.class.getName()) > -1) {
            return new DAOPegasus();
        } else if (arg0.toString().contains(IDAOMySecurityCommand.class.getName())) {
            return new DAOMySecurityCommand();
        } else if (arg0.toString().indexOf(IDAOAssociacaoCentralPainel.class.getName()) > -1) {
            return new DAOAssociacaoCentralPainel();
        } else if (arg0.toString().indexOf(IDAOProgrammerPath.class.getName()) > -1) {
            return new DAOProgrammerPath();
        } else if (arg0.toString().indexOf(IDAOCellCarrier.class.getName()) > -1) {
            return new DAOCellCarrier();
        }else if (arg0.toString().indexOf(IDAOGPRSInstance.class.getName()) > -1){
            return new DAOReceptorGPRSInstance();
        }else if (arg0.toString().indexOf(IPanelImageDAO.class.getName()) > -1) {
            return new PanelImageDAO();
        } else if (arg0.toString().indexOf(ILogDAO.class.getName()) > -1) {
            return new LogDAO();
        } else {
            return null;
        }

    }

    /**
     * Nothing here clears the Connection the last borrower set; DAOPool's next borrow sets a new
     * one.
     */
    public void passivateObject(Object arg0, Object arg1) throws Exception {
    }

    /**
     * Always false, so if the pool tested objects on borrow, on return or while idle, every DAO
     * would be rejected and destroyed; DAOPool's constructor turns on none of these tests.
     */
    public boolean validateObject(Object arg0, Object arg1) {
        return false;
    }
}
