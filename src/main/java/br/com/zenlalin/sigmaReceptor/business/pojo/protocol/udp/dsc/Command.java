/*
 * Maps numeric DSC command identifiers to named constants; a static table built once from values()
 * lets valueOf(int) find a constant by its identifier.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import java.util.HashMap;
import java.util.Map;

public enum Command {
    TRANSMITTER_INITIALIZATION(0x00),
    RECEIVER_INITIALIZATION(0x01),
    TRANSMITTER_HEARTBEAT(0x02),
    RECEIVER_HEARTBEAT(0x03),
    SIA_EVENT(0x04),
    SIA_RESPONSE(0x05),
    SEQUENCE_RESET(0x10),
    TRANSMITTER_INITIALIZATION_EXTENDED(0x20),
    RECEIVER_INITIALIZATION_EXTENDED(0x21),
    SIA_EVENT_EXTENDED(0x24),
    SIA_RESPONSE_EXTENDED(0x25),
    PANEL_RESPONSE(0x100),
    CONTACT_ID_18_EXTENDED(0x117),
    CONTACT_ID_58_EXTENDED(0x14c);

    private static final Map<Integer, Command> MAP = new HashMap<Integer, Command>();

    static {
        for (Command commandEnum : values()) {
            MAP.put(commandEnum.commandIdentifier, commandEnum);
        }
    }
    private int commandIdentifier;

    private Command(int commandIdentifier) {
        this.commandIdentifier = commandIdentifier;
    }

    /**
     * Overloads the built-in valueOf(String) of the enum. For example, valueOf(0x24) returns
     * SIA_EVENT_EXTENDED, while valueOf(0x06) matches no constant and throws
     * IllegalArgumentException.
     */
    public static Command valueOf(int commandIdentifier) {
        Command command = MAP.get(commandIdentifier);

        if (command != null) {
            return command;
        }

        throw new IllegalArgumentException("Invalid command identifier: " + commandIdentifier);
    }

    public int getCommandIdentifier() {
        return commandIdentifier;
    }
}
