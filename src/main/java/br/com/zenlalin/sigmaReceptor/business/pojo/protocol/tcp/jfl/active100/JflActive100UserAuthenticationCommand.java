package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.ArrayUtils;

public class JflActive100UserAuthenticationCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x43;

    private final byte[] password;

    public JflActive100UserAuthenticationCommand(byte[] password, byte sequenceNumber) {
        this.password = password;
        this.sequenceNumber = sequenceNumber;
    }

    /**
     * @return the frame after the header, without checksum: length (whole frame), sequence number,
     *         command and password, one char per byte.
     */
    public String getData() {
        // The length counts the whole frame. The 4 covers the length, sequence and command bytes
        // plus the checksum added later; a 6-byte password with header length h gives h + 10.
        byte[] data = ArrayUtils.addAll(new byte[]{(byte) (HEADER.length + 4 + password.length), (byte) sequenceNumber, ID}, password);
        // ISO-8859-1 maps each byte 0-255 to one char, so every byte value survives as a char.
        return new String(data, StandardCharsets.ISO_8859_1);
    }

}
