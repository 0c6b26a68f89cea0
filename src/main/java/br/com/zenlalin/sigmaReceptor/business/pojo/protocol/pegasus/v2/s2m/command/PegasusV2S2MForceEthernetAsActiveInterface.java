/*
 * Builds the command 8008 data area with empty content, so it serializes as 08 80 00: the
 * identifier LSB first, then a zero length.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class PegasusV2S2MForceEthernetAsActiveInterface extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "8008";

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        return ArrayUtils.EMPTY_BYTE_ARRAY;
    }

}
