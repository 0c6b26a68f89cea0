/*
 * Accepts programmer connections on the configured AMT remote port and starts a
 * ProgrammerIntelbrasSocket thread for each client. If binding or accepting fails, the server
 * socket is closed and the thread waits 10 seconds before binding again. This repeats until
 * stopThread clears running.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer.server;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerIntelbrasSocket;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IntelbrasServerSocket extends Thread {

    Logger LOGGER = LogManager.getLogger();
    private boolean running = true;
    private ServerSocket serverSocket;
    private Integer port;

    @Override
    public void run() {
        // The port is read when run starts, so getPort returns null until the thread has started.
        port = Config.getConfig().getPortaAMTRemoto();

        while (running) {
            try {
                serverSocket = new ServerSocket(port);
                while (running) {
                    Socket clientSocket = serverSocket.accept();
                    clientSocket.setKeepAlive(false);
                    // A 1800000 ms read timeout (30 minutes) lets a silent client's reads fail
                    // instead of blocking forever.
                    clientSocket.setSoTimeout(1800000);
                    new ProgrammerIntelbrasSocket(clientSocket).start();
                }
            } catch (Exception e) {
                LOGGER.error("IntelbrasServerSocket.run: " + LogUtils.getExceptionMessage(e));
                try {
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException ex) {
                    LOGGER.error("IntelbrasServerSocket.run: " + LogUtils.getExceptionMessage(ex));
                }
                try {
                    // The pause keeps a failing bind from retrying in a tight loop. An interrupt
                    // only cuts the wait short.
                    sleep(10000);
                } catch (InterruptedException ex) {
                }
            }
        }
        LOGGER.info("IntelbrasServerSocket stopped: " + port);
    }

    /**
     * Closing the socket makes the blocked accept throw. With running false, the outer loop then
     * exits after the 10-second pause.
     */
    public void stopThread() {
        try {
            running = false;
            serverSocket.close();
        } catch (IOException ex) {
            LOGGER.error("IntelbrasServerSocket.stopThread: " + LogUtils.getExceptionMessage(ex));
        }
    }

	public Integer getPort() {
		return port;
	}

}
