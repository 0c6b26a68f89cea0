/*
 * Turns a MySecurityCommand into IntelbrasGprsReceptedData for the 4010 mobile path, where each
 * message is produced by IntelbrasCommandHelper.generateMobileCommand from a hex code plus the
 * command's password and tagged with protocol id 22. getGprsReceptedData picks the code by command
 * type, and ARM and DISARM go through definePartitionCommand to add a partition suffix. Zone
 * inhibition first encodes the zone numbers as a 64-character binary map, then returns the inhibit
 * message and the arm message in one string joined by a dash.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.util.Utils;

public class Intelbras4010MobileGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {
    private final IntelbrasCommandHelper helper = new IntelbrasCommandHelper();

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        // Any command type without a case below reaches default and throws
        // IllegalArgumentException.
        switch (command.getCommandType()) {
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
            case STATUS:
            case PGM_STATUS:
                return new IntelbrasGprsReceptedData(
                        command,
                        helper.generateMobileCommand("5B", command.getPassword()),
                        22
                );
            case ARM:
                return new IntelbrasGprsReceptedData(
                        command,
                        this.definePartitionCommand(command, "41"),
                        22
                );
            case DISARM:
                return new IntelbrasGprsReceptedData(
                        command,
                        this.definePartitionCommand(command, "44"),
                        22
                );
            case PGM_ACTIVATE:
                return new IntelbrasGprsReceptedData(
                        command,
                        helper.generateMobileCommand("504C" + Integer.toHexString(command.getPartition() + 0x30), command.getPassword()),
                        22
                );
            case PGM_DEACTIVATE:
                return new IntelbrasGprsReceptedData(
                        command,
                        helper.generateMobileCommand("5044" + Integer.toHexString(command.getPartition() + 0x30), command.getPassword()),
                        22
                );
            case INHIBT_ARM_ZONE:
                // One '0' per zone, 64 in all, before the requested zones are marked.
                StringBuilder zonesBinary = new StringBuilder(64);
                for (int i = 0; i < 64; i++) {
                    zonesBinary.append("0");
                }
                for (int i = 0; i < command.getZones().length; i++) {
                    // Zone numbers are 1-based, so zone 1 sets index 0; a zone of 0 or above 64
                    // throws StringIndexOutOfBoundsException, and repeated zones just set the same
                    // '1' again.
                    zonesBinary.setCharAt(command.getZones()[i] - 1, '1');
                }

                StringBuilder cancelZones = new StringBuilder();
                //inverte a ordem dos bits de cada byte
                for (int i = 0; i < 8; i++) {
                    // Each pass reverses one 8-character slice; e.g. zones {1,3} make the first
                    // slice '10100000', which becomes '00000101'.
                    int init = i * 8;
                    int end = init + 8;
                    cancelZones.append(new StringBuilder(zonesBinary.substring(init, end)).reverse());
                }
                String inhibitZones = helper.generateMobileCommand("42" + Utils.binaryToHex(cancelZones.toString()), command.getPassword());
                String armPartition = this.definePartitionCommand(command, "41");
                // Inhibit comes first in the combined string, ahead of the arm message.
                return new IntelbrasGprsReceptedData(command, inhibitZones + "-" + armPartition, 22);
        }
    }

    protected String definePartitionCommand(final MySecurityCommand command, final String cmd) {
        // Accepted values are -1 for no suffix and 1, 2, 4, 8, which map to suffixes "41" to "44";
        // any other value, such as 3, throws.
        switch (command.getPartition()) {
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
            case -1:
                return helper.generateMobileCommand(cmd, command.getPassword());
            case 1:
                return helper.generateMobileCommand(cmd + "41", command.getPassword());
            case 2:
                return helper.generateMobileCommand(cmd + "42", command.getPassword());
            case 4:
                return helper.generateMobileCommand(cmd + "43", command.getPassword());
            case 8:
                return helper.generateMobileCommand(cmd + "44", command.getPassword());
        }
    }
}
