/*
 * Factory used through the MySecurityGprsReceptedDataFactory interface that turns each MySecurity
 * command into Active100 bus data.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class JflActive100BusReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    @Override
    public JflActive100BusReceptedData getGprsReceptedData(MySecurityCommand command) throws Exception {
        // The declared return type is the base class, but the object is always the command
        // subclass, so factory exceptions propagate to the caller.
        return new JflActive100BusCommandMySecurity(command);
    }
    
}
