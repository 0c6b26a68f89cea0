/*
 * Deletes old authentication failure records through a ReceptedDataFacade borrowed from the
 * FacadePool. It returns the count the facade reports and gives the facade back in finally,
 * whatever the outcome.
 */
package br.com.zenlalin.sigmaReceptor.business.delegate;

import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;

import java.sql.SQLException;

public class ReceptedDataDelegate implements IReceptedDataDelegate{

	@Override
	public int deleteOldAutenticationFailuresCommand() throws Exception {
		ReceptedDataFacade receptedDataFacade = null;
		try{
			receptedDataFacade = FacadePool.getInstance().borrowReceptedDataFacade();
			int deletedCount = receptedDataFacade.deleteOldAutenticationFailuresCommand();
			return deletedCount;
		}catch(SQLException ex){
			throw ex;
		} catch (Exception ex) {
			throw ex;
		} finally{
			FacadePool.getInstance().returnFacade(receptedDataFacade);
		}
	}
	
}
