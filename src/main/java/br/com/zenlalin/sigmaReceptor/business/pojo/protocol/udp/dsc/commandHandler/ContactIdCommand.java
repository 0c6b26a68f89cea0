/*
 * Turns a Contact ID packet into a stored event and an acknowledgement for the panel. insertEvent
 * reads account, event, partition and auxiliary data from the packet's data field, adds the
 * receptor's name, port and company, and saves the record through the DAO.
 * createResponseDatagramPacket builds an ACK response for the given command and addresses it to
 * this command's address and port. getEvent returns null until insertEvent has run.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacketFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldCTIDExtended;
import br.com.zenlalin.sigmaReceptor.enumeration.EventProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.PanelResponseData;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * Contact ID command handler.
 * 
 * 
 */
public class ContactIdCommand extends DscEventCommand {

    /**
     * Filled by insertEvent, so it holds the last event built by this handler.
     */
    private ReceptedData event;

    public ContactIdCommand(DscFibroPacket packet) {

        super(packet);
    }

    @Override
    void insertEvent() throws SQLException {

        // The cast throws ClassCastException if the packet carries any other data field type.
        DataFieldCTIDExtended dataField = (DataFieldCTIDExtended) this
                .getPacket().getDataField();
        event = new ReceptedData();

        event.setIdCentral(dataField.getAccount());
        event.setProtocol(EventProtocol.CONTACT_ID.getProtocolId());
        event.setReceptorName(this.getReceptor().getName());
        event.setPort(this.getReceptor().getPort().intValue());
        event.setEvent(dataField.getEvent());
        event.setPartition(dataField.getPartition());
        event.setIdReceptor(Config.getDefaultReceptorType());
        event.setAux(dataField.getAuxiliary());
        event.setIdCompany(this.getReceptor().getCompanyId());

        // getEvent returns the record built just above, so the DAO stores that record.
        this.getDaoReceptedData().insertReceptedData(this.getEvent());
    }

    @Override
    DatagramPacket createResponseDatagramPacket(Command command)
            throws UnknownHostException, SocketException {

        // The factory copies account, sequence and source from the received packet, then sets the
        // time and the command with the received packet's upper nibble.
        DscFibroResponsePacket response = DscFibroResponsePacketFactory
                .createDscFibroResponsePacketInstance(command,
                        (DscFibroReceptionPacket) this.getPacket(), this
                                .getTime().getTime(), PanelResponseData.ACK);

        return new DatagramPacket(response.getBytes(), response.getBytes().length,
                this.getAddress(), this.getPort());
    }

    @Override
    Command getResponseCommand() {

        return Command.PANEL_RESPONSE;
    }

    @Override
    public ReceptedData getEvent() {
        return event;
    }
}
