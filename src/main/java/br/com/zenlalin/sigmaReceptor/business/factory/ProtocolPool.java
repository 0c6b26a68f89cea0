/*
 * Hands out reusable protocol objects from one shared Apache Commons keyed object pool, where each
 * key is the fully qualified class name of a protocol type and PoolableProtocolFactory builds the
 * instances. Callers normally reach it through getInstance. They pick a protocol either by numeric
 * id through getProtocolByIdProtocol or through a typed borrow method. They must give the object
 * back through returnProtocol, which recomputes the key from the object's runtime class. Every
 * borrow method catches pool errors, logs them and returns null, so a null result is the only
 * failure signal a caller sees.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2TcpProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CAFIP500GProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CSProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CSTwoProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.CompatecProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.DefaultProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ECPProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras1000UNProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras4010Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras8000Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive100BusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLActive20Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300ETHProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300PlusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JFLM300Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JflActive32Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.JflVulcanoProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.LinearProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PPAProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PegasusProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.TecnatelProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VettiProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.ViaWebProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VianetProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Vias2000Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.VisonicProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.PowerSeriesProtocol;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One pool serves all protocol types, and the limits set in the constructor apply per key, so each
 * protocol class gets its own quota of instances.
 */
public class ProtocolPool
{
    /**
     * Keys are class name strings, and the same string must be used to borrow and to return an
     * object, otherwise the pool files the return under a different key.
     */
    private GenericKeyedObjectPool pool = new GenericKeyedObjectPool(new PoolableProtocolFactory());
    /**
     * Filled lazily by getInstance; the public constructor still lets code build further pools
     * that share no instances with this one.
     */
    private static ProtocolPool     instance;
    static Logger                   LOGGER = LogManager.getLogger();
    
    public ProtocolPool()
    {
        // Caps a blocked borrow at 10000 milliseconds; the pool applies this wait only when its
        // exhausted action is to block.
        this.pool.setMaxWait(10000);
        // The value 2 is the pool's WHEN_EXHAUSTED_GROW action: when a key already holds its
        // maximum of objects, a borrow creates one more instance instead of blocking or failing.
        this.pool.setWhenExhaustedAction((byte) 2);
        // Allows 2000 instances per key, checked out plus idle, before the exhausted action above
        // comes into play.
        this.pool.setMaxActive(2000);
    }
    
    /**
     * Maps a stored numeric protocol id to the matching typed borrow method and returns the object
     * as the common Protocol type. Ids with no case here, such as 12, 15 or any negative number,
     * fall to the default branch and yield a DefaultProtocol, so an unknown id never raises an
     * error. A null result means the borrow itself failed, and a non-null object must later go
     * back through returnProtocol.
     */
    public Protocol getProtocolByIdProtocol(int idProtocol)
    {
        switch (idProtocol)
        {
            case 1:
                return borrowPPAProtocol();
            case 2:
                return borrowTecnatelProtocol();
            case 3:
                return borrowVias2000Protocol();
            case 4:
                return borrowPegasusProtocol();
            // Id 5 yields the Intelbras2018Protocol class; the other Intelbras classes are reached
            // through ids 22, 31 and 36.
            case 5:
                return borrowIntelbrasProtocol();
            case 6:
                return borrowCSProtocol();
            case 7:
                return borrowJFLActive20Protocol();
            case 8:
                return borrowVianetProtocol();
            case 9:
                return borrowCompatecProtocol();
            case 10:
                return borrowJFLM300ETHProtocol();
            case 11:
                return borrowCAFIP500GProtocol();
            case 13:
                return borrowECPProtocol();
            case 14:
                return borrowJFLM300Protocol();
            // Id 16 goes to the one private borrow method, so this switch is the only way code
            // outside the class gets a PegasusV2TcpProtocol.
            case 16:
                return borrowPegasusV2TcpProtocol();
            case 19:
                return borrowVisonicProtocol();
            case 20:
                return borrowViaWebProtocol();
            case 21:
                return borrowJFLM300PlusProtocol();
            case 22:
                return borrowIntelbras4010SmartProtocol();
            case 23:
                return borrowJFLActive100BusProtocol();
            case 25:
                return borrowJflVulcanoProtocol();
            case 27:
                return borrowCSTwoProtocol();
            // Id 28 is the one id that hands out a protocol from the udp package; every other case
            // here returns a class from the tcp or pegasus.v2 packages.
            case 28:
                return borrowPowerSeriesNEOProtocol();
            case 30:
                return borrowVettiProtocol();
            case 31:
                return borrowIntelbras1000UNProtocol();
            case 34:
                return borrowLinearProtocol();
            case 36:
                return borrowIntelbras8000Protocol();
            // Catches every id without its own case; for example, id 29 lies between 28 and 30 and
            // so gets a DefaultProtocol.
            default:
                return borrowDefaultProtocol();
        }
    }
    
