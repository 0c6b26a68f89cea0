/*
 * Chooses and builds the DataField subclass for a DSC command, with separate entry points for
 * received packets, for replies and for SIA replies. Received fields are parsed in reception mode
 * from the packet bytes. Reply fields are built in response mode or from the server MAC address.
 * Any command or SIA type outside the handled cases raises IllegalArgumentException.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.panelResponse.DataFieldPanelResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.DataFieldSIA;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.DataFieldSIAExtended;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaPacketType;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaResponsePacketAck;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaResponsePacketNack;
import br.com.zenlalin.sigmaReceptor.enumeration.PanelResponseData;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.net.SocketException;
import java.net.UnknownHostException;

public final class DataFieldFactory {

    private DataFieldFactory() {
        
    }
    
    public static DataField createReceptionDataFieldInstance(int commandIdentifier, byte[] data) throws UnknownHostException, SocketException {
        Command command = Command.valueOf(commandIdentifier);
        switch (command) {
        case TRANSMITTER_INITIALIZATION:
        case TRANSMITTER_HEARTBEAT:
            return new DataField(data, false);
        case TRANSMITTER_INITIALIZATION_EXTENDED:
            return new DataFieldExtended(data, false);
        case CONTACT_ID_18_EXTENDED:
        case CONTACT_ID_58_EXTENDED:
            return new DataFieldCTIDExtended(data);
        case SIA_EVENT:
            DataFieldSIA dataField = new DataFieldSIA(data, false);
            // Calling createSiaPacket here means callers receive the field with it already called.
            dataField.createSiaPacket();
            return dataField;
        case SIA_EVENT_EXTENDED:
            DataFieldSIAExtended dataFieldExtended = new DataFieldSIAExtended(data);
            dataFieldExtended.createSiaPacket();
            return dataFieldExtended;
        default:
            throw new IllegalArgumentException("DataFieldFactory: invalid dsc command type: "+ commandIdentifier);
        }
    }
    
    public static DataField createResponseDataFieldInstance(Command command, byte[] data) throws UnknownHostException, SocketException { 
        // Used for replies that need no panel response data; only the PANEL_RESPONSE case reads
        // that argument, which here is null.
        return createResponseDataFieldInstance(command, data, null);
    }
    
    
    public static DataField createResponseDataFieldInstance(Command command,
    		byte[] data, PanelResponseData responseData)
			throws UnknownHostException, SocketException {
		switch (command) {
		case RECEIVER_INITIALIZATION:
		case RECEIVER_HEARTBEAT:
			// The data argument is ignored for these three commands and the server MAC bytes are
			// the input instead. The two receiver replies use response mode; SEQUENCE_RESET uses
			// reception mode, so its identifier is read from those bytes.
			return new DataField(Utils.getServerMacAddresBytes(), true);
		case SEQUENCE_RESET:
			return new DataField(Utils.getServerMacAddresBytes(), false);
		case RECEIVER_INITIALIZATION_EXTENDED:
			// Only the extended reply uses the given bytes, so its SIM and transmitter type come
			// from them while the identifier and firmware bytes are overwritten.
			return new DataFieldExtended(data, true);
		case PANEL_RESPONSE:
			return new DataFieldPanelResponse(data, responseData);
		default:
			throw new IllegalArgumentException(
					"DataFieldFactory: invalid dsc command type: " + command);
		}
	}
    
    
    public static DataField createSiaResponseDataFieldInstance(Command command, 
            SiaPacketType type,byte[] data) throws UnknownHostException, SocketException { 
        // The ACK or NACK packet is built before the command is checked, so a bad type throws even
        // for a valid command.
        SiaPacket siaPacket = createSiaResponsePacketInstance(type);

        switch (command) {
        case SIA_RESPONSE:
            return new DataFieldSIA(data, siaPacket);
        case SIA_RESPONSE_EXTENDED:
            return new DataFieldSIAExtended(data, siaPacket);
        default:
            throw new IllegalArgumentException("DataFieldFactory: invalid sia command type: "+ command);
        }
    }

    private static SiaPacket createSiaResponsePacketInstance(
            SiaPacketType type) {
        switch (type) {
        case ACK:
            return new SiaResponsePacketAck();
        case NACK:
            return new SiaResponsePacketNack();
        default:
            throw new IllegalArgumentException("DataFieldFactory: invalid sia response type: "+ type);
        }
    }
    
}
