/*
 * UDP receiver that stores the given type and adds an authentication code constant.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;

public class PegasusV2UdpReceptor extends UdpReceptor {

    /**
     * The value 1 equals TcpReceptor.IMEI_AUTENTICATION.
     */
    public final static int AUTENTICATION_TYPE = 1;

    public PegasusV2UdpReceptor(ReceptorType type) throws InvalidReceptorTypeException {
        super(type);
    }

}
