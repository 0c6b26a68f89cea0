/*
 * Supervises the three programmer listeners. Once a minute it reloads settings through
 * SigmaSettingsFacade into the shared Config, then starts, stops or restarts each listener so its
 * running state and port follow the settings. The listeners are checked in a fixed order, and an
 * exception in one step skips the rest until the next cycle. The running flags are the only record
 * of what was started, so they must change together with the socket fields.
 */
package br.com.zenlalin.sigmaReceptor.business.programmer;

import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.programmer.server.IntelbrasServerSocket;
import br.com.zenlalin.sigmaReceptor.business.programmer.server.JFLServerSocket;
import br.com.zenlalin.sigmaReceptor.business.programmer.server.VettiServerSocket;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProgrammerStatusThread extends Thread {
	private static final Logger LOGGER = LogManager.getLogger();
	private SigmaSettingsFacade facade;
	/**
	 * Set only by this thread when it starts or stops the matching socket; a restart leaves them
	 * true.
	 */
	private boolean jflRunning;
	private boolean amtRemotoRunning;
	private boolean vettiRunning;
	private IntelbrasServerSocket intelbrasServerSocket;
	private JFLServerSocket jflServerSocket;
	private VettiServerSocket vettiServerSocket;

	public ProgrammerStatusThread() {
		this.facade = new SigmaSettingsFacade();
		this.jflRunning = false;
		this.amtRemotoRunning = false;
		this.vettiRunning = false;
	}

	@Override
	public void run() {
		// Loops forever; a failed cycle is logged and retried after the wait.
		while (true) {
			try {
				Config.setConfig(this.facade.get());
				handleProgrammerIntelbras();
				handleProgrammerJFL();
				handleProgrammerVetti();
			} catch (Exception ex) {
				LOGGER.error("PSTHR01: " + LogUtils.getExceptionMessage(ex));
			}

			waitNextVerification();
		}
	}

	/**
	 * Three checks run in sequence: enabled and stopped starts a listener, disabled and running
	 * stops it, and a known port that differs from the configured one replaces the listener. The
	 * third check needs a non-null getPort, so it does nothing while the listener reports no port.
	 */
	private void handleProgrammerJFL() {
		if (Config.getConfig().isHabilitarConexaoJFLProgramador() && !this.jflRunning) {
			this.jflServerSocket = new JFLServerSocket();
			this.jflServerSocket.start();
			this.jflRunning = true;
		}

		if (!Config.getConfig().isHabilitarConexaoJFLProgramador() && this.jflRunning) {
			this.jflServerSocket.stopThread();
			this.jflRunning = false;
		}

		if (Config.getConfig().isHabilitarConexaoJFLProgramador() && this.jflRunning && this.jflServerSocket.getPort() != null
				&& !Config.getConfig().getPortaJFLProgramador().equals(this.jflServerSocket.getPort())) {
			this.jflServerSocket.stopThread();
			this.jflServerSocket = new JFLServerSocket();
			this.jflServerSocket.start();
		}
	}

	/**
	 * Same start, stop and restart sequence as handleProgrammerJFL, driven by the AMT remote
	 * settings.
	 */
	private void handleProgrammerIntelbras() {
		if (Config.getConfig().isHabilitarConexaoAMTRemoto() && !this.amtRemotoRunning) {
			this.intelbrasServerSocket = new IntelbrasServerSocket();
			this.intelbrasServerSocket.start();
			this.amtRemotoRunning = true;
		}

		if (!Config.getConfig().isHabilitarConexaoAMTRemoto() && this.amtRemotoRunning) {
			this.intelbrasServerSocket.stopThread();
			this.amtRemotoRunning = false;
		}

		if (Config.getConfig().isHabilitarConexaoAMTRemoto() && this.amtRemotoRunning && this.intelbrasServerSocket.getPort() != null
				&& !Config.getConfig().getPortaAMTRemoto().equals(this.intelbrasServerSocket.getPort())) {
			this.intelbrasServerSocket.stopThread();
			this.intelbrasServerSocket = new IntelbrasServerSocket();
			this.intelbrasServerSocket.start();
		}
	}

	private void waitNextVerification() {
		try {
			// An interrupt is only logged, so the next cycle starts at once.
			ProgrammerStatusThread.sleep(TimeUnit.MINUTES.toMillis(1));
		} catch (InterruptedException ex) {
			LOGGER.error("ProgrammerStatusThread.waitNextVerification: " + LogUtils.getExceptionMessage(ex));
		}
	}

	/**
	 * Each transition returns at once, so a start and a port check never happen in the same cycle.
	 * Stopping clears the socket field. The port comparison also runs when getPort is null, in
	 * which case any configured port causes a restart.
	 */
	private void handleProgrammerVetti() {
		if (Config.getConfig().isHabilitarConexaoVettiProgramador() && !this.vettiRunning) {
			this.vettiServerSocket = new VettiServerSocket();
			this.vettiServerSocket.start();
			this.vettiRunning = true;
			return;
		} else if (!this.vettiRunning)
			return;

		if (!Config.getConfig().isHabilitarConexaoVettiProgramador()) {
			this.vettiServerSocket.stopThread();
			this.vettiServerSocket = null;
			this.vettiRunning = false;
			return;
		}

		if (Config.getConfig().isHabilitarConexaoVettiProgramador() && !Config.getConfig().getPortaVettiProgramador().equals(this.vettiServerSocket.getPort())) {
			this.vettiServerSocket.stopThread();
			this.vettiServerSocket = new VettiServerSocket();
			this.vettiServerSocket.start();
			return;
		}
	}
}
