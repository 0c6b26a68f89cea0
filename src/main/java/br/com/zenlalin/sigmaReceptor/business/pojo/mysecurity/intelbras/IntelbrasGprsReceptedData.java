/*
 * Common base for every Intelbras message type here, passing command, message string and protocol
 * id unchanged to MySecurityGprsReceptedData; subclasses only fix the message or the id.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class IntelbrasGprsReceptedData extends MySecurityGprsReceptedData {
    public IntelbrasGprsReceptedData(MySecurityCommand command, String message, Integer idProtocol) {
        super(command, message, idProtocol);
    }
}
