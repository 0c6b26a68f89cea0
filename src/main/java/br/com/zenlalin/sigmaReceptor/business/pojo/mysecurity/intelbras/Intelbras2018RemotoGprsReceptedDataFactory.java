/*
 * Turns a MySecurityCommand into remote IntelbrasGprsReceptedData, either a dedicated class per
 * operation and partition or a JSON payload. STATUS serializes two helper commands into a
 * CommandVO. Inhibit-and-arm first resolves the partition command, then hands its message to
 * IntelbrasInhibitAndArmCommandBuilder.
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

public class Intelbras2018RemotoGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    private IntelbrasCommandHelper helper;

    public Intelbras2018RemotoGprsReceptedDataFactory() {
        helper = new IntelbrasCommandHelper();
    }

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        switch (command.getCommandType()) {
            case STATUS:
                return createStatusWithInhibitZones(command);
            case PGM_ACTIVATE:
            case PGM_DEACTIVATE:
                // Only partition 1 selects the PGM 1 class; any other value, 2 or -1 included,
                // selects PGM 2. Activate and deactivate share both classes.
                if (command.getPartition() == 1) {
                    return new PGM1InvertStateCommand(command);
                } else {
                    return new PGM2InvertStateCommand(command);
                }
            case PGM_STATUS:
                return new PGMStatusCommand(command);
            case ARM:
            case DISARM:
                // Arm and disarm map to the same class for a given partition; the command itself
                // is passed along with it.
                return definePartitionCommand(command);
            case INHIBT_ARM_ZONE:
                return createInhibitAndArmCommand(command);
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

    /**
     * -1 selects the whole-panel class, 1 selects partition A and 2 selects partition B; any other
     * partition throws IllegalArgumentException. The method is protected, so subclasses can reuse
     * or override the choice.
     */
    protected IntelbrasGprsReceptedData definePartitionCommand(MySecurityCommand command) {
        switch (command.getPartition()) {
            case -1:
                return new PartitionCompleteChangeStateCommand(command);
            case 1:
                return new PartitionAChangeStateCommand(command);
            case 2:
                return new PartitionBChangeStateCommand(command);
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

    private IntelbrasGprsReceptedData createInhibitAndArmCommand(MySecurityCommand command) {
        // Resolving the partition first means an invalid partition fails before any JSON is built;
        // its message becomes part of the combined command, along with the value 48.
        IntelbrasGprsReceptedData partitionCommand = definePartitionCommand(command);
        try {
            return new IntelbrasInhibitAndArmCommandBuilder(command, partitionCommand.getMessage(), 48).build();
        } catch (JsonProcessingException ex) {
            // The checked Jackson error is rethrown unchecked, with the command type and partition
            // in the message.
            throw new IllegalArgumentException("Error in create the Json of command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

    private IntelbrasGprsReceptedData createStatusWithInhibitZones(MySecurityCommand command) {

        // The inhibited-zone status comes first in the list, then the plain status, and the JSON
        // keeps that order.
        Command statusZonasAnuladas = helper.createInhibtStatusCommand();
        Command status = helper.createStatusCommand();

        List<Command> commandList = Arrays.asList(statusZonasAnuladas, status);

        return createJsonOfCommands(commandList, command);
    }

    protected IntelbrasGprsReceptedData createJsonOfCommands(List<Command> commandList, MySecurityCommand command) throws IllegalArgumentException {
        // The CommandVO is always tagged STATUS and carries the command's zones alongside the
        // list.
        CommandVO commandToStatusWithInhit = new CommandVO(commandList, command.getZones(), MySecurityCommandType.STATUS);
        try {
            // A new ObjectMapper serializes the wrapper, and the JSON string is wrapped with the
            // value 5.
            String json = new ObjectMapper().writeValueAsString(commandToStatusWithInhit);
            return new IntelbrasGprsReceptedData(command, json, 5);
        } catch (JsonProcessingException ex) {
            throw new IllegalArgumentException("Error in create the Json of command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }
}
