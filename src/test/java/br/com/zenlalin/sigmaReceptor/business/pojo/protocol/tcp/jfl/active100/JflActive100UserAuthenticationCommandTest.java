/*
 * Builds the authentication command with a 3-byte password and sequence 5, prefixes '{' and checks
 * the seven resulting bytes and their checksum.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JflActive100UserAuthenticationCommandTest {

    @Test
    void loginFrameIsHeaderLengthSequenceCommandPasswordChecksum() {
        byte[] password = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        // as JFLActive100BusProtocol.processAuthentication builds it
        byte[] packet = ("{" + new JflActive100UserAuthenticationCommand(password, (byte) 0x05).getData())
                .getBytes(StandardCharsets.ISO_8859_1);

        assertArrayEquals(new byte[] { 0x7B, 0x08, 0x05, 0x43, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, packet);
        // Worked XOR: 7B^08^05^43 gives 35, then the three FF bytes turn it into CA, 35 and
        // finally CA.
        assertEquals((byte) 0xCA, Utils.checksum(packet)); // 8th byte: XOR of the first seven
    }
}
