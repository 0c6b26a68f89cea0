package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.panelResponse;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataField;
import br.com.zenlalin.sigmaReceptor.enumeration.PanelResponseData;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Data field of the PANEL_RESPONSE command: the received header (identifier,
 * firmware versions and transmitter type) with the server's identifier and
 * firmware, followed by one byte of response data (ACK 0x14 / NACK 0x00).
 */
public class DataFieldPanelResponse extends DataField {

    public static final int HEADER_END = TRANSMITTER_TYPE_INDEX + 1;

    private final PanelResponseData responseData;

    public DataFieldPanelResponse(byte[] data, PanelResponseData responseData) throws UnknownHostException, SocketException {
        // Only the bytes before HEADER_END are kept; anything the panel sent after the transmitter
        // type is dropped. copyOfRange zero-pads a shorter array.
        super(Arrays.copyOfRange(data, 0, HEADER_END), true);
        this.responseData = responseData;
    }

    @Override
    public byte[] getBytes() {
        // Exactly one response byte follows the header, so the result is one byte longer than
        // getData().
        return ArrayUtils.add(getData(), responseData.getValue());
    }

}
