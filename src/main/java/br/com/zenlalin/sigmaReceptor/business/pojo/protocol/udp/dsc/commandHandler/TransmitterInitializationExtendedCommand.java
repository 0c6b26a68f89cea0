/*
 * Same initialization handling as its parent, except that the reply sent once the threshold is
 * reached is a receiver extended initialization.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;

public class TransmitterInitializationExtendedCommand extends
        TransmitterInitializationCommand {

    public TransmitterInitializationExtendedCommand(DscFibroReceptionPacket packet) {
        super(packet);
    }

    @Override
    Command getResponseCommand() {
        return Command.RECEIVER_INITIALIZATION_EXTENDED;
    }

}
