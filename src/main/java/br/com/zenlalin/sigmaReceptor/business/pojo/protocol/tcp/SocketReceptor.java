/*
 * Runs one accepted TCP connection on its own thread. run gets a protocol instance from the
 * receptor, binds it to the socket and back to this thread, and calls processInput repeatedly
 * while the active flag is true. Invalid events are only logged. IOException and other exceptions
 * end the loop, and an Error shuts logging down and exits the process. endSocket tears down
 * protocol and socket; checkSocketIdentification also calls it when the protocol has not
 * identified in time.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidEventException;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

@SuppressWarnings({"squid:S1942", "squid:S00112"})
public class SocketReceptor extends Thread {

	private final TcpReceptor receptor;
	private final Socket socket;
	private TcpProtocol protocol;
	// Read by the loop in run and by endSocket; setActive(false) stops the loop once the current
	// processInput call returns.
	private boolean active = true;
	private final GPRSFacade facade = new GPRSFacade();
	// Milliseconds at construction; checkSocketIdentification measures the identification deadline
	// from here.
	private long connectionTime;
	
	private static final Logger LOGGER = LogManager.getLogger();
	String data;

	private String communicationMean;
	private Date lastCommunicationDate;

	public SocketReceptor(TcpReceptor receptor, Socket socket) {
		this.receptor = receptor;
		this.socket = socket;
		this.connectionTime = System.currentTimeMillis();
	}

	@Override
	public void run() {
		try {
			Thread currentThread = Thread.currentThread();
			currentThread.setName("SocketReceptor-" + receptor.getName() + "-" + socket.getRemoteSocketAddress());
			// Putting the thread name in the logging context ties each log line from this thread
			// to this panel connection.
			ThreadContext.put("panel_identifier", Thread.currentThread().getName());

			// A fresh protocol is wired to this socket and thread before the first read;
			// getProtocol and getTCPProtocol return null until then.
			protocol = receptor.getProtocolInstance();
			protocol.setSocket(socket);
			protocol.setSocketReceptor(this);
			while (isActive()) {
				try {
					protocol.processInput();
				} catch (InvalidEventException ex) {
					LOGGER.info("SocketReceptor.run 1: " + LogUtils.getExceptionMessage(ex));
				}
			}
		} catch (IOException e) {
			LOGGER.info("SocketReceptor.run 2: " + e.getMessage());
		} catch (Exception e) {
			LOGGER.error("SocketReceptor.run 3: " + LogUtils.getExceptionMessage(e));
		} catch (Error er) {
			LOGGER.fatal("SocketReceptor.run 4: " + er.getMessage());
			LogManager.shutdown();
			System.exit(1);
		} finally {
			endSocket();
		}
	}
	
	// The protocol's communication-mean entry is removed before the socket closes; when protocol
	// is still null only the disconnect step can run. The disconnect is reported only while active
	// is true. Errors are logged, not thrown.
	public void endSocket() {
		try {
			if(protocol != null){
				protocol.removeSocketFromCommunicationMeanControl();
				socket.close();
				protocol.closeReader();
				protocol.closeOutputStream();
			}
			if (isActive()) {
				facade.clientDisconnect(socket, receptor.getPort(), null, false, null);
			}
		} catch (Exception e) {
			LOGGER.error("SocketReceptor.run 5: " + LogUtils.getExceptionMessage(e));
		}
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	public TcpReceptor getReceptor() {
		return receptor;
	}

	// timeLimit is in milliseconds. With 60000, a connection still unidentified 61 seconds after
	// construction is ended, while an identified one is never ended here.
	public void checkSocketIdentification(int timeLimit) {
		if (!protocol.isIdentified() && System.currentTimeMillis() - connectionTime > timeLimit) {
			LOGGER.warn("Socket at " + socket.getLocalAddress() + " connected in port " + getReceptor().getPort() + " failed to identify in time");
			endSocket();
		}
	}

	public String getCommunicationMean() {
		return communicationMean;
	}

	public void setCommunicationMean(String communicationMean) {
		this.communicationMean = communicationMean;
	}

	public Date getLastCommunicationDate() {
		return lastCommunicationDate;
	}

	public void setLastCommunicationDate(Date lastCommunicationDate) {
		this.lastCommunicationDate = lastCommunicationDate;
	}

	public Socket getSocket() {
		return this.socket;
	}

	public TcpProtocol getTCPProtocol() {
		return this.protocol;
	}

}
