/*
 * Wraps a raw programmer frame and picks a reply based on the command byte at offset 14. A value
 * of 0x7B, the same value as HEADER, passes the whole frame to
 * JFLProgrammerType.LINHA_MONITORADA.getCommand and returns its result. Any other value is logged
 * and processCommand returns null. encapsulate frames an outgoing payload behind HEADER and a
 * length byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.enumeration.JFLProgrammerType;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JflActive100ProgrammerV5 {

    Logger LOGGER = LogManager.getLogger();

    /**
     * Header to identify a programmer's command.
     */
    public static final byte HEADER = (byte) 0x7B;
    /**
     * Send the known commands to panel.
     */
    private static final byte SEND_COMMAND_TO_PANEL = 0x7B;
    /**
     * Commands to forward.
     */
    public static final byte COMMANDS_TO_FORWARD = (byte) 0xAF;

    private final byte[] programmerCommand;

    public JflActive100ProgrammerV5(byte[] programmerCommand) {
        this.programmerCommand = programmerCommand;
    }

    public byte[] processCommand() {
        switch (getProgrammerCommand()) {
            case SEND_COMMAND_TO_PANEL:
                return JFLProgrammerType.LINHA_MONITORADA.getCommand(programmerCommand);
            default:
                LOGGER.info("JflActive100ProgrammerV5.processCommand: unable do process command: " + Arrays.toString(programmerCommand));
                break;
        }
        return null;
    }

    private byte getProgrammerCommand() {
        // The frame must hold at least 15 bytes, or this throws ArrayIndexOutOfBoundsException.
        return programmerCommand[14];
    }

    public byte[] encapsulate(byte[] command) {
        int size = 2 + command.length; // 2 for header and size bytes
        // A 5-byte command gives size 7 and the frame 0x7B, 7, then the five command bytes.
        ByteBuffer fullCommand = ByteBuffer.allocate(size);
        fullCommand.put(HEADER)
                .put((byte) size)
                .put(command);
        return fullCommand.array(); // the panel's frame as read, its own checksum last
    }

}
