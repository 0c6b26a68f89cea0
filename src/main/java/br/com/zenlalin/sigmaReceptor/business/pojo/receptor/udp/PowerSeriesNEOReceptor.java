/*
 * UDP receiver whose no-arg constructor defaults the type to POWER_SERIES, while the other
 * constructor stores whatever type it is given.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;

public class PowerSeriesNEOReceptor extends UdpReceptor {

    public final static int ID = 14;

    /**
     * The value 1 equals TcpReceptor.IMEI_AUTENTICATION.
     */
    public final static int AUTENTICATION_TYPE = 1;

    public PowerSeriesNEOReceptor(ReceptorType type) throws InvalidReceptorTypeException {
        super(type);
    }

    public PowerSeriesNEOReceptor() {
        this.setType(ReceptorType.POWER_SERIES);
    }

}
