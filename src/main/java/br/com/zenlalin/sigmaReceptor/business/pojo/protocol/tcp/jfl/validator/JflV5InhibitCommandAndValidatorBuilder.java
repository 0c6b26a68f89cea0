/*
 * Feeds the queue with JFL V5 packets and a follow-up check. Command text is wrapped by the bus
 * protocol's packet builder and converted from hex to bytes. Only commands labelled
 * INHIBT_ARM_ZONE get a validator, which checks that the requested zones now report as inhibited.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.validator;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive100BusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.CommandAndValidatorBuilderToQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import javax.xml.bind.DatatypeConverter;

public class JflV5InhibitCommandAndValidatorBuilder implements CommandAndValidatorBuilderToQueue{

    @Override
    public byte[] prepareDataForProcessCommand(String cmd) throws NumberFormatException {
        // parseHexBinary throws IllegalArgumentException if the built packet has odd length or
        // non-hex characters.
        return DatatypeConverter.parseHexBinary(JFLActive100BusProtocol.mountPacket(cmd));
    }

    @Override
    public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(Command command, CommandVO commandVO) {
        if(MySecurityCommandType.INHIBT_ARM_ZONE.name().equals(command.getLabel())){
            int[] zones = commandVO.getZones();
            return new JFLV5ZoneInhibitedQueueValidator(zones);
        }
        // Every other label gets null instead of a validator.
        return null;
    }

    
    
}
