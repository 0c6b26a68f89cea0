package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * SIA DC-03 event blocks sent by the panel: an account block ('#'), then new
 * ('N') or old ('O') event blocks such as "ri01/BA003", optionally ASCII ('A')
 * blocks and an end of data block ('0').
 */
public class SiaEventPacket extends SiaPacket {

    public static final char ACCOUNT = '#';
    public static final char NEW_EVENT = 'N';
    public static final char OLD_EVENT = 'O';
    public static final char END_OF_DATA = '0';

    private final String account;
    private final String event;
    private final byte[] bytes;

    private SiaEventPacket(String account, String event, byte[] bytes) {
        this.account = account;
        this.event = event;
        this.bytes = bytes;
    }

    /**
     * @return the packet, or null when a block is cut short or fails its parity,
     *         or when there is no account or no event.
     */
    static SiaEventPacket parse(byte[] blocks) {
        String account = null;
        StringBuilder event = new StringBuilder();
        int start = 0;
        while (start < blocks.length) {
            // The low six bits give the data length, 0 to 63. The reverse channel and acknowledge
            // request bits are ignored.
            int length = blocks[start] & LENGTH_MASK;
            // A block is header, function code, data and parity. Length 10 at start 0 puts the
            // parity at index 12 and the next block at 13.
            int parityIndex = start + 2 + length;
            if (parityIndex >= blocks.length || parity(blocks, start, parityIndex) != blocks[parityIndex]) {
                return null;
            }
            char functionCode = (char) blocks[start + 1];
            String data = new String(blocks, start + 2, length, StandardCharsets.US_ASCII);
            start = parityIndex + 1;
            // A later account block replaces an earlier one. Unknown function codes, such as ASCII
            // blocks, are stepped over.
            if (functionCode == ACCOUNT) {
                account = data;
            } else if (functionCode == NEW_EVENT || functionCode == OLD_EVENT) {
                // Event blocks "ri01" and "BA003" join as "ri01/BA003".
                event.append(event.length() > 0 ? "/" : "").append(data);
            } else if (functionCode == END_OF_DATA) {
                break;
            }
        }
        if (account == null || event.length() == 0) {
            return null;
        }
        // bytes keeps the blocks up to and including the last one read. When an end of data block
        // is present, everything after it is dropped.
        return new SiaEventPacket(account, event.toString(), Arrays.copyOf(blocks, start));
    }

    public String getAccount() {
        return account;
    }

    /** The event blocks' data, joined by '/'. */
    public String getEvent() {
        return event;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

}
