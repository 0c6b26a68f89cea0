/*
 * Builds a new receptor object for a given ReceptorType, choosing the concrete TCP or UDP receptor
 * class with one enum switch. Each call returns a fresh instance with nothing cached. Any type
 * without its own case is logged and rejected with InvalidReceptorTypeException, which carries a
 * localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CAFIP500GReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CSReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CSTwoReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.CompatecReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ECPReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Intelbras1000UNReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Intelbras2018Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Intelbras4010tReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Intelbras8000Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLActive100BusReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLActive20Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLActive20V3Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLM300ETHReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLM300PlusReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JFLM300Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JflActive32Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.JflVulcanoReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.LinearReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PPAReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PegasusReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.PegasusV2TcpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TecnatelReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VettiReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.ViaWebReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VianetReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.Vias2000Receptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicPowerManagerReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.DscFibroReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.PegasusV2UdpReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.PowerSeriesNEOReceptor;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.udp.RedecampReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.exception.InvalidReceptorTypeException;
import br.com.zenlalin.util.I18NUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReceptorFactory
{
    private static final Logger LOGGER = LogManager.getLogger();
    
    /**
     * A null type throws NullPointerException at the switch, before any case or the default is
     * reached. Most branches pass the type into the receptor's constructor, so the receptor
     * receives the exact constant it was built for.
     */
    public static Receptor createReceptor(final ReceptorType type) throws InvalidReceptorTypeException
    {
        switch (type)
        {
            case PPA:
                return new PPAReceptor(type);
            case TECNATEL:
                return new TecnatelReceptor(type);
            case VIAS2000:
                return new Vias2000Receptor(type);
            case PEGASUS:
                return new PegasusReceptor(type);
            case INTELBRAS:
                // The general INTELBRAS constant builds the Intelbras2018Receptor class, separate
                // from the 1000UN, 4010SMART and 8000 variants.
                return new Intelbras2018Receptor(type);
            case INTELBRAS_1000UN:
                // Uses a no-argument constructor, so this receptor is not handed the type value
                // the way most branches hand it.
                return new Intelbras1000UNReceptor();
            case INTELBRAS_4010SMART:
                return new Intelbras4010tReceptor(type);
            case CS:
                return new CSReceptor(type);
            case JFL_ACTIVE20:
                return new JFLActive20Receptor(type);
            case COMPATEC:
                return new CompatecReceptor(type);
            case VIANET:
                return new VianetReceptor(type);
            case JFL_M300_ETH:
                return new JFLM300ETHReceptor(type);
            case CAF_IP500G:
                return new CAFIP500GReceptor(type);
            // DSC_FIBRO, PEGASUS_V2_UDP, POWER_SERIES and REDECAMP are the cases that build
            // classes from the udp receptor package; every other case builds a tcp-package class.
            case DSC_FIBRO:
                return new DscFibroReceptor(type);
            case ECP:
                return new ECPReceptor(type);
            case JFL_M300:
                return new JFLM300Receptor(type);
            case JFL_ACTIVE32:
                return new JflActive32Receptor(type);
            case PEGASUS_V2_TCP:
                return new PegasusV2TcpReceptor(type);
            case PEGASUS_V2_UDP:
                return new PegasusV2UdpReceptor(type);
            // JFL_ACTIVE20V3 gets its own class, distinct from the one JFL_ACTIVE20 builds above.
            case JFL_ACTIVE20V3:
                return new JFLActive20V3Receptor(type);
            case VISONIC:
                return new VisonicReceptor(type);
            case VIAWEB:
                return new ViaWebReceptor(type);
            case JFL_M300_PLUS:
                return new JFLM300PlusReceptor(type);
            case JFL_ACTIVE100_BUS:
                return new JFLActive100BusReceptor(type);
            case JFL_VULCANO:
                return new JflVulcanoReceptor(type);
            case CS_TWO:
                return new CSTwoReceptor(type);
            case POWER_SERIES:
                return new PowerSeriesNEOReceptor(type);
            case VISONIC_POWER_MANAGER:
                return new VisonicPowerManagerReceptor(type);
            case VETTI:
                return new VettiReceptor(type);
            // JFL_ACTIVE_5 reuses JFLActive100BusReceptor, the same class as JFL_ACTIVE100_BUS;
            // the type passed in is the only difference between the two branches.
            case JFL_ACTIVE_5:
                return new JFLActive100BusReceptor(type);
            // REDECAMP, LINEAR_HCS and INTELBRAS_8000, like INTELBRAS_1000UN, call no-argument
            // constructors, so the type value is not passed on to these receptors.
            case REDECAMP:
                return new RedecampReceptor();
            case LINEAR_HCS:
                return new LinearReceptor();
            case INTELBRAS_8000:
                return new Intelbras8000Receptor();
            // Reached by any ReceptorType constant without a case above. The error is logged under
            // code REFAC01, then the checked exception, whose text comes from I18NUtils, is thrown
            // to the caller.
            default:
                LOGGER.error("REFAC01: Tipo de Receptora/GPRS inv\u00e1lido");
                throw new InvalidReceptorTypeException(I18NUtils.getString(I18N_A_M.INVALID_GPRS_RECEIVER_TYPE));
        }
    }
    
}
