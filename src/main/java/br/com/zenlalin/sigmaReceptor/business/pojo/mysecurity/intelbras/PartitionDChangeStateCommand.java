/*
 * Holds the fixed message for partition 4 and always tags it with protocol id 22.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class PartitionDChangeStateCommand extends IntelbrasGprsReceptedData {
    public PartitionDChangeStateCommand(MySecurityCommand command) {
        super(command, "06E7021608F41BED", 22);
    }
}
