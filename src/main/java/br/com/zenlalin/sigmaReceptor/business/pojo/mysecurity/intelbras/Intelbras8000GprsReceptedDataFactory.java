/*
 * Builds IntelbrasGprsReceptedData for the 8000 panel, where each request becomes JSON: one or
 * more Commands from IntelbrasCommandHelper are wrapped in a CommandVO with the zones, the type
 * and the password, serialized by Jackson and tagged with protocol id 36. STATUS, ARM and DISARM
 * each wrap a single command through createJson, while INHIBT_ARM_ZONE wraps an inhibit command
 * followed by a normal arm command. PGM types have no case and throw IllegalArgumentException.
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

public class Intelbras8000GprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
    private final IntelbrasCommandHelper helper = new IntelbrasCommandHelper();

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        switch (command.getCommandType()) {
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
            case STATUS:
                return createStatus(command);
            case ARM:
                return createArm(command);
            case DISARM:
                return createDisarm(command);
            case INHIBT_ARM_ZONE:
                return createInhibitAndArmCommand(command);

        }
    }

    private IntelbrasGprsReceptedData createStatus(final MySecurityCommand command) {
        Command status = helper.create8000StatusCommand();

        return createJson(MySecurityCommandType.STATUS, status, command);
    }

    private IntelbrasGprsReceptedData createArm(final MySecurityCommand command) {
        // Arms in INTELBRAS_8000_NORMAL_ARM mode for the given partition; the same mode is used
        // when arming after inhibition.
        Command arm = helper.create8000ArmCommand(IntelbrasCommandHelper.INTELBRAS_8000_NORMAL_ARM, command.getPartition());
        return createJson(MySecurityCommandType.ARM, arm, command);
    }

    private IntelbrasGprsReceptedData createDisarm(final MySecurityCommand command) {
        // Disarm takes only the partition; no mode constant is passed.
        Command disarm = helper.create8000DisarmCommand(command.getPartition());
        return createJson(MySecurityCommandType.DISARM, disarm, command);
    }

    /**
     * Cria um {@link IntelbrasGprsReceptedData} de um json constuido com um comandos
     *
     * @param type
     * @param command
     * @param mysecurityCommand
     * @return
     * @throws IllegalArgumentException
     */
    private IntelbrasGprsReceptedData createJson(final MySecurityCommandType type, final Command command, final MySecurityCommand mysecurityCommand)
            throws IllegalArgumentException {

        // The single command goes into a one-element fixed-size list, the same list shape
        // CommandVO takes for multi-command requests.
        List<Command> commandList = Arrays.asList(command);
        CommandVO statusCommand = new CommandVO(commandList, mysecurityCommand.getZones(), type);

        // The password travels inside the JSON payload rather than inside a generated message
        // string.
        statusCommand.setPassword(mysecurityCommand.getPassword());

        try {
            String json = new ObjectMapper().writeValueAsString(statusCommand);
            // Protocol id 36 marks 8000 messages; the 4010 classes use 22 or 5.
            return new IntelbrasGprsReceptedData(mysecurityCommand, json, 36);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Error in create the Json of command: " + mysecurityCommand.getCommandType() + ", partition: " + mysecurityCommand.getPartition());
        }
    }

    /**
     * Cria um comando de inhibit e arm
     *
     * @param command
     * @return
     */
    private IntelbrasGprsReceptedData createInhibitAndArmCommand(final MySecurityCommand command) {

        Command arm = helper.create8000ArmCommand(IntelbrasCommandHelper.INTELBRAS_8000_NORMAL_ARM, command.getPartition());
        // The inhibit command is built from the zone array, while arm uses the same partition and
        // mode as createArm.
        Command inhibit = helper.create8000OInhibitCommand(command.getZones());
        // Inhibit is listed before arm.
        List<Command> commandList = Arrays.asList(inhibit, arm);

        // Zones go to CommandVO as well as being encoded in the inhibit command.
        CommandVO statusCommand = new CommandVO(commandList, command.getZones(), MySecurityCommandType.INHIBT_ARM_ZONE);
        statusCommand.setPassword(command.getPassword());

        try {
            String json = new ObjectMapper().writeValueAsString(statusCommand);
            return new IntelbrasGprsReceptedData(command, json, 36);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Error in create the Json of command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

}
