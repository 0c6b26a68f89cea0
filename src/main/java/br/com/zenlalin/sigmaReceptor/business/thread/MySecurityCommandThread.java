/*
 * Every second asks MySecurityCommandFacade to send pending commands.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.TOUpdateInterface;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MySecurityCommandThread extends Thread {

    static Logger LOGGER = LogManager.getLogger();
    MySecurityCommandFacade facade = new MySecurityCommandFacade();
    TOUpdateInterface to;

    public MySecurityCommandThread(TOUpdateInterface to) {
        this.to = to;
    }

    public TOUpdateInterface getToUpdateInterface() {
        return to;
    }

    @Override
    public void run() {

        while (true) {
            try {
                // Sleeping first means the first send happens one second after start.
                this.sleep(1000);

                //envia os comandos pendentes
                facade.sendPendingCommands();
            } catch (Exception ex) {
                // Any Exception is logged and the loop keeps going. An Error is not caught here
                // and ends the thread.
                LOGGER.error("COTHR01: " + LogUtils.getExceptionMessage(ex));
            }
        }
    }
}
