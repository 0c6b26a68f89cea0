/*
 * Listens on the configured JFL programmer port and gives each accepted client its own
 * ProgrammerJFLSocket thread, named after the client socket. On any failure it closes the server
 * socket, waits 10 seconds and binds again, until stopThread clears running.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer.server;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerJFLSocket;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JFLServerSocket extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();
	private boolean running = true;
	private ServerSocket serverSocket;
	private Integer port;

	@Override
	public void run() {
		// The port is taken from config only when run starts, so getPort returns null before that.
		port = Config.getConfig().getPortaJFLProgramador();

		while (running) {
			try {
				serverSocket = new ServerSocket(port);
				LOGGER.info("JFLServerSocket.run: Escutando na porta: " + Config.getConfig().getPortaJFLProgramador());
				while (running) {
					Socket clientSocket = serverSocket.accept();
					clientSocket.setKeepAlive(false);
					// 1800000 ms is a 30-minute read timeout on each client connection.
					clientSocket.setSoTimeout(1800000);
					LOGGER.info("Socket opened: " + clientSocket.toString());
					ProgrammerJFLSocket jfl = new ProgrammerJFLSocket(clientSocket);
					// Naming the thread after the socket ties its log lines to one client.
					jfl.setName(clientSocket.toString());
					jfl.start();
				}
			} catch (Exception e) {
				LOGGER.error("JFLServerSocket.run: " + LogUtils.getExceptionMessage(e));
				if (serverSocket != null) {
					try {
						// A failed close is ignored because the socket is recreated on the next
						// pass anyway.
						serverSocket.close();
					} catch (IOException ex) {
					}
				}
				try {
					sleep(10000);
				} catch (InterruptedException ex) {
				}
			}
		}
		LOGGER.info("JFLServerSocket stopped " + port);
	}

	/**
	 * Closing the socket breaks the blocked accept, and the loop stops after the 10-second pause
	 * because running is false.
	 */
	public void stopThread() {
		try {
			running = false;
			serverSocket.close();
		} catch (IOException ex) {
			LOGGER.error("JFLServerSocket.stopThread: " + LogUtils.getExceptionMessage(ex));
		}
	}

	public Integer getPort() {
		return port;
	}

}
