/*
 * Clears all stored commands once at start, then every second has GPRSFacade process the commands
 * in its buffer. A failed initial clear is only logged. Any exception inside the loop, an
 * interrupted sleep included, shows an error dialog and ends the process with status 1.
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

public class CommandSenderThread extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    GPRSFacade facade = new GPRSFacade();
    TOUpdateInterface to;

    public CommandSenderThread(TOUpdateInterface to) {
        this.to = to;
    }

    public TOUpdateInterface getToUpdateInterface() {
        return to;
    }

    @Override
    public void run() {

        try {
            // Runs a single time before the loop. Its failure is caught separately, so processing
            // still starts if the clear fails.
            facade.deleteAllCommands();
        } catch (Exception e) {
            LOGGER.error("CommanderSenderThread.run: " + LogUtils.getExceptionMessage(e));
        }

        while (true) {
            try {
                this.sleep(1000);
                facade.processCommandsInBuffer();
            } catch (SQLException ex) {
                LOGGER.error("COTHR01: " + LogUtils.getExceptionMessage(ex));
                // Only this SQLException path adds the translated database message. The generic
                // path below shows the same title without detail.
                to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.ERROR_PROCESSING_COMMANDS_DATABASE) + "\n" + TranslateError.translateError(ex.getMessage()), I18NUtils.getString(I18N_A_M.COMMAND_PROCESSING));
                LogManager.shutdown();
                System.exit(1);
            } catch (Exception ex) {
                LOGGER.error("COTHR01: " + LogUtils.getExceptionMessage(ex));
                to.showErrorMessageDialog(I18NUtils.getString(I18N_A_M.ERROR_PROCESSING_COMMANDS_DATABASE), I18NUtils.getString(I18N_A_M.COMMAND_PROCESSING));
                LogManager.shutdown();
                System.exit(1);
            }
        }
    }
}
