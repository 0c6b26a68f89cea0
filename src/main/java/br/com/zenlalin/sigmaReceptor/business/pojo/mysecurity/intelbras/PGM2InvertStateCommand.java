/*
 * Carries a fixed prebuilt message for PGM 2 with protocol id 5, ignoring the command's fields
 * when forming it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PGM2InvertStateCommand extends IntelbrasGprsReceptedData {
    public PGM2InvertStateCommand(MySecurityCommand command) {
        super(command, "06E7021980D52B7B", 5);
    }
}
