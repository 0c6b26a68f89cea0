/*
 * Routes each command to one of two factories, chosen by the command's AMT mobile flag, and
 * returns their result unchanged.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class Intelbras2018GprsReceptedDataFactory implements MySecurityGprsReceptedDataFactory {

    private final Intelbras2018MobileGprsReceptedDataFactory mobile;
    private final Intelbras2018RemotoGprsReceptedDataFactory remoto;

    /**
     * Both delegates are built once here and reused for every command.
     */
    public Intelbras2018GprsReceptedDataFactory() {
        mobile = new Intelbras2018MobileGprsReceptedDataFactory();
        remoto = new Intelbras2018RemotoGprsReceptedDataFactory();
    }

    @Override
    public IntelbrasGprsReceptedData getGprsReceptedData(MySecurityCommand command) {
        // True selects the mobile factory; false selects the remote one, which returns command
        // classes and JSON payloads.
        if (command.isUseAmtMobile()) {
            return mobile.getGprsReceptedData(command);
        }
        return remoto.getGprsReceptedData(command);
    }
}
