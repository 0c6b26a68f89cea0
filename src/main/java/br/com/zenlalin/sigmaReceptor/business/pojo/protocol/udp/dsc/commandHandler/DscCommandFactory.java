package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;

/**
 * The Class DscCommandFactory.
 * 
 */
public final class  DscCommandFactory {

	/**
	 * Instantiates a new dsc command factory.
	 */
	private DscCommandFactory() {
		super();
	}
	
	/**
	 * Returns a DscCommand instance according to given packet command id.
	 * 
	 * @param packet the packet
	 * @return the dsc command
	 */
	public static DscCommand createCommandExecutorInstance(DscFibroReceptionPacket packet) {

		// Commands that have no handler here, such as response commands, reach the default branch
		// and throw.
		Command command = Command.valueOf(packet.getCommandIdentifier());
		
		switch (command) {
		case TRANSMITTER_INITIALIZATION:
			return new TransmitterInitializationCommand(packet);
		
		case TRANSMITTER_HEARTBEAT:
			return new TransmitterHearbeatCommand(packet);
		
		case TRANSMITTER_INITIALIZATION_EXTENDED:
			return new TransmitterInitializationExtendedCommand(packet);
		
		// Both Contact ID variants are handled by the same command class.
		case CONTACT_ID_18_EXTENDED:
		case CONTACT_ID_58_EXTENDED:
			return new ContactIdCommand(packet);
		
		case SIA_EVENT:
			return new SiaEventCommand(packet);
		
		case SIA_EVENT_EXTENDED:
			return new SiaEventExtendedCommand(packet);
		
		default:
			throw new IllegalArgumentException("DSC FRIBRO - Invalid command identifier: " + packet.getCommandIdentifier());
		}
	}
}
