/*
 * Timer task that asks every registered socket receptor to check its identification against a time
 * limit in milliseconds. A limit of zero or less makes each run do nothing.
 */
package br.com.zenlalin.sigmaReceptor.business.task;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckSocketTask extends TimerTask {

    Logger LOGGER = LogManager.getLogger();

    private final int timeLimit;

    public CheckSocketTask(int timeLimit) {
        this.timeLimit = timeLimit;
    }

    @Override
    public void run() {
        // Exceptions are caught here because a TimerTask that throws cancels its Timer, which
        // would stop all later checks.
        try {
            if (timeLimit > 0) {
                for (SocketReceptor socketReceptor : TcpSocketListener.getSocketReceptors().values()) {
                    socketReceptor.checkSocketIdentification(timeLimit);
                }
            }
        } catch (Exception e) {
            LOGGER.error(LogUtils.getExceptionMessage(e));
        }

    }

}
