/*
 * Adapts ViaWeb commands for the queue. Each command is sent as a text line addressed to one
 * device id. A follow-up check is built only for a partition status query made while arming or
 * disarming, and it depends on the protocol's zone cache.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.viaweb;

import br.com.zenlalin.sigmaReceptor.business.pojo.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.CommandVO;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.CommandAndValidatorBuilderToQueue;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.validator.ValidatorToNextQueueCommand;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;

import java.nio.charset.StandardCharsets;

public class CommandAndValidatorViaWeb implements CommandAndValidatorBuilderToQueue{

    private final String imei;

    private final ViaWebProtocol protocol;

    public CommandAndValidatorViaWeb(final String imei, final ViaWebProtocol protocol){
        this.imei = imei;
        this.protocol = protocol;
    }

    @Override
    public byte[] prepareDataForProcessCommand(final String cmd) throws NumberFormatException {
        // The frame is "EXEC", the imei, "#", the command and a newline, one byte per character in
        // ISO-8859-1; e.g. imei 123 and cmd X give "EXEC123#X\n".
        return ("EXEC" + imei + "#" + cmd + "\n").getBytes(StandardCharsets.ISO_8859_1);
    }

    @Override
    public ValidatorToNextQueueCommand buildValidatorToNextQueueCommand(final Command command, final CommandVO commandVO) {
        // Both the label and the main MySecurity type must match; any other combination returns
        // null.
        if ("PARTITION_STATUS".equals(command.getLabel())) {
            if (MySecurityCommandType.ARM.equals(commandVO.getMainTypeFromMySecurity())
                    || MySecurityCommandType.DISARM.equals(commandVO.getMainTypeFromMySecurity())) {
                return new ValidatorToNextQueueCommand() {

                    @Override
                    public boolean isValidToNextCommand(String hexResponse) {
                        // The response text is ignored: the check passes only while the protocol
                        // has no cached zones, and it fails once a cache exists.
                        return protocol.hasCacheOfZones() ? false : true;
                    }
                };
            }
        }
        return null;
    }

}
