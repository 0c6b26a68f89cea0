/*
 * Runs forever, asking GPRSFacade to delete stored GPRS responses and then sleeping five minutes
 * (300000 ms); a failure is logged and the loop continues.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseMessageDelete extends Thread {
    static Logger LOGGER = LogManager.getLogger();
    private GPRSFacade facade = new GPRSFacade();

    @Override
    public void run() {
	while (true) {
	    try {
		this.facade.deleteGPRSResponse();
		this.sleep(300000L);
	    } catch (Exception ex) {
		LOGGER.error("RMDTHR01: " + LogUtils.getExceptionMessage(ex));
	    }
	}
    }
}
