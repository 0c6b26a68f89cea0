/*
 * Turns a MySecurityCommand into strings built by IntelbrasCommandHelper.generateMobileCommand
 * from a hex payload and the command password, each wrapped in IntelbrasGprsReceptedData with the
 * value 22. Partition-bound commands go through definePartitionCommand, and inhibit-and-arm
 * returns two strings joined by a dash.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.util.Utils;

public class Intelbras2018MobileGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    private IntelbrasCommandHelper helper;

    public Intelbras2018MobileGprsReceptedDataFactory() {
        helper = new IntelbrasCommandHelper();
    }

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        switch (command.getCommandType()) {
            case STATUS:
            case PGM_STATUS:
                // Both status types send the same payload, 5A.
                return new IntelbrasGprsReceptedData(command, helper.generateMobileCommand("5A", command.getPassword()), 22);
            case PGM_ACTIVATE:
                // The partition plus 48 is written in hex. Partition 1 gives 49, hex 31, so the
                // payload is 504C31; partition 2 gives 504C32.
                return new IntelbrasGprsReceptedData(command, helper.generateMobileCommand("504C" + Integer.toHexString(command.getPartition() + 48), command.getPassword()), 22);
            case PGM_DEACTIVATE:
                return new IntelbrasGprsReceptedData(command, helper.generateMobileCommand("5044" + Integer.toHexString(command.getPartition() + 48), command.getPassword()), 22);
            case ARM:
                return new IntelbrasGprsReceptedData(command, definePartitionCommand(command, "41"), 22);
            case DISARM:
                return new IntelbrasGprsReceptedData(command, definePartitionCommand(command, "44"), 22);
            case INHIBT_ARM_ZONE:
                // Builds a 64-character bit string with one position per zone, all zeros to start.
                StringBuilder zones = new StringBuilder(64);

                for (int i = 0; i < 64; i++) {
                    zones.append("0");
                }

                for (int i = 0; i < command.getZones().length; i++) {
                    // Zones are 1-based, so zone 3 sets index 2. Zone 0 or a zone above 64 throws
                    // StringIndexOutOfBoundsException, and a repeated zone just sets the same bit
                    // again; getZones() must not be null.
                    zones.setCharAt(command.getZones()[i] - 1, '1');
                }

                StringBuilder zoneReverse = new StringBuilder();

                // Each 8-character group is reversed, so within every byte the lowest zone lands
                // rightmost; zones 1 and 3 turn 10100000 into 00000101 before binaryToHex.
                for (int i = 0; i < 8; i++) {
                    int init = i * 8;
                    int end = init + 8;
                    zoneReverse.append(new StringBuilder(zones.substring(init, end)).reverse());
                }

                String inhibitZones = helper.generateMobileCommand("42" + Utils.binaryToHex(zoneReverse.toString()), command.getPassword());
                // This is built after the inhibit string, so an invalid partition throws here and
                // neither string is returned.
                String armPartition = definePartitionCommand(command, "41");

                // The inhibit string comes first, then the arm string, separated by a dash.
                return new IntelbrasGprsReceptedData(command, inhibitZones + "-" + armPartition, 22);
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }

    /**
     * Appends a partition suffix to cmd: -1 adds nothing, 1 adds 41 and 2 adds 42, so ARM on
     * partition 2 sends 4142; any other partition throws.
     */
    protected String definePartitionCommand(MySecurityCommand command, String cmd) {
        switch (command.getPartition()) {
            case -1:
                return helper.generateMobileCommand(cmd, command.getPassword());
            case 1:
                return helper.generateMobileCommand(cmd + "41", command.getPassword());
            case 2:
                return helper.generateMobileCommand(cmd + "42", command.getPassword());
            default:
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }
}
