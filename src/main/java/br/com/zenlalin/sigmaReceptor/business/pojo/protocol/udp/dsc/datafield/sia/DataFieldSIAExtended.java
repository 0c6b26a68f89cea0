package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.sia;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldCTIDExtended;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldExtended;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Data field of the extended SIA commands: the header carries the SIM after the
 * transmitter type, and the SIA blocks start where the Contact ID text does in
 * the extended Contact ID commands.
 */
public class DataFieldSIAExtended extends DataFieldSIA {

    public DataFieldSIAExtended(byte[] data) throws UnknownHostException, SocketException {
        // Received form: response stays false, so getBytes returns the bytes unchanged.
        super(data, false);
    }

    public DataFieldSIAExtended(byte[] data, SiaPacket response) throws UnknownHostException, SocketException {
        // Response form: the header is cut where the SIA blocks start in the extended layout.
        super(data, DataFieldCTIDExtended.INDEX_CONTACT_ID, response);
    }

    @Override
    protected int getSiaStart() {
        return DataFieldCTIDExtended.INDEX_CONTACT_ID;
    }

    public String getSim() {
        // new String without a charset decodes with the platform default charset.
        return new String(Arrays.copyOfRange(getData(), DataFieldExtended.SIM_START, DataFieldExtended.SIM_END));
    }

}
