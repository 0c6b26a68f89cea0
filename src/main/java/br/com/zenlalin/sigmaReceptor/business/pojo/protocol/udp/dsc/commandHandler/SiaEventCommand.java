package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.ReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroResponsePacketFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.DataFieldSIA;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaEventPacket;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia.SiaPacketType;
import br.com.zenlalin.sigmaReceptor.enumeration.EventProtocol;

import java.net.DatagramPacket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;

/**
 * This class is responsible for processing central events
 * sent in SIA protocol through the DSC Fibro receiver.
 * 
 */
public class SiaEventCommand extends DscEventCommand {

	/** SIA Event Packet. */
	private SiaEventPacket siaEventPacket;

	/** Received Event. */
	private ReceptedData event = new ReceptedData();

	/**
	 * Instantiates a new sia event command.
	 * 
	 * @param packet
	 *            the packet
	 */
	public SiaEventCommand(DscFibroPacket packet) {
		super(packet);
	}

	/**
	 * Extracts the SIA packet from the data field and processes it.
	 * 
	 */
	@Override
	void insertEvent() throws SQLException {
		DataFieldSIA dataField = (DataFieldSIA) getPacket().getDataField();
		// A null SIA packet inserts nothing, and the response then becomes a NACK.
		siaEventPacket = (SiaEventPacket) dataField.getSiaPacket();
		
		if (siaEventPacket != null) {
			processSIAinput();
		}
	}
	
	/**
	 * Extracts the SIA message received and insert them to database.
	 * 
	 * @throws SQLException
	 *             the SQL exception
	 */
	void processSIAinput() throws SQLException {

		String[] eventsEntries;
		String partition;
		
		// Entries are processed in order. An "riNN" entry sets the partition only for the entries
		// after it, and entries before any "ri" use "01". For example, "BA001/ri02/CL" stores BA
		// with partition 01 and CL with partition 02.
		eventsEntries = siaEventPacket.getEvent().split("/");
		partition =  "01";

		for (String e : eventsEntries) {
			// Only entries that start with two uppercase letters A to Z are events; any other
			// entry, apart from "ri" ones, is ignored.
			if (e.length() >= 2 && e.charAt(0) >= 'A' && e.charAt(0) <= 'Z'
					&& e.charAt(1) >= 'A' && e.charAt(1) <= 'Z') {
				createEvent(e, partition);
				// The same event object is refilled for each entry, so it must be inserted before
				// the next entry overwrites it.
				getDaoReceptedData().insertReceptedData(getEvent());
			} else if (e.length() > 2 && e.substring(0, 2).equals("ri")) { 
				 partition = e.substring(2); 
			}
		}
	}
	
	@Override
	DatagramPacket createResponseDatagramPacket(Command command) throws UnknownHostException, SocketException {
		
		DscFibroResponsePacket response = DscFibroResponsePacketFactory
				.createDscFibroResponsePacketInstance(command,
						(DscFibroReceptionPacket) getPacket(), getTime()
								.getTime(), siaEventPacket != null ? SiaPacketType.ACK : SiaPacketType.NACK);

		return new DatagramPacket(response.getBytes(),
				response.getBytes().length, getAddress(), getPort());
	}

	/**
	 * Returns the response command for SIA events.
	 * 
	 * @return the response command
	 */
	@Override
	Command getResponseCommand() {
		return Command.SIA_RESPONSE;
	}
	
	/**
	 * Get the event object.
	 * 
	 * @return the event object.
	 */
	@Override
	public ReceptedData getEvent() {
		// After processing, this holds only the last event entry. If there was no event entry, it
		// is an empty ReceptedData.
		return event;
	}
	
		
	/**
	 * Fills the event with the data of the given SIA entry and partition:
	 * the two-letter event code, and the rest of the entry as aux, cut at
	 * '^' or '*' and "0000" when empty.
	 */
	private void createEvent(String e, String partition) {
		
		event.setIdCentral(siaEventPacket.getAccount());        
        event.setProtocol(EventProtocol.SIA.getProtocolId());
        // The receptor must be set, or this line throws NullPointerException.
        event.setReceptorName(getReceptor().getName());
		event.setPort(getReceptor().getPort());	
		event.setEvent(e.substring(0, 2)); // two-letter event code
		event.setPartition(partition);			
		event.setIdReceptor(Config.getDefaultReceptorType());
		event.setIdCompany(getReceptor().getCompanyId());
		event.setAux(e.substring(2));
		
		// The text is cut at '^' first and then at '*'. For example, "003^AB*9" becomes "003",
		// "12*x" becomes "12", and "" becomes "0000".
		if (event.getAux().indexOf('^') > -1) {
			event.setAux(event.getAux().substring(0, event.getAux().indexOf('^')));
		}

		if (event.getAux().indexOf('*') > -1) {
			event.setAux(event.getAux().substring(0, event.getAux().indexOf('*')));
		}
		
		if (event.getAux().equals("")) {
			event.setAux("0000");
		}
    
	}
}
