/*
 * UDP receiver that only forwards its type to UdpReceptor, so its activity and helpers come
 * entirely from the base class.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;

public class DscFibroReceptor extends UdpReceptor {

    public DscFibroReceptor(ReceptorType type) throws InvalidReceptorTypeException {
        super(type);
    }

}
