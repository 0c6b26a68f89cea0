/*
 * Watches a ViaWeb receiver bound to one receptor port and reopens it when its socket is gone.
 * After a short start-up delay it opens the receiver, then every 30 seconds asks TcpSocketListener
 * for a connected socket on the port. A missing socket raises one failure event, disconnects
 * panels and reopens the receiver, and the next successful check raises a restoration event.
 * Static maps shared by all instances track monitoring threads by port and which receptor each
 * connected customer uses, with a second map for a redundant receptor.
 */
package br.com.zenlalin.sigmaReceptor.business.thread;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigma9.lib.branding.BrandingLoader;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.SigmaSettingsFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.Settings;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.SocketReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.sql.Connection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViaWebMonitoringThread extends Thread {

	/**
	 * Primary receptor per customer id; connectecRedundancyAccounts holds a second receptor on a
	 * different port for the same customer.
	 */
	private static final Map<Long, Receptor> connectecAccounts = new HashMap<Long, Receptor>();
	private static final Map<Long, Receptor> connectecRedundancyAccounts = new HashMap<Long, Receptor>();
	/**
	 * One monitoring thread per receptor port, filled by addMonitoringThread and emptied by
	 * removeMonitoringThread.
	 */
	private static final Map<Integer, ViaWebMonitoringThread> monitoringThreads = new HashMap<Integer, ViaWebMonitoringThread>();

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String EVENTO_FALHA_CONEXAO_APLICACAO = "EXVW";
	private static final String EVENTO_REST_CONEXAO_APLICACAO = "RXVW";

	private final ViaWebReceptor receptorGPRSBase;
	/**
	 * Cleared by stopThread; the loop then ends after its current sleep.
	 */
	private boolean running = true;
	/**
	 * True between a failure event and its restoration event, so each outage raises one of each.
	 */
	private boolean failure = false;
    private BrandingLoader brandingLoader = new BrandingLoader();

	public ViaWebMonitoringThread(Receptor receptorGPRSBase) {
		this.receptorGPRSBase = (ViaWebReceptor) receptorGPRSBase;
	}

	@Override
	public void run() {
		sleepThread(5);
		// The first opening passes true, so no failure event is raised before the receiver has had
		// a chance to start.
		startViaWeb(true);
		sleepThread(30);
		while (running) {
			if (!TcpSocketListener.hasConnectedSocketInPort(this.receptorGPRSBase.getPort())) {
				LOGGER.error("ViaWebMonitoringThread.run ViaWeb Receiver for port " + this.receptorGPRSBase.getPort() + " is not opened... ");
				startViaWeb(false);
			} else {
				// A restoration is raised only after a failure. If inserting it fails, the flag
				// stays set and the event is tried again on the next check.
				if (failure) {
					try {
						generateRestorationEvent();
						LOGGER.info(String.format("ViaWebMonitoringThread.run ViaWebReceiver restaured for port %s",
								this.receptorGPRSBase.getPort()));
						failure = false;
					} catch (Exception ex) {
						LOGGER.error(String.format("ViaWebMonitoringThread.run error inserting failure event for port %s",
								this.receptorGPRSBase.getPort()), ex);
					}
				}
			}
			sleepThread(30);
		}
	}

	/**
	 * Takes the active socket receptor for this port out of ViaWebReceptor and disconnects its
	 * panels. It then asks GPRSFacade to disconnect every socket recorded with an authentication
	 * failure on this port. Errors in the second part are logged, and the pooled facade is
	 * returned in any case.
	 */
	public void disconnectAllPanels() {
		// disconnect the panels of the active receptor socket
		SocketReceptor socketReceptor = ViaWebReceptor.removeActiveSocketReceptorByGprsPort(this.receptorGPRSBase.getPort());
		if (socketReceptor != null) {
			((ViaWebProtocol) socketReceptor.getProtocol()).disconnectAllPanels();
		}
		// request disconnection of sockets with authentication failures
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			List<GPRSAutenticationFailure> failures = facade
					.getAllGPRSAutenticationFailuresByPort(this.receptorGPRSBase.getPort());
			for (GPRSAutenticationFailure failure : failures) {
				facade.requestAutenticationFailuredSocketDisconnection(failure);
			}
		} catch (Exception e) {
			LOGGER.error("VWMTDAP: Could not disconnect failure: " + LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	/**
	 * An interrupt is only logged, and the caller continues as if the full time had passed.
	 */
	private void sleepThread(int seconds) {
		try {
			sleep(TimeUnit.SECONDS.toMillis(seconds));
		} catch (InterruptedException e) {
			LOGGER.error("ViaWebMonitoringThread.run Sleep [" + this.receptorGPRSBase.getPort() + "] "
					+ LogUtils.getExceptionMessage(e));
		}
	}

	/**
	 * On a later call with no failure recorded yet, it marks the failure, stores the failure event
	 * and disconnects panels before reopening. Repeated calls during the same outage only reopen
	 * the receiver. Any exception is logged, not thrown.
	 */
	public void startViaWeb(boolean firstTime) {
		try {
			if (!failure && !firstTime) {
				failure = true;
				generateFailureEvent();
				disconnectAllPanels();
			}
			openViaWebReceiver(receptorGPRSBase);
		} catch (Exception e) {
			LOGGER.error(
					"ViaWebMonitoringThread.run [" + this.receptorGPRSBase.getPort() + "] " + LogUtils.getExceptionMessage(e));
		}
	}

	public void stopThread() {
		running = false;
		LOGGER.info("ViaWebMonitoringThread.run [" + this.receptorGPRSBase.getPort() + "] Monitoring stopped.");
	}

	/**
	 * Fills the branding command template with this receptor's port, ViaWeb port, ViaWeb password
	 * and active ViaWeb port, in that order, and passes the result to Utils.openApplication.
	 */
	private void openViaWebReceiver(ViaWebReceptor receptorGPRSBase) throws IOException {
        Utils.openApplication(String.format(brandingLoader.getViaWebReceiver(), receptorGPRSBase.getPort(),
                receptorGPRSBase.getViawebPort(), receptorGPRSBase.getViawebPassword(), receptorGPRSBase.getActiveViaWebPort()));
	}

	public static void addMonitoringThread(ViaWebMonitoringThread monitoringThread) {
		// Keyed by the receptor's port, so a second thread for the same port replaces the first in
		// the map.
		monitoringThreads.put(monitoringThread.getReceptorGPRSBase().getPort(), monitoringThread);
	}

	public static void removeMonitoringThread(Integer port) {
		ViaWebMonitoringThread thread = monitoringThreads.remove(port);
		if (thread != null) { // Protocol.disconectRemoteReceptor and ReceptorFacade.finalizeReceptor can both remove the port
			// The removed thread disconnects its panels and is then told to stop; an unknown port
			// does nothing.
			thread.disconnectAllPanels();
			thread.stopThread();
		}
	}

	public static ViaWebMonitoringThread getViaWebMonitoringThreadByReceptorPort(Integer receptorPort) {
		return monitoringThreads.get(receptorPort);
	}

	public static ViaWebReceptor getReceptorByCentral(Central central) {
		return getReceptorByCentralId(central.getIdCustomer());
	}

	/**
	 * Looks in the primary map first and then in the redundancy map; returns null if the customer
	 * has no connected receptor.
	 */
	public static ViaWebReceptor getReceptorByCentralId(Long id) {
		Receptor r = connectecAccounts.get(id);
		if (r != null) {
			return (ViaWebReceptor) r;
		} else {
			r = connectecRedundancyAccounts.get(id);
			if (r != null) {
				return (ViaWebReceptor) r;
			}
		}
		return null;
	}

	/**
	 * A receptor on a different port from the customer's primary one is stored as the redundancy
	 * entry; the same port, or no primary yet, overwrites the primary. For example, with a primary
	 * on 9000, a receptor on 9001 becomes the redundancy entry, while another on 9000 replaces the
	 * primary.
	 */
	public static void addConnectedCentral(Central central, Receptor receptor) {
		Receptor r = connectecAccounts.get(central.getIdCustomer());
		if (r != null && !r.getPort().equals(receptor.getPort())) {
			connectecRedundancyAccounts.put(central.getIdCustomer(), receptor);
		} else {
			connectecAccounts.put(central.getIdCustomer(), receptor);
		}
	}

	public static void removeConnectedCentral(Central central, Receptor receptor) {
		removeConnectedCentralById(central.getIdCustomer(), receptor.getPort());
	}

	/**
	 * Removes an entry only when its receptor port matches, checking the primary map first;
	 * removing the primary does not promote the redundancy entry.
	 */
	public static void removeConnectedCentralById(Long id, Integer port) {
		Receptor r = connectecAccounts.get(id);
		if (r != null && r.getPort().equals(port)) {
			connectecAccounts.remove(id);
		} else {
			r = connectecRedundancyAccounts.get(id);
			if (r != null && r.getPort().equals(port)) {
				connectecRedundancyAccounts.remove(id);
			}
		}
	}

	private void generateFailureEvent() throws Exception {
		generateEvent(EVENTO_FALHA_CONEXAO_APLICACAO);
	}

	private void generateRestorationEvent() throws Exception {
		generateEvent(EVENTO_REST_CONEXAO_APLICACAO);
	}

	/**
	 * Stores an event against the error-report central and partition from settings, with aux
	 * "000", the machine clock, this receptor's port and company, and the default receptor type.
	 * Any failure is logged and rethrown as ProcessEventException. The connection is closed and
	 * the facade is returned in finally.
	 */
	private void generateEvent(String eventCode) throws Exception {
		ReceptedDataFacade facade = null;
		Connection con = null;
		try {
			SigmaSettingsFacade ssf = new SigmaSettingsFacade();
			Settings settings = ssf.getSettings();
			facade = FacadePool.getInstance().borrowReceptedDataFacade();
			con = DataBaseConnectionPool.getConnection();
			ReceptedData rd = new ReceptedData();
			rd.setIdCentral(settings.getIdCentralErrorReport());
			rd.setEvent(eventCode);
			rd.setAux("000");
			rd.setPartition(settings.getPartitionErrorReport());
			rd.setData(new Date());
			rd.setPort(this.receptorGPRSBase.getPort());
			rd.setIdReceptor(Config.getDefaultReceptorType());
			rd.setReceptorName(I18NUtils.getString(I18N_A_M.AUTOMATIC_GENERATION));
			rd.setIdCompany(this.receptorGPRSBase.getCompanyId());
			facade.insertReceptedData(rd, con);
		} catch (Exception e) {
			LOGGER.error("ViaWebMonitoringThread.GenerateEvent: " + LogUtils.getExceptionMessage(e));
			throw new ProcessEventException();
		} finally {
			try {
				// An error while closing the connection is only logged, so the facade is still
				// returned to the pool.
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				LOGGER.error("ViaWebMonitoringThread.GenerateEvent: " + LogUtils.getExceptionMessage(e));
			}
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	public ViaWebReceptor getReceptorGPRSBase() {
		return this.receptorGPRSBase;
	}

}
