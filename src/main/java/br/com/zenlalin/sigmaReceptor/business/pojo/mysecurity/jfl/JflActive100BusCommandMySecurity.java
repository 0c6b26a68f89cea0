/*
 * Wraps a MySecurity command as Active100 bus data whose payload is the text of the protocol
 * command built for it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class JflActive100BusCommandMySecurity extends JflActive100BusReceptedData {

    public JflActive100BusCommandMySecurity(MySecurityCommand command) throws Exception {
        // Any exception from the factory propagates, such as IllegalArgumentException for an
        // unsupported command type.
        super(command, JflActive100CommandMySecurityFactory.buildJflActive100Command(command).toString());
    }
    
}
