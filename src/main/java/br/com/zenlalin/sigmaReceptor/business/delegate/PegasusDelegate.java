/*
 * Implements IPegasusDelegate by borrowing a PegasusFacade from the FacadePool for each call,
 * delegating to it, and returning it in finally. The facade is therefore released on success and
 * on failure alike. list and listCentralsByIds also reshape the facade's list into a HashMap keyed
 * by an integer id. Exceptions pass through unchanged, and no state is kept between calls because
 * each facade is a local that is borrowed and given back within one method.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.PegasusFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusInfo;
import br.com.zenlalin.sigmaReceptor.business.pojo.CentralPegasusTimeout;
import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PegasusDelegate implements IPegasusDelegate {
	public PegasusDelegate() {
	}

	@Override
	public Pegasus get(Integer pegasusId, Integer centralType) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			return facade.get(pegasusId, centralType);
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs on every exit path, including the return statement above. The facade goes back
			// to the pool after the result is computed but before the caller receives it.
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public Map<Integer, Pegasus> list(Integer centralType, boolean pegasusCentralLarga) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			List<Pegasus> listPegasus = facade.list(centralType, pegasusCentralLarga);
			// The initial capacity equals the list length. An empty list yields an empty map.
			Map<Integer, Pegasus> map = new HashMap<Integer, Pegasus>(listPegasus.size());
			// Keyed by getId(), so if two Pegasus entries share an id, the later one in the list
			// replaces the earlier. For example, ids 3, 5, 3 give a two-entry map holding the
			// second 3.
			for (Pegasus pegasus : listPegasus)
				map.put(pegasus.getId(), pegasus);
			
			return map;
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public List<Pegasus> listAssoc(Date startDate) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			return facade.listAssoc(startDate);
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void saveOrUpdateAssoc(Pegasus pegasusCentral, Integer runningMode, Date expirationDate) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			facade.saveOrUpdateAssoc(pegasusCentral, runningMode, expirationDate);
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void deleteAssoc(Pegasus pegasusCentral, Integer runningMode) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			facade.deleteAssoc(pegasusCentral, runningMode);
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public Map<Integer, Central> listCentralsByIds(String imeiQueryString) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			List<Central> listCentrais = facade.listCentralsByIds(imeiQueryString);
			// Built the same way as in list: initial capacity equals the list length, and an empty
			// list gives an empty map.
			Map<Integer, Central> map = new HashMap<Integer, Central>(listCentrais.size());
			// The key is the customer id narrowed with intValue(). A null customer id ends the
			// call with NullPointerException, and finally still returns the facade. Duplicate
			// customer ids keep only the last central.
			for (Central central : listCentrais)
				map.put(central.getIdCustomer().intValue(), central);
			
			return map;
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public List<CentralPegasusTimeout> listByGPRSTimeout() throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			return facade.listByGPRSTimeout();
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public CentralPegasusInfo getPegasusInfo(Integer pegasusId) throws Exception {
		PegasusFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowPegasusFacade();
			return facade.getPegasusInfo(pegasusId);
		} catch (Exception ex) {
			throw ex;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
}
