/*
 * Extends the basic data field with SIM text read from bytes 11-31, right after the transmitter
 * type byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class DataFieldExtended extends DataField {
    
    public static final int SIM_START = 11;
    public static final int SIM_END = 32;
    private String sim;

    public DataFieldExtended(byte[] data, boolean response) throws UnknownHostException, SocketException {
        super(data, response);
        parseSim();
    }
    
    private void parseSim() {
        // Read after the parent constructor finishes, using the default charset; copyOfRange pads
        // with zero bytes when the data ends before index 32.
        byte[] bytesSim = Arrays.copyOfRange(getData(), SIM_START, SIM_END);
        sim = new String(bytesSim);
    }

    public String getSim() {
        return sim;
    }

}
