/*
 * Builds the message for PGMs chosen by number, instead of a fixed string, with protocol id 5.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;

public class PGM4to19InvertStatusCommand extends IntelbrasGprsReceptedData {

    public PGM4to19InvertStatusCommand(MySecurityCommand command) {
        super(command, getCommand(command), 5);
    }

    /**
     * Pads the PGM number to two decimal digits, e.g. 7 becomes "07" and 12 stays "12", then
     * passes it as data with code "1E".
     */
    public static String getCommand(final MySecurityCommand command) {
        String pgm = command.getPartition().toString();
        if (pgm.length() == 1) {
            pgm = "0" + pgm;
        }
        return new IntelbrasCommandHelper().getData("1E", pgm);
    }
}
