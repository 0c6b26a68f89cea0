/*
 * Base payload type for Active100 bus commands: it hands the command and its data to the parent
 * together with the fixed constant 23.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityGprsReceptedData;

public class JflActive100BusReceptedData extends MySecurityGprsReceptedData {

    public JflActive100BusReceptedData(MySecurityCommand command, String data) {
        super(command, data, 23);
    }
    
}
