/*
 * Routes each command by its AMT mobile flag to either the 4010 mobile factory or the 4010 remote
 * factory, and returns their result unchanged.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class Intelbras4010GprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    private final Intelbras4010MobileGprsReceptedDataFactory mobile;
    private final Intelbras4010RemotoGprsReceptedDataFactory remoto;

    /**
     * Both delegates are built once and reused for every command.
     */
    public Intelbras4010GprsReceptedDataFactory() {
        mobile = new Intelbras4010MobileGprsReceptedDataFactory();
        remoto = new Intelbras4010RemotoGprsReceptedDataFactory();
    }

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        // True selects the mobile factory; false selects the remote one.
        if (command.isUseAmtMobile()) {
            return mobile.getGprsReceptedData(command);
        }
        return remoto.getGprsReceptedData(command);
    }
}
