/*
 * Bundles an inhibit-zones step and an arm step into a single CommandVO, then serializes it as
 * JSON with Jackson. The inhibit step is built as hex text: one character of a binary template is
 * marked per zone, the template is converted to hex, and "52" is prefixed. "52" is the same value
 * as JflActive100InhibitZonesCommand.ID. The arm step reuses JflActive100ArmCommand for the
 * partition.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class JflActive100IhibitAndArmCommand extends JflActive100AbstractCommand {

    /**
     * Each character stands for one zone, so the template's length is the highest zone number that
     * can be marked.
     */
    private static final String PATTERN_COMMAND = "00000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";

    private final CommandVO command;

    public JflActive100IhibitAndArmCommand(MySecurityCommand command) {
        List<Command> commandList = buildCommandList(command);
        this.command = new CommandVO(commandList, command.getZones(), MySecurityCommandType.INHIBT_ARM_ZONE);
    }
    
    private List<Command> buildCommandList(MySecurityCommand command) {
        Command commandInhit = new Command(MySecurityCommandType.INHIBT_ARM_ZONE.name(), buildCommandInhit(command.getZones()));
        Command commandArm = new Command(MySecurityCommandType.ARM.name(), new JflActive100ArmCommand(command.getPartition()).toString());
        // The list keeps the inhibit entry ahead of the arm entry. Arrays.asList gives a
        // fixed-size list.
        return Arrays.asList(commandInhit, commandArm);
    }
    
    private String buildCommandInhit(int[] zones) {
        StringBuilder zonesBinary = new StringBuilder(PATTERN_COMMAND);
        for (int zone : zones) {
            // Zone n marks character n-1, so zones {1, 3} give "101" followed by zeros. A repeated
            // zone just sets the same character again. Zone 0, or a zone past the template's
            // length, throws StringIndexOutOfBoundsException.
            zonesBinary.setCharAt(zone - 1, '1');
        }
        return "52" + Utils.binaryToHex(zonesBinary.toString());
    }

    @Override
    public String toString() {
        try {
            // Returns null instead of throwing when Jackson cannot serialize the CommandVO.
            return new ObjectMapper().writeValueAsString(command);
        } catch (JsonProcessingException ex) {
            return null;
        }
    }

}
