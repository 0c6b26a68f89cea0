/*
 * Builds the JSON request that inhibits zones and arms a partition for the 4010 remote path. build
 * collects four Commands in order (inhibit, arm, inhibited-zones status, full status), wraps them
 * in a CommandVO with the zones, serializes it with Jackson and tags it with protocol id 5. The
 * inhibit data comes from createBinaryWithZones, which turns 1-based zone numbers into a per-byte
 * reversed binary string, converts it to hex and passes it with code "1B".
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class IntelbrasInhibitAndArmCommandBuilder {
    private final MySecurityCommand command;
    private final String armCommand;
    private final IntelbrasCommandHelper helper;
    /**
     * Length of the zone map; zone numbers must lie between 1 and this value.
     */
    private final int totalZones;

    /**
     * Package-private, so only classes in this package can create it; armCommand is inserted
     * unchanged as the ARM entry.
     */
    IntelbrasInhibitAndArmCommandBuilder(MySecurityCommand command, String armCommand, int totalZones) {
        this.helper = new IntelbrasCommandHelper();
        this.command = command;
        this.armCommand = armCommand;
        this.totalZones = totalZones;
    }

    public IntelbrasGprsReceptedData build() throws JsonProcessingException {
        List<Command> commandList = buildCommands();

        CommandVO commandIhibitAndArm = new CommandVO(commandList, command.getZones(), MySecurityCommandType.INHIBT_ARM_ZONE);
        // Jackson errors propagate to the caller as JsonProcessingException.
        String json = new ObjectMapper().writeValueAsString(commandIhibitAndArm);
        return new IntelbrasGprsReceptedData(command, json, 5);
    }

    private List<Command> buildCommands() {
        Command inhibit = new Command(MySecurityCommandType.INHIBT_ARM_ZONE.name(), this.createBinaryWithZones(command.getZones()));
        Command arm = new Command(MySecurityCommandType.ARM.name(), armCommand);
        Command statusZonasAnuladas = new Command(MySecurityCommandType.STATUS_INHIBIT.name(), helper.getData("1D", ""));
        Command status = new Command(MySecurityCommandType.STATUS.name(), helper.getData("17", ""));

        return Arrays.asList(inhibit, arm, statusZonasAnuladas, status);
    }

    /**
     * Cria o camando em binário e convert para hexadecimal, binário zero representa zonas ativas e binario um zonas inativas
     *
     * @param byZones
     * @return
     */
    protected String createBinaryWithZones(int[] byZones) {
        StringBuilder zonesBinary = new StringBuilder(this.totalZones);
        for (int i = 0; i < this.totalZones; i++) {
            zonesBinary.append("0");//zonas ativadas
        }

        //regra: binario zero zona ativada, binario um zona inativada,
        //altera o status das zonas que estão inativadas
        for (int zone : byZones) {
            // A zone of 0 or above totalZones throws StringIndexOutOfBoundsException; repeated
            // zones are harmless.
            zonesBinary.setCharAt((zone - 1), '1');
        }

        StringBuilder cancelZones = new StringBuilder();
        //inverte a ordem dos bits de cada byte
        int numBytes = this.totalZones / 8;
        for (int i = 0; i < numBytes; i++) {
            int init = i * 8;
            int end = init + 8;
            // Example: zone 2 alone makes the first slice '01000000', which is reversed to
            // '00000010'.
            cancelZones.append(new StringBuilder(zonesBinary.substring(init, end)).reverse());
        }

        return helper.getData("1B", Utils.binaryToHex(cancelZones.toString()));
    }
}
