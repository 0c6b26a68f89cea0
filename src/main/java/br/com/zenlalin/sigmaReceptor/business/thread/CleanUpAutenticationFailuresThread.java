/*
 * Background loop that deletes authentication failure records through GPRSFacade right away and
 * then every 15 minutes. A SQLException or other exception shows an error dialog through the
 * TOUpdateInterface and ends the process with status 1. Interruptions and Errors are only logged,
 * and the loop goes on.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.TranslateError;
import br.com.zenlalin.util.I18NUtils;

import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CleanUpAutenticationFailuresThread extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    GPRSFacade facade = new GPRSFacade();
    TOUpdateInterface to;

    public CleanUpAutenticationFailuresThread(TOUpdateInterface to) {
        this.to = to;
    }

    @Override
    public void run() {
        while (true) {
            try {
                facade.deleteFailures();
                // 15 * 60000 ms is 900000 ms. The delete runs before the first sleep, so cleanup
                // starts as soon as the thread does.
                this.sleep(15 * 60000);
            } catch (InterruptedException e) {
                LOGGER.error("CFTHR01: " + LogUtils.getExceptionMessage(e));
            } catch (SQLException ex) {
                LOGGER.error("CFTHR02: " + LogUtils.getExceptionMessage(ex));
                // Only the SQLException path appends the translated database message to the dialog
                // text.
                to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.ERROR_EXECUTING_DELETATION_ROUTINE_AUTHENTICATION_DATABASE) + "\n" + TranslateError.translateError(ex.getMessage()), I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY));
                // Log4j is shut down before System.exit so pending log output, including the error
                // above, is written before the JVM stops.
                LogManager.shutdown();
                System.exit(1);
            } catch (Exception ex) {
                LOGGER.error("CFTHR03: " + LogUtils.getExceptionMessage(ex));
                to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.ERROR_EXECUTING_DELETATION_ROUTINE_AUTHENTICATION), I18NUtils.getString(I18N_A_M.AUTHENTICATION_FAILURE_HISTORY));
                LogManager.shutdown();
                System.exit(1);
            } catch (Error er) {
                LOGGER.error("CFTHR04: " + er.getMessage());
            }
        }
    }
}
