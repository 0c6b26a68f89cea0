/*
 * Base class for receptor protocols. It holds shared behaviour for writing keep-alive restore
 * events and for closing a remote receptor's socket. Its hooks for receiving GPRS data, handling
 * keep-alive failure, generating PGM events and sending commands all throw
 * UnsupportedOperationException, so a subclass must override the ones it supports.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpPortManager;
import br.com.zenlalin.sigmaReceptor.business.thread.ViaWebMonitoringThread;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.sql.Connection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Protocol {
    Logger LOGGER = LogManager.getLogger();

    /**
     * Does nothing unless keep-alive restore is enabled in Config. Otherwise it writes one restore
     * event for each partitioned central that has a recorded keep-alive failure and has keep-alive
     * enabled.
     */
    public void generateRestoringEvents(IDAOCentral dao, Central central, IDAOReceptedData rdDao) throws Exception {
        if (Config.isKeepAliveRestoreEnabled()) {
            // The lookup uses the given central's id and company, so the partitions found all
            // belong to that central.
            List<Central> list = dao.getPartitionedCentrals(central.getId(), central.getIdCompany());
            ReceptedData rd;
            for (Central c : list) {
                // Skips a central if it has no failure on record or if keep-alive monitoring is
                // turned off for it.
                if (c.getKeepAliveFailure() != null && c.isKeepAliveEnabled()) {
                    rd = new ReceptedData();
                    rd.setIdCentral(c.getId());
                    rd.setEvent(Config.getKeepAliveRestoreEvent());
                    // The auxiliary field is fixed at "000" for these generated events.
                    rd.setAux("000");
                    rd.setPartition(c.getPartition());
                    // The timestamp comes from the parent central's last GPRS reception, not from
                    // the partition, so every event in one call has the same time.
                    rd.setData(central.getLastGPRSReception());
                    // Port, receptor type and receptor name are fixed values that mark the event
                    // as generated automatically rather than received.
                    rd.setPort(Config.getDefaultPort());
                    rd.setIdReceptor(Config.getDefaultReceptorType());
                    rd.setReceptorName(I18NUtils.getString(I18N_A_M.AUTOMATIC_GENERATION));
                    rd.setIdCentral(c.getId());
                    rd.setIdCompany(c.getIdCompany());
                    rdDao.insertReceptedData(rd);
                }
            }
        }
    }

    /**
     * Chooses the transport from the protocol id: DSC_FIBRO receptors are closed through
     * UdpPortManager, and all others through TcpSocketListener. Any exception is logged and not
     * rethrown, so callers always carry on.
     */
    protected void disconectRemoteReceptor(GPRSReceptedData data) {
        try {
            if (data.getIdProtocol() == ReceptorType.DSC_FIBRO.getValue()) {
                UdpPortManager.closeReceptor(data.getPort());
            } else {
                TcpSocketListener.closeReceptor(data.getPort());
                // ViaWeb also has a monitoring thread keyed by port, which must be removed as well
                // as the socket.
                if (data.getIdProtocol() == ReceptorType.VIAWEB.getValue()) {
                    ViaWebMonitoringThread.removeMonitoringThread(data.getPort());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Cannot disconect socket on port: " + data.getPort() + " reason: " + LogUtils.getExceptionMessage(e));
        }
    }

    /**
     * Recepção dos dados dos protocolos; deve ser sobrescrito pelos protocolos
     * que a suportam.
     *
     * @param data
     */
    public void processGPRSReceivedEvent(GPRSReceptedData data) throws Exception {
        // Default for protocols that do not receive GPRS data.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Trata a falha de keep alive; deve ser sobrescrito pelos protocolos
     * que a suportam.
     *
     * @param gprsReceptedData
     * @param facade
     * @param con
     * @throws ProcessEventException
     */
    public void processKeepAliveFailure(GPRSReceptedData gprsReceptedData, GPRSFacade facade, Connection con) throws ProcessEventException {
        // Default for protocols without keep-alive failure handling; the unchecked exception is
        // thrown even though only ProcessEventException is declared.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void generatePGMEvent(Central central, String command) throws Exception {
        // Default for protocols that cannot generate PGM events.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Default for protocols that cannot send commands.
     */
    public void generateCommand(Central central, GPRSCommand command) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
