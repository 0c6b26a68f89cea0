/*
 * Wraps a fixed prebuilt message for the PGM status request, tagged with protocol id 5.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PGMStatusCommand extends IntelbrasGprsReceptedData {
    public PGMStatusCommand(MySecurityCommand command) {
        super(command, "06E7021910D64B88", 5);
    }
}
