/*
 * Builds the data area for command 8006, whose only content is the remote debug target as the text
 * "host:port" in the platform default charset. Host "h" with port 80 gives the bytes of "h:80".
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class PegasusV2S2MControlRemoteDebug extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "8006";

    private final String host;
    private final int port;

    public PegasusV2S2MControlRemoteDebug(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        return String.format("%s:%d", host, port).getBytes();
    }

}
