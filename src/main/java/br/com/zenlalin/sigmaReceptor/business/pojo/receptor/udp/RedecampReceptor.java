/*
 * UDP receiver that is always created with the REDECAMP type.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp;

import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public class RedecampReceptor extends UdpReceptor {

    public RedecampReceptor() {
        super(ReceptorType.REDECAMP);
    }

}
