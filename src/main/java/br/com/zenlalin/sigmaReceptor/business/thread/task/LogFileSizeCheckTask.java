/*
 * Runs on a timer and checks the receptor's log file against a size limit; when the file is
 * larger, it sends a message through LogUtils.logInPapertrail. The limit depends on the client
 * number from SigmaConfiguration. The 3 GB default applies when the configuration is not an
 * Iofnavche3 or cannot be read.
 */
package br.com.zenlalin.sigmaReceptor.business.thread.task;

import br.com.zenlalin.sigmaConfig.business.SigmaConfiguration;
import br.com.zenlalin.sigmaConfig.business.pojo.Iofnavche;
import br.com.zenlalin.sigmaConfig.business.pojo.Iofnavche3;
import br.com.zenlalin.sigmaConfig.exception.LeituraChaveException;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.view.ReceptorsUI;

import java.io.File;
import java.util.TimerTask;

public class LogFileSizeCheckTask extends TimerTask {

    @Override
    public void run() {
        long maxLogFileSize = getMaxLogSize();
        File logFile = new File(ReceptorsUI.getLogFileName());
        // A missing file is skipped, so no message is sent before the log has been created.
        if (logFile.exists() && logFile.length() > maxLogFileSize) {
            // Integer division truncates, so a file of 4187593113 bytes (about 3.9 GB) is reported
            // as "3 Gb".
            LogUtils.logInPapertrail("GPRS Receptor log file is too large: "
                    + logFile.length() / 1024 / 1024 / 1024 + " Gb");
        }
    }

    // 5 GB for client 54, 3 GB otherwise
    private long getMaxLogSize() {
        try {
            Iofnavche iofnavche = SigmaConfiguration.getIofnavche();
            if (iofnavche != null && iofnavche instanceof Iofnavche3) {
                Iofnavche3 io3 = (Iofnavche3) iofnavche;
                if (io3.getNumCliente() == 54) {
                    // 5368709120 is 5 * 1024 * 1024 * 1024 and 3221225472 is 3 * 1024 * 1024 *
                    // 1024, the same units the message divides by.
                    return 5368709120L;
                } else {
                    return 3221225472L;
                }
            } else {
                return 3221225472L;
            }
        } catch (LeituraChaveException ex) {
            // A configuration read failure is not passed on; the default limit keeps each later
            // run working.
            return 3221225472L;
        }
    }
}
