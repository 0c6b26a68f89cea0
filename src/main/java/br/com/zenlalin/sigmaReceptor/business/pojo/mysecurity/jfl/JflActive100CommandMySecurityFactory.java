/*
 * Maps each MySecurity command type to the matching Active100 protocol command object, and the bus
 * command wrapper takes its toString as the payload. ARM, DISARM and the two PGM switching types
 * pass the command's partition. STATUS and PGM_STATUS share a monitoring-screen request, and zone
 * inhibit receives the whole command.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100AbstractCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ActivatePgmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100ArmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100DeactivatePgmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100DisarmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100IhibitAndArmCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JflActive100MonitoringScreenCommand;

public class JflActive100CommandMySecurityFactory {
    
    public static JflActive100AbstractCommand buildJflActive100Command(MySecurityCommand command)
            throws Exception {
        // A null command type fails with a NullPointerException here, before any case is tried.
        switch (command.getCommandType()) {
        case ARM:
            return new JflActive100ArmCommand(command
                    .getPartition());
        case DISARM:
            return new JflActive100DisarmCommand(command
                            .getPartition());
        case STATUS:
            return new JflActive100MonitoringScreenCommand();
        // PGM activation and deactivation reuse the partition field as their argument.
        case PGM_ACTIVATE:
            return new JflActive100ActivatePgmCommand(command
                    .getPartition());
        case PGM_DEACTIVATE:
            return new JflActive100DeactivatePgmCommand(command
                    .getPartition());
        case PGM_STATUS:
            // PGM status has no command of its own and sends the same monitoring-screen request as
            // STATUS.
            return new JflActive100MonitoringScreenCommand();
        case INHIBT_ARM_ZONE:
        	// This is the only case that passes the whole command instead of just its partition.
        	return new JflActive100IhibitAndArmCommand(command);
        default:
            // Any other type, for example PGM_ARM or PGM_DISARM, is rejected, and the message
            // shows both the type and the partition.
            throw new IllegalArgumentException(
                    "invalid command: "
                            + command.getCommandType()
                            + ", partition: "
                            + command.getPartition());
        }
    }
}
