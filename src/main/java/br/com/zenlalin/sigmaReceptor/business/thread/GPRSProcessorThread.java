/*
 * Endless loop that every second has GPRSFacade process received GPRS events. Failures never stop
 * it: a database error is logged and reported to the user interface as a message, and other
 * exceptions and Errors are only logged.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.util.I18NUtils;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class GPRSProcessorThread extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    GPRSFacade facade = new GPRSFacade();
    TOUpdateInterface to;

    public GPRSProcessorThread(TOUpdateInterface to) {
        this.to = to;
    }

    public TOUpdateInterface getToUpdateInterface() {
        return to;
    }

    @Override
    public void run() {
        this.setName("GPRS Processor Thread");
        // Putting the thread name into the log4j ThreadContext under panel_identifier makes every
        // log line from this thread carry that value.
        ThreadContext.put("panel_identifier", this.getName());

        LOGGER.debug("Inicializando rotina de processamento gprs...");

        while (true) {
            try {
                this.sleep(1000);
                facade.processGPRSReceiveidEvents();
            } catch (SQLException ex) {
                LOGGER.error("PRTHR02: " + LogUtils.getExceptionMessage(ex));
                // addMessage is used here instead of a dialog, so a database error neither blocks
                // nor exits, and the next pass runs one second later.
                to.addMessage(I18NUtils.getString(I18N_A_M.ERROR_PROCESSING_EVENT_DATABASE));
            } catch (Exception ex) {
                LOGGER.error("PRTHR03: " + LogUtils.getExceptionMessage(ex));
            } catch (Error er) {
                LOGGER.error("PRTHR04: " + er.getMessage());
            }
        }
    }
}
