/*
 * Holds the fixed message used for partition 1; the one-argument constructor tags it with protocol
 * id 5, while the other lets the caller choose, as the 4010 remote factory does with 22.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PartitionAChangeStateCommand extends IntelbrasGprsReceptedData {
    public PartitionAChangeStateCommand(MySecurityCommand command) {
        super(command, "06E7021601F42DD2", 5);
    }
    /**
     * Permite definir o id do protocolo
     *
     * @param command
     * @param idProtocol
     */
    public PartitionAChangeStateCommand(MySecurityCommand command, Integer idProtocol) {
        super(command, "06E7021601F42DD2", idProtocol);
    }
}
