/*
 * Carries a fixed prebuilt message for PGM 3 with protocol id 5, ignoring the command's fields
 * when forming it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PGM3InvertStateCommand extends IntelbrasGprsReceptedData {
    public PGM3InvertStateCommand(MySecurityCommand command) {
        super(command, "06E70219C054A839", 5);
    }
}
