/*
 * Implements IReceptorGPRSInstanceDelegate with a borrow, delegate and return pattern. Each of the
 * three methods takes a ReceptorGPRSInstanceFacade from the FacadePool, forwards its argument, and
 * returns the facade in finally, whether the call succeeds or throws. The class keeps no state
 * between calls.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorGPRSInstanceFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptorGPRSInstance;

import java.sql.SQLException;

public class ReceptorGPRSInstanceDelegate implements IReceptorGPRSInstanceDelegate {
	@Override
	public ReceptorGPRSInstance getReceptorGPRSInstanceByHashId(String hashId) throws SQLException, Exception {
		ReceptorGPRSInstanceFacade receptorGPRSInstanceFacade = null;
		try{
			receptorGPRSInstanceFacade = FacadePool.getInstance().borrowReceptorGPRSInstanceFacade();
			return receptorGPRSInstanceFacade.getReceptorGPRSInstanceByHashId(hashId);
		}catch(SQLException ex){
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally{
			FacadePool.getInstance().returnFacade(receptorGPRSInstanceFacade);
		}
	}

	@Override
	public void insertOrUpdateReceptorGPRSInstance(
			ReceptorGPRSInstance receptorGPRSInstance) throws SQLException,
			Exception {

		ReceptorGPRSInstanceFacade receptorGPRSInstanceFacade = null;
		try{
			receptorGPRSInstanceFacade = FacadePool.getInstance().borrowReceptorGPRSInstanceFacade();
			// Forwards the instance unchanged. Whether a row is inserted or updated is decided by
			// the facade.
			receptorGPRSInstanceFacade.insertOrUpdateReceptorGPRSInstance(receptorGPRSInstance);
		}catch(SQLException ex){
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally{
			FacadePool.getInstance().returnFacade(receptorGPRSInstanceFacade);
		}
	}

	@Override
	public void updateReceptorGPRSInstanceStatus(
			ReceptorGPRSInstance receptorGPRSInstance) throws SQLException,
			Exception {

		ReceptorGPRSInstanceFacade receptorGPRSInstanceFacade = null;
		try{
			receptorGPRSInstanceFacade = FacadePool.getInstance().borrowReceptorGPRSInstanceFacade();
			// Same pattern as above: the status update is forwarded and the facade is returned in
			// finally.
			receptorGPRSInstanceFacade.updateReceptorGPRSInstanceStatus(receptorGPRSInstance);
		}catch(SQLException ex){
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally{
			FacadePool.getInstance().returnFacade(receptorGPRSInstanceFacade);
		}
		
	}
	
}
