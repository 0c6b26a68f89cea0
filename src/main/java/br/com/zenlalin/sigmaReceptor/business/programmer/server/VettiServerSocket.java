/*
 * Listens on the configured Vetti programmer port and starts a ProgrammerVettiSocket thread for
 * each accepted client, with a 2-minute read timeout. An error on one accept only closes that
 * client, and accepting goes on unless the server socket itself is closed. A failure to create the
 * server socket ends run for good, with no retry, and finally closes whatever socket is left.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer.server;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.programmer.ProgrammerVettiSocket;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VettiServerSocket extends Thread {

	private static final Logger LOGGER = LogManager.getLogger();
	private boolean running = true;
	private ServerSocket serverSocket;
	/**
	 * The port is read during construction, so the config must be loaded before this object is
	 * created.
	 */
	private final Integer port = Config.getConfig().getPortaVettiProgramador();

	public VettiServerSocket() {
		super();
		setName("VettiProgrammer-Listen");
		LOGGER.info("Executing Vetti programmer listening port {}", port);
	}

	@Override
	public void run() {
		try {
			while (running) {
				serverSocket = new ServerSocket(port);
				serverSocket.setReuseAddress(true);
				while (running) {
					Socket clientSocket = null;
					try {
						clientSocket = serverSocket.accept();
						clientSocket.setKeepAlive(false);
						// 120000 ms means a programmer silent for 2 minutes makes its socket
						// thread's read fail.
						clientSocket.setSoTimeout(120000);
						LOGGER.info("Vetti started a socket: {}", clientSocket.toString());
						ProgrammerVettiSocket vetti = new ProgrammerVettiSocket(clientSocket);
						// The client's remote port in the thread name tells concurrent sessions
						// apart in the logs.
						vetti.setName("VettiProgrammerSocket port " + clientSocket.getPort());
						vetti.start();
					} catch (IOException e) {
						LOGGER.error("VettiServerSocket error accepting client: {}", e.getMessage());
						if (clientSocket != null) {
							try {
								clientSocket.close();
							} catch (IOException ex) {
								LOGGER.error("Error close Vetti client socket: {}", ex.getMessage());
							}
						}
						// A closed server socket means stopThread ran or the socket broke.
						// Breaking out lets the outer loop either stop or bind a new socket.
						if (serverSocket.isClosed()) {
							break;
						}
					}
				}
			}
		} catch (IOException e) {
			LOGGER.error("VettiServerSocket error running thread: {}", e.getMessage());
		} finally {
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException ex) {
				LOGGER.error("Error close VettiProgrammer server: {}", ex);
			}
		}
		LOGGER.info("VettiServerSocket stopped " + port);
	}

	/**
	 * After running is set false, the close makes accept throw, the inner loop breaks and the
	 * outer loop exits.
	 */
	public void stopThread() {
		try {
			running = false;
			if (serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException ex) {
			LOGGER.error("VettiServerSocket.stopThread: {}", LogUtils.getExceptionMessage(ex));
		}
	}

	public Integer getPort() {
		return port;
	}
}
