/*
 * Hands out reusable facade objects from one keyed Commons Pool, where each key is a facade's
 * fully qualified class name and PoolableFacadeFactory builds a new facade whenever a key has none
 * idle. A caller borrows a typed facade through one of the borrow methods, uses it, then gives it
 * back with returnFacade, which derives the key from the object's runtime class. Every borrow
 * method logs a failure and returns null instead of throwing, so callers have to check for null.
 * getInstance lazily creates the shared instance.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.facade.CentralFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.Facade;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.LogFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.PegasusFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptorGPRSInstanceFacade;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FacadePool {
	  
	private GenericKeyedObjectPool pool;
			  
	private static FacadePool instance;
	
	static Logger LOGGER = LogManager.getLogger();
	
	public FacadePool(){
		
		pool = new GenericKeyedObjectPool(new PoolableFacadeFactory());
		  
		// Milliseconds; with the GROW exhausted action set next, a borrow beyond the 3000 active
		// facades per key creates a new facade instead of waiting, so this wait only applies if
		// the action is changed to BLOCK.
		pool.setMaxWait(20000); //20 seconds
		pool.setWhenExhaustedAction(GenericKeyedObjectPool.WHEN_EXHAUSTED_GROW);
		pool.setMaxActive(3000);
	}
	
	public GPRSFacade borrowGPRSFacade(){
		GPRSFacade r = null;
		try {
		  	r = (GPRSFacade) pool.borrowObject(GPRSFacade.class.getName());
		  } 
		  catch(Exception e){
		  		LOGGER.error("FCPOOL01: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public ReceptorFacade borrowReceptorFacade(){
		ReceptorFacade r = null;
		try {
		  	r = (ReceptorFacade) pool.borrowObject(ReceptorFacade.class.getName());
		  } 
		  catch(Exception e){
			  LOGGER.error("FCPOOL02: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public PegasusFacade borrowPegasusFacade(){
		PegasusFacade r = null;
		try {
		  	r = (PegasusFacade) pool.borrowObject(PegasusFacade.class.getName());
		  } 
		  catch(Exception e){
			  LOGGER.error("FCPOOL05: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public ReceptedDataFacade borrowReceptedDataFacade(){
		ReceptedDataFacade r = null;
		 try {
		  	r = (ReceptedDataFacade) pool.borrowObject(ReceptedDataFacade.class.getName());
		  } 
		  catch(Exception e){
			  LOGGER.error("FCPOOL03: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public CentralFacade borrowCentralFacade(){
		CentralFacade r = null;
		 try {
		  	r = (CentralFacade) pool.borrowObject(CentralFacade.class.getName());
		  } 
		  catch(Exception e){
			  // FCPOOL05 is also logged by borrowPegasusFacade and borrowLogFacade, and FCPOOL01
			  // by two other methods, so the code alone does not tell which facade failed.
			  LOGGER.error("FCPOOL05: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public ReceptorGPRSInstanceFacade borrowReceptorGPRSInstanceFacade(){
		ReceptorGPRSInstanceFacade r = null;
		try {
		  	r = (ReceptorGPRSInstanceFacade) pool.borrowObject(ReceptorGPRSInstanceFacade.class.getName());
		  } 
		  catch(Exception e){
		  		LOGGER.error("FCPOOL01: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}
	
	public LogFacade borrowLogFacade(){
		LogFacade r = null;
		 try {
		  	r = (LogFacade) pool.borrowObject(LogFacade.class.getName());
		  } 
		  catch(Exception e){
			  LOGGER.error("FCPOOL05: "+ LogUtils.getExceptionMessage(e));
		  }
		  return r;
	}

	
	/**
	 * The key comes from facade.getClass().getName(), so it matches the borrow key only when the
	 * runtime class is exactly the class that was borrowed; null is ignored, and if returnObject
	 * throws, the facade is logged and not put back.
	 */
	public void returnFacade(Facade facade){
		
		try {
			if (facade != null)
				pool.returnObject(facade.getClass().getName(), facade);
		} catch(Exception e){
				LOGGER.error("FCPOOL04:"+ LogUtils.getExceptionMessage(e));
				e.printStackTrace();
		}
	}
	
	/**
	 * Synchronized so two concurrent first calls cannot each create a pool; code calling the
	 * public constructor directly gets a separate pool that shares nothing with this one.
	 */
	public static synchronized FacadePool getInstance(){
		if(instance == null){
			instance = new FacadePool();
		}
		return instance;
	}

	
}
