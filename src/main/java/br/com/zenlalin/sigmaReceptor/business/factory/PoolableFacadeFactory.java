/*
 * Creates facades on demand for the keyed pool in FacadePool, where a key names the class to
 * build. Activation, passivation and destruction do nothing, so a pooled facade keeps whatever
 * state it had when it was returned.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.LogFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.PegasusFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorGPRSInstanceFacade;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PoolableFacadeFactory implements KeyedPoolableObjectFactory {

	public void activateObject(Object arg0, Object arg1) throws Exception {
	}

	public void destroyObject(Object arg0, Object arg1) throws Exception {
	}

	public Object makeObject(Object key) throws Exception {

		Object o = null;

		// Matches by substring of the key's string form, tested in order, so a key containing a
		// listed class name anywhere builds that class, and a key matching none returns null.
		if (key.toString().indexOf(GPRSFacade.class.getName()) > -1) {
			o = new GPRSFacade();
		} else if (key.toString().indexOf(ReceptorFacade.class.getName()) > -1) {
			o = new ReceptorFacade();
		} else if (key.toString().indexOf(ReceptedDataFacade.class.getName()) > -1) {
			o = new ReceptedDataFacade();
		} else if (key.toString().indexOf(PegasusFacade.class.getName()) > -1) {
			o = new PegasusFacade();
		} else if (key.toString().indexOf(CentralFacade.class.getName()) > -1) {
			o = new CentralFacade();
		} else if (key.toString().indexOf(ReceptorGPRSInstanceFacade.class.getName()) > -1) {
			o = new ReceptorGPRSInstanceFacade();
		} else if (key.toString().indexOf(LogFacade.class.getName()) > -1) {
			o = new LogFacade();
		} 

		return o;
	}

	public void passivateObject(Object arg0, Object arg1) throws Exception {
	}

	/**
	 * Only called when the pool tests objects, which FacadePool never enables; if testing were
	 * enabled, every facade would be judged invalid.
	 */
	public boolean validateObject(Object arg0, Object arg1) {
		return false;
	}

}
