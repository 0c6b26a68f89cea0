/*
 * Keeps per-account transmitter state in one static map shared by all callers, keyed by account
 * identifier: an initialization-command counter plus the last accepted sequence number and source.
 * Command handlers count initialization packets until the threshold is reached and then reset the
 * counter. Heartbeat handling compares each packet's sequence number with the stored one to detect
 * gaps and retransmissions, and stores the new number and source once the packet is accepted.
 * getAccount never inserts, so only the increment and update methods add an account to the map.
 * The reset methods change stored state only for an identifier that is already present.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.commandHandler;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccount;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscAccountIdentifier;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroPacket;

import java.util.HashMap;
import java.util.Map;

public final class TransmitterAccountManager {
    private static Map<DscAccountIdentifier, DscAccount> manager = new HashMap<>();
    public static final int NUMBER_OF_INTITIALIZATION_COMMANDS_BEFORE_RESPONSE = 4;

    private TransmitterAccountManager() {
    }

    public synchronized static void incrementInitializationCommandCounter(
            DscAccountIdentifier accountIdentifier) {
        DscAccount account = getAccount(accountIdentifier);
        account.incrementInitializationCommandCounter();
        // The put is required for a first-seen identifier, because getAccount returns a fresh
        // account that is not yet in the map.
        manager.put(accountIdentifier, account);
    }

    public synchronized static boolean isReadyToReceiveResponse(
            DscAccountIdentifier accountIdentifier) {
        DscAccount account = getAccount(accountIdentifier);
        return account.getInitializationCommandCounter() >= NUMBER_OF_INTITIALIZATION_COMMANDS_BEFORE_RESPONSE;
    }

    private static DscAccount getAccount(DscAccountIdentifier accountIdentifier){
        DscAccount account = manager.get(accountIdentifier);
        if (account == null) {
            account = new DscAccount(accountIdentifier);
        }
        return account;
    }

    static void resetInitializationCommandCounter(
            DscAccountIdentifier accountIdentifier) {
        DscAccount account = getAccount(accountIdentifier);
        account.resetCounter();
    }

    static boolean checkIfSequenceResetCommandShouldBeSent(DscFibroPacket packet) {
        // A sequence number of zero or below never triggers a reset.
        if (packet.getSequenceNumber() > 0) {
            DscAccountIdentifier identifier = new DscAccountIdentifier(packet.getAccount(), packet.getCompanyId());
            DscAccount account = getAccount(identifier);

            // A reset is wanted whenever the packet does not directly follow the stored number:
            // stored 5 with packet 6 gives 1 and no reset, while packet 7 (a gap) or packet 5 (a
            // repeat) gives true.
            return (packet.getSequenceNumber() - account.getCurrentSequenceNumber() != 1);
        }
        return false;
    }

    static void resetSequenceNumber(DscFibroPacket packet) {
        DscAccountIdentifier identifier = new DscAccountIdentifier(packet.getAccount(), packet.getCompanyId());
        DscAccount account = getAccount(identifier);
        account.setCurrentSequenceNumber(0);
    }

    static boolean checkIfPacketIsRetransmition(DscFibroPacket packet) {
        DscAccount account = getAccount(new DscAccountIdentifier(packet.getAccount(), packet.getCompanyId()));
        return account.getCurrentSequenceNumber() == packet
                .getSequenceNumber()
                && account.getSource() == packet.getSource()
                && packet.getSequenceNumber() > 0;
    }

    static void updateAccountSequenceNumberAndSource(DscFibroPacket packet) {
        DscAccountIdentifier dscAccountIdentifier = new DscAccountIdentifier(
                packet.getAccount(), packet.getCompanyId());
        DscAccount account = getAccount(dscAccountIdentifier);
        account.setCurrentSequenceNumber(packet.getSequenceNumber());
        account.setSource(packet.getSource());
        manager.put(dscAccountIdentifier, account);

    }

    static int getNumberOfReceivedInitializationCommands(
            DscAccountIdentifier accountIdentifier) {
        DscAccount account = getAccount(accountIdentifier);
        return account.getInitializationCommandCounter();
    }

}
