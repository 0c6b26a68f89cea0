/*
 * Base for receivers whose traffic arrives over TCP. Each concrete subclass supplies the protocol
 * object that handles its traffic. Whether a receiver is active is read from the shared TCP
 * listener's state for the receiver's port. A static lookup maps a receiver type to one of three
 * authentication-mode codes, and subclasses also declare their own ID and AUTENTICATION_TYPE
 * constants, which callers can read without creating an instance.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TcpSocketListener;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;

public abstract class TcpReceptor extends Receptor {

    /**
     * Authentication-mode codes returned by getAutenticationType and copied into subclasses'
     * AUTENTICATION_TYPE constants; the values 1 to 3 are distinct, so callers can compare them as
     * plain ints.
     */
    public static final int IMEI_AUTENTICATION = 1;
    public static final int PASSWORD_AUTENTICATION = 2;
    public static final int ACCOUNT_AUTHENTICATION = 3;

    /**
     * Leaves the type unset, for subclasses that set it themselves.
     */
    public TcpReceptor() {
    }

    public TcpReceptor(ReceptorType type) {
        this.setType(type);
    }

    /**
     * Each shown subclass builds a new protocol object bound to this receiver on every call, so
     * callers get a fresh instance rather than a shared one.
     */
    public abstract TcpProtocol getProtocolInstance();

    /**
     * The answer depends only on the port, so two receivers sharing a port report the same state.
     */
    public boolean isActive() {
        return TcpSocketListener.isActiveReceptor(this.getPort());
    }

    /**
     * Returns IMEI_AUTENTICATION for every type except TECNATEL, which gets
     * PASSWORD_AUTENTICATION, and VISONIC, which gets ACCOUNT_AUTHENTICATION; for example
     * VISONIC_POWER_MANAGER has no case, falls to the default and gives 1. A null type makes the
     * enum switch throw NullPointerException.
     */
    public static Integer getAutenticationType(ReceptorType type) {

        switch (type) {

            case PPA:
                return TcpReceptor.IMEI_AUTENTICATION;
            case TECNATEL:
                return TcpReceptor.PASSWORD_AUTENTICATION;
            case VIAS2000:
                return TcpReceptor.IMEI_AUTENTICATION;
            case PEGASUS:
                return TcpReceptor.IMEI_AUTENTICATION;
            case INTELBRAS:
                return TcpReceptor.IMEI_AUTENTICATION;
            case CS:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_ACTIVE20:
                return TcpReceptor.IMEI_AUTENTICATION;
            case VIANET:
                return TcpReceptor.IMEI_AUTENTICATION;
            case COMPATEC:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_M300_ETH:
                return TcpReceptor.IMEI_AUTENTICATION;
            case CAF_IP500G:
                return TcpReceptor.IMEI_AUTENTICATION;
            case ECP:
                return IMEI_AUTENTICATION;
            case JFL_M300:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_ACTIVE32:
                return TcpReceptor.IMEI_AUTENTICATION;
            case PEGASUS_V2_TCP:
                return TcpReceptor.IMEI_AUTENTICATION;
            case PEGASUS_V2_UDP:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_ACTIVE20V3:
                return TcpReceptor.IMEI_AUTENTICATION;
            case VISONIC:
                return TcpReceptor.ACCOUNT_AUTHENTICATION;
            case VIAWEB:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_M300_PLUS:
                return TcpReceptor.IMEI_AUTENTICATION;
            case INTELBRAS_4010SMART:
                return TcpReceptor.IMEI_AUTENTICATION;
            case INTELBRAS_1000UN:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_ACTIVE100_BUS:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_VULCANO:
                return TcpReceptor.IMEI_AUTENTICATION;
            case CS_TWO:
                return TcpReceptor.IMEI_AUTENTICATION;
            case VETTI:
                return TcpReceptor.IMEI_AUTENTICATION;
            case JFL_ACTIVE_5:
                return TcpReceptor.IMEI_AUTENTICATION;
            case LINEAR_HCS:
                return TcpReceptor.IMEI_AUTENTICATION;    
            case INTELBRAS_8000:
                return TcpReceptor.IMEI_AUTENTICATION;
            
            
            // Any type not listed above, including new enum constants, is treated as IMEI
            // authentication.
            default:
                return TcpReceptor.IMEI_AUTENTICATION;
        }

    }

}
