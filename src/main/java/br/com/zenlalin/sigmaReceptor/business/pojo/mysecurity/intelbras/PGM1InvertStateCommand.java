/*
 * Carries a fixed prebuilt message for PGM 1 with protocol id 5, ignoring the command's fields
 * when forming it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PGM1InvertStateCommand extends IntelbrasGprsReceptedData {
    public PGM1InvertStateCommand(MySecurityCommand command) {
        super(command, "06E702196057685A", 5);
    }
}
