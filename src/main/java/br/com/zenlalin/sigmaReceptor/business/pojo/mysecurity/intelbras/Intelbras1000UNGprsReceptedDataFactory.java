/*
 * Maps a MySecurityCommand to a fixed GPRS string for this panel. PGM commands get hard-coded hex
 * strings with the value 31, while STATUS calls updateMySecurityStatusCommand on
 * Intelbras1000UNProtocol with the client id and builds no data.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras1000UNProtocol;

public class Intelbras1000UNGprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    /**
     * One protocol instance per factory, reused for every STATUS call.
     */
    private Intelbras1000UNProtocol protocol = new Intelbras1000UNProtocol();

    @Override
    public MySecurityGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        switch (command.getCommandType()) {
            case PGM_STATUS:
                return new MySecurityGprsReceptedData(command, "05E7011F064247", 31);
            case PGM_ARM:
            case PGM_ACTIVATE:
                // Arm and activate share one string, and disarm and deactivate share another; the
                // partition and password play no part.
                return new MySecurityGprsReceptedData(command, "06E7021E01442E69", 31);
            case PGM_DISARM:
            case PGM_DEACTIVATE:
                return new MySecurityGprsReceptedData(command, "06E7021E00C42BED", 31);
            case STATUS:
                /*
                 * Somente chama o metodo que monta o status e
                 * atualiza o mySecurityCommand
                 */
                protocol.updateMySecurityStatusCommand(command.getClientId());
                // Callers must handle null for STATUS, since no data object is built.
                return null;
            default:
                // Any other type, ARM and DISARM among them, is rejected; a null type fails
                // earlier with a NullPointerException from the enum switch.
                throw new IllegalArgumentException("invalid command: " + command.getCommandType() + ", partition: " + command.getPartition());
        }
    }
}
