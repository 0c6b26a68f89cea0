/*
 * Wraps a fixed prebuilt status message, tagged with protocol id 5 by default or with an id the
 * caller chooses through the second constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class StatusCommand extends IntelbrasGprsReceptedData {
    public StatusCommand(MySecurityCommand command) {
        super(command, "05E701178671FC", 5);
    }

    /**
     * Permite definir o id do protocolo
     *
     * @param command
     * @param idProtocol
     */
    public StatusCommand(MySecurityCommand command, Integer idProtocol) {
        super(command, "05E701178671FC", idProtocol);
    }
}
