/*
 * Holds the fixed message for partition 3 and always tags it with protocol id 22.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PartitionCChangeStateCommand extends IntelbrasGprsReceptedData {
    public PartitionCChangeStateCommand(MySecurityCommand command) {
        super(command, "06E7021604F433C9", 22);
    }
}
