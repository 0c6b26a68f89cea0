/*
 * Handles a transmitter heartbeat packet that passes the checksum, after the inherited restoring,
 * initialize and commit steps. It either sends a sequence reset command when the number does not
 * follow the stored one, or stores the new sequence number and source and replies with a receiver
 * heartbeat. Any exception is only logged, and releaseResources runs in every case.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;
import br.com.zenlalin.util.I18NUtils;

public class TransmitterHearbeatCommand extends DscCommand {

    public TransmitterHearbeatCommand(DscFibroPacket packet) {
        super(packet);
    }

    @Override
    public void execute() {
        try {
            if (isValidCheckSum()) {
            	String msg;
                restoring();
                initialize();
                commit();
                if (checkIfSequenceResetCommandShouldBeSent()) {
                    sendSequenceResetCommand();
                    msg  = buildSequenceResetMessage();
                } else {
                    // Stored only on the reply path, so after a reset request the next packet is
                    // still compared with the last accepted number.
                    updateAccountSequenceNumberAndSource(getPacket());
                    sendResponse(getResponseCommand());
                    msg = buildMessage();
                }
                updateUserInterface(msg);
            } else {
                reportChecksumFailure();
            }
        } catch (Exception e) {
            logError(e);
        } finally {
            releaseResources();
        }
    }

    private Command getResponseCommand() {
        return Command.RECEIVER_HEARTBEAT;
    }

    private String buildReceptionMessage() {
        return I18NUtils.getString(I18N_A_M.KEEP_ALIVE_RECEIVED_ACCOUNT_ARG,
                new Object[] { getPacket().getAccount() });
    }

    private String buildMessage() {
    	String msg;
        msg = buildReceptionMessage();
        msg += "\n" + buildResponseMessage(getResponseCommand());
        return msg;
    }

}
