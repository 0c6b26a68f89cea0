/*
 * Sends the file name under command identifier 8002. It shares the file-name encoding of the base
 * class with the 8001 download command.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class PegasusV2S2MDownloadFileAndReboot extends PegasusV2S2MFile {

    public static final String IDENTIFIER = "8002";

    public PegasusV2S2MDownloadFileAndReboot(String fileName) {
        super(fileName);
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

}
