/*
 * Picks and builds the UDP protocol handler that matches a UDP receptor's type, so callers receive
 * a UdpProtocol without naming the concrete class. Only DSC_FIBRO, POWER_SERIES and REDECAMP are
 * handled, and each concrete protocol is constructed with the receptor itself. Any other type is
 * logged and rejected with an exception.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.PowerSeriesProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.RedecampProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.UdpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.DscFibroProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.UdpReceptor;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.util.I18NUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UdpProtocolFactory {

    static final Logger LOGGER = LogManager.getLogger();

    /**
     * Private constructor: the class is used only through its static method.
     */
    private UdpProtocolFactory() {
    }

    /**
     * Builds a new protocol object on each call and caches nothing, so two calls for the same
     * receptor give two distinct instances.
     */
    public static UdpProtocol createNewUdpProtocol(UdpReceptor receptor) throws InvalidReceptorTypeException {

        UdpProtocol udpProtocol;

        switch (receptor.getType()) {
            case DSC_FIBRO:
                udpProtocol = new DscFibroProtocol(receptor);
                break;
            case POWER_SERIES:
                udpProtocol = new PowerSeriesProtocol(receptor);
                break;
            case REDECAMP:
                udpProtocol = new RedecampProtocol(receptor);
                break;
            // Any other type is logged and turned into InvalidReceptorTypeException with the
            // localized invalid-receiver-type message. receptor.getType() must be non-null,
            // because a switch on a null enum throws NullPointerException before any case is
            // reached.
            default:
                LOGGER.error("UdpProtocolFactory.createNewUdpProtocol: invalid receptor type");
                throw new InvalidReceptorTypeException(I18NUtils.getString(I18N_A_M.INVALID_GPRS_RECEIVER_TYPE));
        }

        return udpProtocol;
    }
}