    /**
     * Borrows one PPAProtocol under its class-name key. The cast holds as long as the factory
     * builds an instance of the class the key names. Any exception from the pool, the factory or
     * the cast is caught, logged under PRPOOL01 and turned into a null return. Each borrow method
     * below repeats this shape and differs only in key, return type and log text.
     */
    public PPAProtocol borrowPPAProtocol()
    {
        try
        {
            return (PPAProtocol) this.pool.borrowObject(PPAProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL01: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * Gives a borrowed object back, deriving the key from the object's runtime class name, which
     * matches the borrow key when the object is exactly the class it was borrowed as. A null
     * argument raises NullPointerException inside the try. That exception, like any pool error, is
     * only logged, so the caller never learns the object was not returned.
     */
    public void returnProtocol(Protocol p)
    {
        try
        {
            this.pool.returnObject(p.getClass().getName(), p);
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL02:" + LogUtils.getExceptionMessage(e));
        }
    }
    
    /**
     * Serves direct callers and also the default branch of getProtocolByIdProtocol, so every
     * unmapped id draws from this one key's quota.
     */
    public DefaultProtocol borrowDefaultProtocol()
    {
        try
        {
            return (DefaultProtocol) this.pool.borrowObject(DefaultProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL03: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public TecnatelProtocol borrowTecnatelProtocol()
    {
        try
        {
            return (TecnatelProtocol) this.pool.borrowObject(TecnatelProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL04: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public Vias2000Protocol borrowVias2000Protocol()
    {
        try
        {
            return (Vias2000Protocol) this.pool.borrowObject(Vias2000Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL05: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public PegasusProtocol borrowPegasusProtocol()
    {
        try
        {
            return (PegasusProtocol) this.pool.borrowObject(PegasusProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL06: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * The method name is generic, but the key and return type are Intelbras2018Protocol; this is
     * the method behind id 5.
     */
    public Intelbras2018Protocol borrowIntelbrasProtocol()
    {
        try
        {
            return (Intelbras2018Protocol) this.pool.borrowObject(Intelbras2018Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL07: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public CSProtocol borrowCSProtocol()
    {
        try
        {
            return (CSProtocol) this.pool.borrowObject(CSProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL08: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JFLActive20Protocol borrowJFLActive20Protocol()
    {
        try
        {
            return (JFLActive20Protocol) this.pool.borrowObject(JFLActive20Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL09: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public CompatecProtocol borrowCompatecProtocol()
    {
        try
        {
            return (CompatecProtocol) this.pool.borrowObject(CompatecProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOO10: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public VianetProtocol borrowVianetProtocol()
    {
        try
        {
            return (VianetProtocol) this.pool.borrowObject(VianetProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOO11: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JFLM300ETHProtocol borrowJFLM300ETHProtocol()
    {
        try
        {
            return (JFLM300ETHProtocol) this.pool.borrowObject(JFLM300ETHProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL12: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public CAFIP500GProtocol borrowCAFIP500GProtocol()
    {
        try
        {
            return (CAFIP500GProtocol) this.pool.borrowObject(CAFIP500GProtocol.class.getName());
            
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL13: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public ECPProtocol borrowECPProtocol()
    {
        try
        {
            return (ECPProtocol) this.pool.borrowObject(ECPProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL14: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JFLM300Protocol borrowJFLM300Protocol()
    {
        try
        {
            return (JFLM300Protocol) this.pool.borrowObject(JFLM300Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL15: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JflActive32Protocol borrowJflActive32Protocol()
    {
        try
        {
            return (JflActive32Protocol) this.pool.borrowObject(JflActive32Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL156: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * Private, so it is reached only through id 16. Its error log carries just the exception
     * message, with no code prefix.
     */
    private PegasusV2TcpProtocol borrowPegasusV2TcpProtocol()
    {
        try
        {
            return (PegasusV2TcpProtocol) this.pool.borrowObject(PegasusV2TcpProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error(LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public ViaWebProtocol borrowViaWebProtocol()
    {
        try
        {
            return (ViaWebProtocol) this.pool.borrowObject(ViaWebProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL157: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public VisonicProtocol borrowVisonicProtocol()
    {
        try
        {
            return (VisonicProtocol) this.pool.borrowObject(VisonicProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL158: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JFLM300PlusProtocol borrowJFLM300PlusProtocol()
    {
        try
        {
            return (JFLM300PlusProtocol) this.pool.borrowObject(JFLM300PlusProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL59: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * The method name differs from the Intelbras4010Protocol type it borrows; this is the method
     * behind id 22.
     */
    public Intelbras4010Protocol borrowIntelbras4010SmartProtocol()
    {
        try
        {
            return (Intelbras4010Protocol) this.pool.borrowObject(Intelbras4010Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL60: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JFLActive100BusProtocol borrowJFLActive100BusProtocol()
    {
        try
        {
            return (JFLActive100BusProtocol) this.pool.borrowObject(JFLActive100BusProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL61: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public JflVulcanoProtocol borrowJflVulcanoProtocol()
    {
        try
        {
            return (JflVulcanoProtocol) this.pool.borrowObject(JflVulcanoProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL62: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public CSTwoProtocol borrowCSTwoProtocol()
    {
        try
        {
            return (CSTwoProtocol) this.pool.borrowObject(CSTwoProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("PRPOOL63: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * Borrows the only udp-package protocol in this class and serves id 28. From here down, the
     * log prefix is the method name rather than a PRPOOL code.
     */
    public PowerSeriesProtocol borrowPowerSeriesNEOProtocol()
    {
        try
        {
            return (PowerSeriesProtocol) pool.borrowObject(PowerSeriesProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("borrowPowerSeriesNEOProtocol: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public VettiProtocol borrowVettiProtocol()
    {
        try
        {
            return (VettiProtocol) pool.borrowObject(VettiProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("borrowVettiProtocol: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public Intelbras1000UNProtocol borrowIntelbras1000UNProtocol()
    {
        try
        {
            return (Intelbras1000UNProtocol) pool.borrowObject(Intelbras1000UNProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("borrowIntelbras1000UNProtocol: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public Intelbras8000Protocol borrowIntelbras8000Protocol()
    {
        try
        {
            return (Intelbras8000Protocol) pool.borrowObject(Intelbras8000Protocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("borrowIntelbras8000Protocol: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    public LinearProtocol borrowLinearProtocol()
    {
        try
        {
            return (LinearProtocol) pool.borrowObject(LinearProtocol.class.getName());
        }
        catch (Exception e)
        {
            LOGGER.error("borrowLinearProtocolProtocol: " + LogUtils.getExceptionMessage(e));
            return null;
        }
    }
    
    /**
     * Creates the shared pool on the first call. The method is synchronized so that concurrent
     * first callers cannot each build a pool and end up borrowing from different instances; every
     * later call still takes the lock and returns the same object.
     */
    public static synchronized ProtocolPool getInstance()
    {
        if (instance == null)
        {
            instance = new ProtocolPool();
        }
        return instance;
    }
    
}
