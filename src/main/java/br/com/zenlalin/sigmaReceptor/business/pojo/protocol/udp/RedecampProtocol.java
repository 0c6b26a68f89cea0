/*
 * Handles each UDP datagram from a Redecamp receptor. The bytes are parsed into an event, and
 * centrals matching the event account and the receptor's company are looked up. Contact-id events
 * are stored as received data, and every matching central is marked connected. Unparseable or
 * failing packets are stored as refused data. An acknowledgement goes back to the sender unless an
 * unexpected exception occurred, and the borrowed facade is handed back in the finally block.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.protocols.redecamp.ACK;
import br.com.zenlalin.protocols.redecamp.AbstractEvent;
import br.com.zenlalin.protocols.redecamp.ContactIdEvent;
import br.com.zenlalin.protocols.redecamp.EventParser;
import br.com.zenlalin.protocols.redecamp.InvalidCheckSumException;
import br.com.zenlalin.protocols.utils.Utils;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.ReceptedDataFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.enumeration.RefusingMotive;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOCentral;
import br.com.zenlalin.sigmaReceptor.persistence.dao.iface.IDAOReceptedData;
import br.com.zenlalin.sigmaReceptor.persistence.factory.DAOPool;
import br.com.zenlalin.sigmaReceptor.persistence.util.DataBaseConnectionPool;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedecampProtocol extends UdpProtocol {

    private final UdpReceptor receptor;

    private final EventParser eventParser;

    /**
     * Limit returned by getPacketMaxSize; it is stored as a byte and widened to int there.
     */
    private static final byte MAX_PACKET_SIZE = 23;

    private static final Logger LOG = LogManager.getLogger();

    public RedecampProtocol(final UdpReceptor receptor) {
        this.receptor = receptor;
        this.eventParser = new EventParser();
    }

    @Override
    public int getPacketMaxSize() {
        return MAX_PACKET_SIZE;
    }

    @Override
    public void processPacket(final DatagramPacket datagram, final DatagramSocket socket) {
        AbstractEvent event = null;
        GPRSFacade facade = null;
        boolean processingFailed = false;
        // The datagram buffer can be longer than what arrived, so only the first getLength bytes
        // are copied; logging and refusal then see just the real payload.
        final byte[] packet = Arrays.copyOf(datagram.getData(), datagram.getLength());
        try {
            logPacket("Received", packet);
            event = eventParser.parse(packet);

            // A null parse result is refused as garbage but still acknowledged, since
            // processingFailed stays false; the ack then shows no account message.
            if (event == null) {
                refusePacket(packet, RefusingMotive.GARBAGE);
            } else {
                LOG.debug("Processing " + event);

                // Borrowed only after a successful parse; if parsing failed, null is what gets
                // passed back to the pool in finally.
                facade = FacadePool.getInstance().borrowGPRSFacade();
                List<Central> centrals = facade.getByCompanyIdAndReceptorType(event.getAccount(), receptor.getCompanyId(), ReceptorType.REDECAMP);

                // Any non-keep-alive event is cast to ContactIdEvent; if the cast or the database
                // work throws, the generic handler below marks failure and no ack is sent.
                if (!event.isKeepAlive()) {
                    processContactId(centrals, (ContactIdEvent)event);
                }

                // Runs for both event kinds, so a contact-id message also refreshes the connection
                // status of the matching centrals.
                processKeepAlive(facade, centrals, event);
            }

        } catch (final InvalidCheckSumException ice) {
            // A checksum failure is refused but still acknowledged, because processingFailed is
            // left false.
            refusePacket(packet, RefusingMotive.GARBAGE);
            LOG.error(ice.getMessage());
        } catch (final Exception e) {
            // Only this path suppresses the ack; the log line prints the whole receive buffer, not
            // the trimmed copy.
            processingFailed = true;
            refusePacket(packet, RefusingMotive.GARBAGE);
            LOG.error("Error while processing event: " + Arrays.toString(datagram.getData()), e);
        } finally {
            if (!processingFailed) {
                sendAck(datagram, socket, event);
            }
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    private void logPacket(final String message, final byte[] packet) {
        LOG.debug(String.format("%s %s: %s = %s", message, receptor.getPort(), Arrays.toString(packet), Utils.toHexString(packet)));
    }

    private void refusePacket(final byte[] packet, final RefusingMotive type) {
        ReceptedDataFacade facade = FacadePool.getInstance().borrowReceptedDataFacade();
        try {
            logPacket("Refusing packet", packet);

            ReceptedData receptedData = new ReceptedData();
            // Refused rows are tagged with the configured default receptor type and keep the raw
            // packet as hex text.
            receptedData.setIdReceptor(Config.getDefaultReceptorType());
            receptedData.setPort(receptor.getPort());
            receptedData.setNotRecognized(Utils.toHexString(packet));

            // Errors inside this try are only logged, so a failed insert does not reach
            // processPacket.
            facade.insertRefusedData(receptedData, type.getValue());

        } catch (Exception ex) {
            LOG.error("Error while refusing event: " + Arrays.toString(packet), ex);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    private void processContactId(final List<Central> centrals, final ContactIdEvent contactId) throws Exception {
        IDAOReceptedData dao = null;
        IDAOCentral centralDao = null;

        // The insert is committed on this pooled connection before try-with-resources closes it;
        // an exception before commit skips it and propagates to processPacket.
        try (Connection con = DataBaseConnectionPool.getConnection()) {
            dao = DAOPool.getInstance().borrowDAOReceptedData(con);
            centralDao = DAOPool.getInstance().borrowDAOCentral(con);

            // One interface message per matching central, but a single received-data row per
            // event, keyed by the event account.
            for (Central central : centrals) {
                addMessageToInterface(I18NUtils.getString(I18N_A_M.EVENT_RECEIVED_ARGS,
                                                          contactId.getAccount(), central.getId(),
                                                          contactId.getEvent(), contactId.getAuxiliary()));
            }

            ReceptedData receptedData = new ReceptedData();
            receptedData.setIdCentral(contactId.getAccount());
            receptedData.setIdReceptor(Config.getDefaultReceptorType());
            receptedData.setAux(contactId.getAuxiliary());
            receptedData.setEvent(contactId.getEvent());
            receptedData.setPartition(contactId.getPartition());
            receptedData.setPort(receptor.getPort());
            receptedData.setIdCompany(receptor.getCompanyId());
            receptedData.setReceptorName(receptor.getName());

            dao.insertReceptedData(receptedData);
            con.commit();
        } finally {
            // DAOs are handed back even after failure; either may still be null if borrowing
            // threw.
            DAOPool.getInstance().returnDAO(dao);
            DAOPool.getInstance().returnDAO(centralDao);
        }
    }

    private void processKeepAlive(final GPRSFacade facade, final List<Central> centrals, final AbstractEvent event) throws Exception {
        for (Central central : centrals) {
            // Each matching central is marked connected on this receptor's port, with last
            // reception set to null, before updateConnectionStatus persists it.
            central.setStatusConexaoGPRS(1); // Connected
            central.setPort(receptor.getPort());
            central.setLastGPRSReception(null);

            facade.updateConnectionStatus(central, true);
            if (event.isKeepAlive()) {
                addMessageToInterface(I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG, central.getId()));
            }
        }
    }

    private void sendAck(final DatagramPacket datagram, final DatagramSocket socket, final AbstractEvent event) {
        try {
            final byte[] ack = ACK.getInstance();

            logPacket("Enviando ack", ack);

            // The ack is addressed to the source address and port of the incoming datagram.
            final DatagramPacket ackPacket = new DatagramPacket(ack, ack.length, datagram.getAddress(), datagram.getPort());

            socket.send(ackPacket);
            // event is null when parsing threw or returned null, so no account message is shown
            // then.
            if (event != null) {
                addMessageToInterface(I18NUtils.getString(I18N_A_M.ACK_SENT_ACCOUNT_ARG, event.getAccount()));
            }
        } catch (final IOException ex) {
            // I/O failures are logged and not rethrown, so the facade return that follows in
            // processPacket's finally block still runs.
            LOG.error("Erro while sending ACK", ex);
        }
    }

    private void addMessageToInterface(final String message) {
        ((UdpReceptor)receptor).getToUpdateInterface().addMessage(message);
    }
}
