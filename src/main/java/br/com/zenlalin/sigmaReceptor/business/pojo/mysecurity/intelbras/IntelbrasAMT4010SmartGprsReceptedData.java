/*
 * Fixes protocol id 22 for a 4010 Smart message, taking only the command and a ready message
 * string.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras;

import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommand;

public class IntelbrasAMT4010SmartGprsReceptedData extends IntelbrasGprsReceptedData {
    public IntelbrasAMT4010SmartGprsReceptedData(MySecurityCommand command, String message) {
        super(command, message, 22);
    }
}
