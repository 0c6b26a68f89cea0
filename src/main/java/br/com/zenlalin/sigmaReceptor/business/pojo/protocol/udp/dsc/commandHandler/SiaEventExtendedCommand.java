package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;

/**
 * This class is responsible for processing extended central events
 * sent in SIA protocol through the DSC Fibro receiver.
 * 
 */
public class SiaEventExtendedCommand extends SiaEventCommand {

	/**
	 * Instantiates a new SiaEventExtended command.
	 * 
	 * @param packet
	 *            the packet
	 */
	public SiaEventExtendedCommand(DscFibroPacket packet) {
		super(packet);
	}

	/**
	 * Returns the response command for extended SIA events.
	 * 
	 * @return the response command
	 */
	@Override
	Command getResponseCommand() {
		// Only the response command differs; the parsing and the ACK/NACK choice are inherited
		// from SiaEventCommand.
		return Command.SIA_RESPONSE_EXTENDED;
	}

}
