/*
 * Maps a MySecurityCommand to IntelbrasGprsReceptedData for the 4010 remote path, mostly by
 * choosing a subclass that carries a fixed prebuilt message. STATUS and zone inhibition instead
 * serialize a CommandVO to JSON with Jackson: STATUS bundles the inhibited-zones status and full
 * status commands, while INHIBT_ARM_ZONE takes the message of the partition object picked by
 * definePartitionCommand and hands it to IntelbrasInhibitAndArmCommandBuilder. JSON failures are
 * rethrown as IllegalArgumentException.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

public class Intelbras4010RemotoGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
    private IntelbrasCommandHelper helper = new IntelbrasCommandHelper();

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        switch (command.getCommandType()) {
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
            case STATUS:
                return createStatusWithInhibitZones(command);
            case ARM:
            case DISARM:
                // ARM and DISARM return the same object for a given partition; the command type
                // does not affect the message.
                return definePartitionCommand(command);
            case PGM_STATUS:
                return new PGMStatusCommand(command);
            case PGM_ACTIVATE:
            case PGM_DEACTIVATE:
                // For PGM commands getPartition holds the PGM number; activate and deactivate
                // select the same class, so the message is identical for both.
                switch (command.getPartition()) {
                    case 1:
                        return new PGM1InvertStateCommand(command);
                    case 2:
                        return new PGM2InvertStateCommand(command);
                    case 3:
                        return new PGM3InvertStateCommand(command);
                    default:
                        // PGMs 4 to 19 get a message built from the number; 0, negatives and
                        // values above 19 throw.
                        if (command.getPartition() >= 4 && command.getPartition() <= 19)
                            return new PGM4to19InvertStatusCommand(command);
                        else
                            throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
                }
            case INHIBT_ARM_ZONE:
                return createInhibitAndArmCommand(command);
        }
    }

    private IntelbrasGprsReceptedData createInhibitAndArmCommand(final MySecurityCommand command) {
        // The partition object is built only for its message string, which becomes the ARM entry
        // inside the JSON; its protocol id is not carried over.
        IntelbrasGprsReceptedData partitionCommand = definePartitionCommand(command);
        try {
            // 64 sets the size of the zone map; the builder tags its result with protocol id 5,
            // not the 22 used by STATUS.
            return new IntelbrasInhibitAndArmCommandBuilder(command, partitionCommand.getMessage(), 64).build();
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException(
                    "Error in create the Json of command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

    protected IntelbrasGprsReceptedData definePartitionCommand(final MySecurityCommand command) {
        // Partitions 1 to 4 each pick their own message; -1 and every other value, such as 0 or 5,
        // fall back to the whole-system message. Every object returned here carries protocol id
        // 22, the C and D ones through their constructors.
        switch (command.getPartition()) {
            case 1:
                return new PartitionAChangeStateCommand(command, 22);
            case 2:
                return new PartitionBChangeStateCommand(command, 22);
            case 3:
                return new PartitionCChangeStateCommand(command);
            case 4:
                return new PartitionDChangeStateCommand(command);
            case -1:
            default:
                return new PartitionCompleteChangeStateCommand(command, 22);

        }
    }

    /**
     * Cria um comando status json com o status de zonas anuladas e status completo
     *
     * @param command
     * @return
     */
    private IntelbrasGprsReceptedData createStatusWithInhibitZones(final MySecurityCommand command) {
        Command statusZonasAnuladas = helper.createInhibtStatusCommand();
        Command status = helper.createStatusCommand();

        // Inhibited-zones status is placed before full status in the list handed to CommandVO.
        List<Command> commandList = Arrays.asList(statusZonasAnuladas, status);
        return createJsonOfCommands(commandList, command);
    }

    /**
     * Cria um {@link IntelbrasGprsReceptedData} de um json constuido com uma lista de comandos
     * @param commandList
     * @param command
     * @return
     * @throws IllegalArgumentException
     */
    protected IntelbrasGprsReceptedData createJsonOfCommands(final List<Command> commandList, final MySecurityCommand command) throws IllegalArgumentException{
        // The CommandVO is labeled STATUS whatever the incoming type, and carries the command's
        // zones.
        CommandVO commandToStatusWithInhit = new CommandVO(commandList, command.getZones(), MySecurityCommandType.STATUS);

        try {
            // A new ObjectMapper is created on each call.
            String json = new ObjectMapper().writeValueAsString(commandToStatusWithInhit);
            return new IntelbrasGprsReceptedData(command, json, 22);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Error in create the Json of command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }
}
