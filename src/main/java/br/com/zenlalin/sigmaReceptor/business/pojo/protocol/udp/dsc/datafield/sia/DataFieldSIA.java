package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataField;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Data field of the SIA commands: the header (identifier, firmware versions,
 * transmitter type) followed by SIA DC-03 blocks. Received, it keeps its bytes
 * as they came; as a response it is the received header with the server's
 * identifier and firmware, followed by the response block.
 */
public class DataFieldSIA extends DataField {

    public static final int SIA_START = TRANSMITTER_TYPE_INDEX + 1;

    private SiaPacket siaPacket;

    /**
     * Only the SiaPacket constructors set this. The boolean constructor hands its flag only to the
     * superclass, so getBytes then returns the data alone.
     */
    private boolean response;

    public DataFieldSIA(byte[] data, boolean response) throws UnknownHostException, SocketException {
        super(data, response);
    }

    public DataFieldSIA(byte[] data, SiaPacket response) throws UnknownHostException, SocketException {
        this(data, SIA_START, response);
    }

    protected DataFieldSIA(byte[] data, int siaStart, SiaPacket response) throws UnknownHostException, SocketException {
        // The header is cut at siaStart, so the received SIA blocks are dropped and the response
        // packet is appended in their place.
        super(Arrays.copyOfRange(data, 0, siaStart), true);
        this.siaPacket = response;
        this.response = true;
    }

    /** Reads the SIA blocks of a received data field; null packet when they are not a valid event. */
    public void createSiaPacket() {
        // getSiaStart lets the extended layout read its blocks at a later offset. siaPacket
        // becomes null whenever parse rejects the blocks.
        siaPacket = SiaEventPacket.parse(Arrays.copyOfRange(getData(), getSiaStart(), getData().length));
    }

    protected int getSiaStart() {
        return SIA_START;
    }

    public SiaPacket getSiaPacket() {
        return siaPacket;
    }

    @Override
    public byte[] getBytes() {
        return response ? ArrayUtils.addAll(getData(), siaPacket.getBytes()) : getData();
    }

}
