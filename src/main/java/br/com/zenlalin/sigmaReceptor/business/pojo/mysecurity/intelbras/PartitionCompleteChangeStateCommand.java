/*
 * Holds the fixed message used when no single partition is chosen; it gets protocol id 5 by
 * default, or a caller-given id such as the 22 passed by the 4010 remote factory.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PartitionCompleteChangeStateCommand extends IntelbrasGprsReceptedData {
    public PartitionCompleteChangeStateCommand(MySecurityCommand command) {
        super(command, "06E7021600742856", 5);
    }
    /**
     * Permite definir o id do protocolo
     *
     * @param command
     * @param idProtocol
     */
    public PartitionCompleteChangeStateCommand(MySecurityCommand command, Integer idProtocol) {
        super(command, "06E7021600742856", idProtocol);
    }
}
