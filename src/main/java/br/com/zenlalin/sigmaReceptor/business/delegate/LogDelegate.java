/*
 * Persists a CommandLog by borrowing a LogFacade from the shared FacadePool. The facade is
 * returned in a finally block, so it goes back to the pool whether insert succeeds or throws.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.LogFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandLog;

public class LogDelegate implements ILogDelegate {

	public LogDelegate() {
	}

	@Override
	public void insert(CommandLog log) throws Exception {
		LogFacade logFacade = null;
		try {
			logFacade = FacadePool.getInstance().borrowLogFacade();
			logFacade.insert(log);
		} catch (Exception ex) {
			// Rethrows unchanged, so the caller sees the facade's exception itself.
			throw ex;
		} finally {
			// Runs on every exit path. If borrowing threw, logFacade is still null here and that
			// null is what gets passed to returnFacade.
			FacadePool.getInstance().returnFacade(logFacade);
		}
	}

}
