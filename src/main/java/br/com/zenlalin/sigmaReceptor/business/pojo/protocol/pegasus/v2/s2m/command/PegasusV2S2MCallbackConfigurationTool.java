/*
 * Builds the data area for the callback configuration command (identifier 800A). It asks the
 * device to connect back over TCP or UDP to a given host and port.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class PegasusV2S2MCallbackConfigurationTool extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "800A";

    private final NetworkProtocol networkProtocol;
    private final String host;
    private final int port;

    public PegasusV2S2MCallbackConfigurationTool(NetworkProtocol networkProtocol, String host, int port) {
        this.networkProtocol = networkProtocol;
        this.host = host;
        this.port = port;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        byte[] networkProtocolBytes = {(byte)networkProtocol.getContent()};
        // The target is sent as the text "host:port" in the platform default charset, right after
        // the single protocol byte. UDP with host "h" and port 80 gives 01 68 3A 38 30.
        byte[] hostPortBytes = String.format("%s:%d", host, port).getBytes();
        return ArrayUtils.addAll(networkProtocolBytes, hostPortBytes);
    }

    public enum NetworkProtocol {
        TCP(0),
        UDP(1);

        private final int content;

        private NetworkProtocol(int content) {
            this.content = content;
        }

        public int getContent() {
            return content;
        }
    }

}
