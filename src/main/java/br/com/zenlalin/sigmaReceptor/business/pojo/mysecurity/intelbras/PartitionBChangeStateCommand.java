/*
 * Holds the fixed message used for partition 2; the one-argument constructor tags it with protocol
 * id 5, while the other lets the caller choose, as the 4010 remote factory does with 22.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PartitionBChangeStateCommand extends IntelbrasGprsReceptedData {
    public PartitionBChangeStateCommand(MySecurityCommand command) {
        super(command, "06E7021602F427DB", 5);
    }
    /**
     * Permite definir o id do protocolo
     *
     * @param command
     * @param idProtocol
     */
    public PartitionBChangeStateCommand(MySecurityCommand command, Integer idProtocol) {
        super(command, "06E7021602F427DB", idProtocol);
    }
}
