/*
 * Deletes old authentication-failure commands off the Swing event thread and logs how many rows
 * went. doInBackground calls the delegate on a worker thread, and done then runs on the event
 * thread, where get() yields the count or rethrows the delegate's failure wrapped in
 * ExecutionException.
 */
package br.com.zenlalin.sigmaReceptor.swing.worker;

import br.com.zenlalin.sigmaReceptor.business.delegate.ReceptedDataDelegate;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutenticationFailureCommandsSwingWorker extends SwingWorker<Integer, Void> {

    static Logger LOGGER = LogManager.getLogger();


    @Override
    protected Integer doInBackground() throws Exception {
        ReceptedDataDelegate delegate = new ReceptedDataDelegate();
        return delegate.deleteOldAutenticationFailuresCommand();
    }

    @Override
    protected void done() {
        try {
            // This does not block, because done runs only after doInBackground has finished.
            Integer numberOfDeletedRows = get();

            // A run that deletes nothing is not logged.
            if (numberOfDeletedRows > 0)
                LOGGER.info(numberOfDeletedRows + " failed authentication commands were successfully deleted");

        } catch (InterruptedException | ExecutionException ex) {
            LOGGER.error("Cannot delete failed authentication commands: " + LogUtils.getExceptionMessage(ex));
        }
    }
}
