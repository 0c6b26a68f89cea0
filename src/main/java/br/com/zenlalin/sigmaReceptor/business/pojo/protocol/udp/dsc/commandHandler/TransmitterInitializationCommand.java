/*
 * Handles transmitter initialization packets; each one with a valid checksum raises the account's
 * counter in TransmitterAccountManager. Only when the counter reaches the threshold does it reset
 * the counter, run the inherited restoring, initialize and commit steps, store the sequence number
 * and source, and send a receiver initialization reply. A duplicated or unregistered account is
 * recorded as an authentication failure through a pooled GPRSFacade and shown on the user
 * interface. Packets below the threshold get no reply, only a reception message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSAutenticationFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.Command;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroReceptionPacket;
import br.com.zenlalin.sigmaReceptor.util.exception.CentralNotFoundException;
import br.com.zenlalin.sigmaReceptor.util.exception.DuplicatedCentralException;
import br.com.zenlalin.util.I18NUtils;

public class TransmitterInitializationCommand extends DscCommand {

    public TransmitterInitializationCommand(DscFibroReceptionPacket packet) {
        super(packet);
    }
    
    @Override
    public void execute() {
        if (isValidCheckSum()) {
            // Counted before the message is built, so the count shown includes this packet.
            incrementCounter();
            String msg  = buildReceptionMessage();

            if (isReadyToSendResponse()) {
                try {
                    // Reset before the steps that may throw, so a failed attempt also starts a new
                    // round of counted packets; the account is already in the map because
                    // incrementCounter stored it.
                    resetCounter();
                    restoring();
                    initialize();
                    commit();
                    updateAccountSequenceNumberAndSource(getPacket());
                    sendResponse(getResponseCommand());
                    msg += "\n" + buildResponseMessage(getResponseCommand());
                } catch (DuplicatedCentralException e) {
                    logError(e);
                    // failure reason: duplicated account
                    insertFailure(7);
                    updateUserInterface(I18NUtils.getString(I18N_A_M.DUPLICATED_ACCOUNTS) + ": " + getAccount());
                } catch (CentralNotFoundException e) {
                    logError(e);
                    // failure reason: account not registered
                    insertFailure(2);
                    updateUserInterface(I18NUtils.getString(I18N_A_M.ACCOUNT_NOT_REGISTERED) + ": " + getAccount());
                } catch (Exception e) {
                    logError(e);
                } finally {
                    releaseResources();
                }
            }
            // Runs on every packet with a valid checksum, including after a caught exception, so
            // the reception message is shown alongside any failure message.
            updateUserInterface(msg);
        } else {
            reportChecksumFailure();
        }
    }

    boolean isReadyToSendResponse() {
        return TransmitterAccountManager.isReadyToReceiveResponse(getAccountIdentifier());
    }

    synchronized void incrementCounter() {
        TransmitterAccountManager.incrementInitializationCommandCounter(getAccountIdentifier());
    }

    void insertFailure(int reason) {
    	GPRSFacade facade = null;
        try {
            // returnFacade runs in finally whatever happens, so a borrowed facade goes back to the
            // pool even when the update fails; runtime exceptions are logged, not rethrown.
            facade = FacadePool.getInstance().borrowGPRSFacade();
            GPRSAutenticationFailure failure = createFailureInstance(reason);
            facade.updateGPRSAutenticationFailures(failure, null);
        } catch (RuntimeException e) {
            logError(e);
        } finally {
            FacadePool.getInstance().returnFacade(facade);
        }
    }

    private GPRSAutenticationFailure createFailureInstance(int reason) {
        GPRSAutenticationFailure failure = new GPRSAutenticationFailure(getAccount(), getCompanyId(), null, Integer.valueOf(reason), getReceptor());
        return failure;
    }

    void resetCounter() {
        TransmitterAccountManager.resetInitializationCommandCounter(getAccountIdentifier());
    }    

    Command getResponseCommand() {
        return Command.RECEIVER_INITIALIZATION;
    }

    private String buildReceptionMessage() {
        int numberOfReceivedInitializationCommands = TransmitterAccountManager.getNumberOfReceivedInitializationCommands(getAccountIdentifier());
        return I18NUtils.getString(I18N_A_M.DSC_FIBRO_INITIALIZATION,
                new Object[] { getPacket().getAccount(), Integer.valueOf(numberOfReceivedInitializationCommands) });
    }

}
