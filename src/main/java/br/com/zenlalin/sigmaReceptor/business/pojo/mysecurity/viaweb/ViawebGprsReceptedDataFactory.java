/*
 * Builds Viaweb GPRS received data from a command. STATUS, INHIBT_ARM_ZONE, ARM and DISARM each
 * produce a JSON document: a CommandVO listing named protocol commands in a fixed order, always
 * ending with a partition-status and a zone-status request, and serialized with Jackson. Every
 * other type is checked by getType and sent as a single ViaWebProtocol command string. The
 * protocol and the ObjectMapper are created once per factory and reused.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.viaweb;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class ViawebGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory{

	private final ViaWebProtocol protocol;
	private final ObjectMapper objectMapper;
	/**
	 * Names under which the two status requests appear in the serialized command list; the action
	 * commands use their enum names instead.
	 */
	private static final String PARTITION_STATUS = "PARTITION_STATUS";
	private static final String ZONE_STATUS = "ZONE_STATUS";

	public ViawebGprsReceptedDataFactory() {
		this.protocol = new ViaWebProtocol();
		this.objectMapper = new ObjectMapper();
	}


	@Override
	public ViawebGprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {
		switch (command.getCommandType()) {
			case STATUS:
				return new ViawebGprsReceptedData(command, createJsonToRequestStatus());
			case INHIBT_ARM_ZONE:
				return new ViawebGprsReceptedData(command, createJsonToInhibitZone(command));
			case ARM:
				return new ViawebGprsReceptedData(command, createJsonArm(command));
			case DISARM:
				return new ViawebGprsReceptedData(command, createJsonDisarm(command));
			default:
				// Among the types getType accepts, only the PGM ones reach this branch, since the
				// other four are handled above; any type outside getType's list makes it throw
				// IllegalArgumentException.
				String commandString = protocol.buildCommand(getType(command), command.getPartition(), command.getPassword(), command.getZones());
				return new ViawebGprsReceptedData(command, commandString);
		}
	}

	/**
	 * Maps a command to the protocol's one-byte command code; any type outside the listed ones is
	 * rejected with an IllegalArgumentException that names the type and the partition.
	 */
	private byte getType(MySecurityCommand command) {
		switch (command.getCommandType()) {
			case STATUS:
			case INHIBT_ARM_ZONE:
			case ARM:
			case DISARM:
			case PGM_ACTIVATE:
			case PGM_DEACTIVATE:
			case PGM_STATUS:
				return command.getCommandType().getCommandCode();
			default:
				throw new IllegalArgumentException("invalid command: " + command.getCommandType() +
						", partition: " + command.getPartition());
		}

	}

	/**
	 * Passes null for the zones, unlike the other JSON builders, which pass the command's zones.
	 */
	private String createJsonToRequestStatus() throws JsonProcessingException {
		String zoneStatusCmd = this.protocol.getZonesStatus();
		String partitionStatusCmd = this.protocol.getPartitionStatusCommand();
		List<Command> commandList = Arrays.asList(new Command(PARTITION_STATUS, partitionStatusCmd), new Command(ZONE_STATUS, zoneStatusCmd));

		CommandVO vo = new CommandVO(commandList, null, MySecurityCommandType.STATUS);

		return new ObjectMapper().writeValueAsString(vo);
	}

	/**
	 * Produces four entries in this order: INHIBT_ARM_ZONE, ARM, PARTITION_STATUS, ZONE_STATUS.
	 * Both action commands are built from the same partition, password and zones, and the list
	 * order from Arrays.asList is kept in the serialized array.
	 */
	private String createJsonToInhibitZone(MySecurityCommand command) throws JsonProcessingException {

		String inhibitCmd = this.protocol.buildCommand(MySecurityCommandType.INHIBT_ARM_ZONE.getCommandCode(),
				command.getPartition(), command.getPassword(), command.getZones());

		String armCmd = this.protocol.buildCommand(MySecurityCommandType.ARM.getCommandCode(), command.getPartition(), command.getPassword(), command.getZones());
		String zoneStatusCmd = this.protocol.getZonesStatus();
		String partitionStatusCmd = this.protocol.getPartitionStatusCommand();

		List<Command> commandList = Arrays.asList(new Command(MySecurityCommandType.INHIBT_ARM_ZONE.name(), inhibitCmd),
				new Command(MySecurityCommandType.ARM.name(), armCmd), new Command(PARTITION_STATUS, partitionStatusCmd),
				new Command(ZONE_STATUS, zoneStatusCmd));

		CommandVO vo = new CommandVO(commandList, command.getZones(), MySecurityCommandType.INHIBT_ARM_ZONE);

		return this.objectMapper.writeValueAsString(vo);
	}

	private String createJsonArm(MySecurityCommand command) throws JsonProcessingException {
		return createJsoWithStatusToType(MySecurityCommandType.ARM, command);
	}

	private String createJsonDisarm(MySecurityCommand command) throws JsonProcessingException {
		return createJsoWithStatusToType(MySecurityCommandType.DISARM, command);
	}

	/**
	 * Shared by ARM and DISARM: one action command named after cmdType, followed by
	 * PARTITION_STATUS and ZONE_STATUS, with the command's zones and cmdType carried in the
	 * CommandVO.
	 */
	private String createJsoWithStatusToType(
			MySecurityCommandType cmdType, MySecurityCommand command) throws JsonProcessingException {

		String armDisarmCmd = this.protocol.buildCommand(cmdType.getCommandCode(),
				command.getPartition(), command.getPassword(), command.getZones());

		String zoneStatusCmd = this.protocol.getZonesStatus();
		String partitionStatusCmd = this.protocol.getPartitionStatusCommand();

		List<Command> commandList = Arrays.asList(new Command(cmdType.name(), armDisarmCmd), new Command(PARTITION_STATUS, partitionStatusCmd),
				new Command(ZONE_STATUS, zoneStatusCmd));

		CommandVO vo = new CommandVO(commandList, command.getZones(), cmdType);

		return this.objectMapper.writeValueAsString(vo);
	}
}
