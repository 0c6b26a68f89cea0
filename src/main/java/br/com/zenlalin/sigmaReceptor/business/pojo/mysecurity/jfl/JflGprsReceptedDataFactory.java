/*
 * Builds GPRS payloads for Active32-protocol panels from MySecurity commands. An ordinary command
 * becomes one frame, built from the two-digit type code from getType and the argument from getCmd,
 * with the Utils.xor result appended. Zone inhibit instead yields JSON for a CommandVO that holds
 * an inhibit frame, then an arm frame, plus the zone list. The single protocol field is reused by
 * every call on the factory.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JflActive32Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.builder.JFLActive20CheckWichZoneWillBeInhibit;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.builder.JFLActive20InhibitCommandBuilder;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementação da factory de dado enviado ao gprs
 * 
 *
 */
public class JflGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
	
	/**
	 * Package-private and created once per factory instance; every frame built here goes through
	 * it.
	 */
	JflActive32Protocol protocol = new JflActive32Protocol();
	
	@Override
    public JflGprsReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {
		// Inhibit needs two frames plus the zone list, so it leaves the single-frame path.
		if(command.getCommandType().equals(MySecurityCommandType.INHIBT_ARM_ZONE)) {			
        	return createJFLGPRSRecepteDataToInhibitZone(command);
        }else {        	
	        // The last three fields are always two empty strings and "00". Example: ARM on
	        // partition 2 for a non-Active20 receptor gives type "01" and argument "02". getType
	        // runs first, so a type it rejects throws before getCmd runs.
	        String _command = protocol.buildCommand(getType(command), getCmd(command), "", "", "00");
	        // The xor of the frame text is appended directly after the frame.
	        return new JflGprsReceptedData(command, _command + Utils.xor(_command));
        }
    }
    
    protected JflGprsReceptedData createJFLGPRSRecepteDataToInhibitZone(MySecurityCommand command) throws JsonProcessingException {
    	String inhibitCommand = buildInhibitCommand(command);
        // The arm half always uses type "01", like ARM. getCmd runs the partition check here, so
        // an invalid partition throws.
        String armCommand = protocol.buildCommand("01", getCmd(command), "", "", "00");
        armCommand += Utils.xor(armCommand);
        
        CommandVO vo = createCommandVO(inhibitCommand, armCommand, command.getZones());
        // The data is JSON text rather than a raw frame, and serialization failures surface as
        // JsonProcessingException.
        return new JflGprsReceptedData(command, new ObjectMapper().writeValueAsString(vo));
    }
    
    protected CommandVO createCommandVO(String inhibitCommand, String armCommand, int[] zones) {
    	// List order is inhibit first, then arm, and each entry is tagged with its enum name.
    	List<Command> commandLst = new ArrayList<>(2);
        commandLst.add(new Command(MySecurityCommandType.INHIBT_ARM_ZONE.name(), inhibitCommand));
        commandLst.add(new Command(MySecurityCommandType.ARM.name(), armCommand));
        return new CommandVO(commandLst, zones, MySecurityCommandType.INHIBT_ARM_ZONE);
    }
    
    protected String buildInhibitCommand(MySecurityCommand command) {
    	// Any receptor other than JFL_ACTIVE32, including JFL_ACTIVE20, is passed to the builder
    	// as false.
    	boolean isActive32 = (command.getReceptorType() == ReceptorType.JFL_ACTIVE32);
    	
    	JFLActive20CheckWichZoneWillBeInhibit checkZone = new JFLActive20CheckWichZoneWillBeInhibit() {
			@Override
			public boolean isSelectedZone(int indexZone) {
				// Indexes count from zero and zone numbers from one, so index 0 matches zone 1 and
				// zones {3, 5} select indexes 2 and 4. A null zone array throws
				// NullPointerException.
				int zoneNumber = indexZone + 1;
				for(int x = 0; x < command.getZones().length; x++) 
					if(command.getZones()[x] == zoneNumber)
						return true;
				
				return false;
			}
		};
		
		// The builder receives the selection callback and returns the type and the four fields
		// used for the frame below.
		JFLActive20InhibitCommandBuilder.Command cmd = new JFLActive20InhibitCommandBuilder(isActive32, checkZone).build();
		
		String inhibitCommand = protocol.buildCommand(cmd.getTipo(), cmd.getCmd1(), cmd.getCmd2(), cmd.getCmd3(), cmd.getCmd4());
    	inhibitCommand += Utils.xor(inhibitCommand);
    	return inhibitCommand;
    }
    
    /**
     * Codes: ARM "01", DISARM "02", PGM_ACTIVATE "03", PGM_DEACTIVATE "04". STATUS, PGM_STATUS and
     * INHIBT_ARM_ZONE share "18".
     */
    private String getType(MySecurityCommand command) {
        switch (command.getCommandType()) {
        case ARM:
            return "01";
        case DISARM:
            return "02";
        case PGM_ACTIVATE:
            return "03";
        case PGM_DEACTIVATE:
            return "04";
        case STATUS:
        case INHIBT_ARM_ZONE:
        case PGM_STATUS:
            return "18";
        default:
            // PGM_ARM, PGM_DISARM and any other unlisted type end here.
            throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: "
                    + command.getPartition());
        }
    }
    
    /**
     * The status types take no argument and get an empty string. Every other type must yield a PGM
     * number or a valid partition.
     */
    private String getCmd(MySecurityCommand command) {
        if (command.getCommandType() != MySecurityCommandType.STATUS 
        		&& command.getCommandType() != MySecurityCommandType.PGM_STATUS) {
            return getCmdNumber(command);
        }
        return "";
    }
    private String getCmdNumber(MySecurityCommand command) {
        // PGM types send the raw partition number and skip the partition validity check.
        if (command.getCommandType() == MySecurityCommandType.PGM_ACTIVATE 
        		|| command.getCommandType() == MySecurityCommandType.PGM_DEACTIVATE
        		|| command.getCommandType() == MySecurityCommandType.PGM_ARM
        		|| command.getCommandType() == MySecurityCommandType.PGM_DISARM) {
            return getPgm(command);
        }            
        // Non-PGM types must pass isPartitionValid; otherwise the call throws
        // IllegalArgumentException.
        if (command.isPartitionValid()) {
            return getPartition(command);
        }
        throw new IllegalArgumentException("invalid partition: " + command.getPartition());
    }

    private String getPartition(MySecurityCommand command) {
        // Active20 shifts the partition down by one, so 1 gives "00" and 2 gives "01". Other
        // receptors keep the number, so 2 gives "02". The single "0" prefix only pads one digit,
        // so 10 becomes "010". A null partition gives an empty string.
        if (command.getPartition() != null) {
        	if(command.getReceptorType() == ReceptorType.JFL_ACTIVE20)
        		return "0"+(command.getPartition() - 1);
        	else
        		return "0" + command.getPartition();
        }
        return "";
    }

    private String getPgm(MySecurityCommand command) {
        if (command.getPartition() != null) {
            // No padding is added: PGM 3 gives "3", and a null partition gives an empty string.
            return command.getPartition().toString();
        }
        return "";
    }

}
