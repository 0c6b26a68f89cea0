/*
 * Builds protocol handler objects for a keyed Commons Pool, picking the class from the pool key,
 * which is expected to contain a protocol's fully qualified class name. makeObject walks a fixed
 * chain of substring tests and returns a fresh instance of the first match, or null when none
 * matches. The activate, passivate and destroy hooks are empty, so a pooled handler reaches its
 * next borrower with whatever state the previous one left, and validateObject always answers
 * false.
 */
package br.com.zenlalin.sigmaReceptor.business.factory;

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
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.VisonicReceptor;

import org.apache.commons.pool.KeyedPoolableObjectFactory;

public class PoolableProtocolFactory implements KeyedPoolableObjectFactory {

	/**
	 * Nothing is reset on borrow; per-connection state left by the previous borrower stays in
	 * place.
	 */
	public void activateObject(Object arg0, Object arg1) throws Exception {
	}

	/**
	 * Destroying a handler releases nothing here; the instance is simply dropped.
	 */
	public void destroyObject(Object arg0, Object arg1) throws Exception {
	}

	/**
	 * key.toString() runs in every test, so a null key throws NullPointerException before any
	 * match.
	 */
	public Object makeObject(Object key) throws Exception {

		Object o = null;

		// Order would matter only if one listed full name were a substring of another; here none
		// is, for example tcp.CSProtocol is not inside tcp.CSTwoProtocol and tcp.JFLM300Protocol
		// is not inside tcp.JFLM300PlusProtocol, so each class name reaches its own branch. A new
		// protocol whose full name contained an existing one would have to be tested before that
		// one.
		if (key.toString().indexOf(PPAProtocol.class.getName()) > -1) {
			o = new PPAProtocol();
		} else if (key.toString().indexOf(DefaultProtocol.class.getName()) > -1) {
			o = new DefaultProtocol();
		} else if (key.toString().indexOf(TecnatelProtocol.class.getName()) > -1) {
			o = new TecnatelProtocol();
		} else if (key.toString().indexOf(Vias2000Protocol.class.getName()) > -1) {
			o = new Vias2000Protocol();
		} else if (key.toString().indexOf(PegasusProtocol.class.getName()) > -1) {
			o = new PegasusProtocol();
		} else if (key.toString().indexOf(Intelbras2018Protocol.class.getName()) > -1) {
			o = new Intelbras2018Protocol();
		} else if (key.toString().indexOf(CSProtocol.class.getName()) > -1) {
			o = new CSProtocol();
		} else if (key.toString().indexOf(JFLActive20Protocol.class.getName()) > -1) {
			o = new JFLActive20Protocol();
		} else if (key.toString().indexOf(CompatecProtocol.class.getName()) > -1) {
			o = new CompatecProtocol();
		} else if (key.toString().indexOf(VianetProtocol.class.getName()) > -1) {
			o = new VianetProtocol();
		} else if (key.toString().indexOf(JFLM300ETHProtocol.class.getName()) > -1) {
			o = new JFLM300ETHProtocol();
		} else if (key.toString().indexOf(CAFIP500GProtocol.class.getName()) > -1) {
			o = new CAFIP500GProtocol();
		} else if (key.toString().indexOf(ECPProtocol.class.getName()) > -1) {
			o = new ECPProtocol();
		} else if (key.toString().indexOf(JFLM300Protocol.class.getName()) > -1) {
			o = new JFLM300Protocol();
		} else if (key.toString().indexOf(JflActive32Protocol.class.getName()) > -1) {
			o = new JflActive32Protocol();
		} else if (key.toString().indexOf(PegasusV2TcpProtocol.class.getName()) > -1) {
			// PegasusV2TcpProtocol and PowerSeriesProtocol live outside the tcp package, in
			// pegasus.v2 and udp, so their keys must carry those package names to match.
			o = new PegasusV2TcpProtocol();
		} else if (key.toString().indexOf(ViaWebProtocol.class.getName()) > -1) {
			o = new ViaWebProtocol();
		} else if (key.toString().indexOf(JFLM300PlusProtocol.class.getName()) > -1) {
			o = new JFLM300PlusProtocol();
		} else if (key.toString().indexOf(Intelbras4010Protocol.class.getName()) > -1) {
			o = new Intelbras4010Protocol();
		} else if (key.toString().indexOf(JFLActive100BusProtocol.class.getName()) > -1) {
			o = new JFLActive100BusProtocol();
		}  else if (key.toString().indexOf(JflVulcanoProtocol.class.getName()) > -1) {
			o = new JflVulcanoProtocol();
		}  else if (key.toString().indexOf(CSTwoProtocol.class.getName()) > -1) {
			o = new CSTwoProtocol();
		}  else if (key.toString().indexOf(PowerSeriesProtocol.class.getName()) > -1) {
			o = new PowerSeriesProtocol();
		}  else if (key.toString().indexOf(VettiProtocol.class.getName()) > -1) {
			o = new VettiProtocol();
		}else if (key.toString().indexOf(Intelbras1000UNProtocol.class.getName()) > -1) {
			o = new Intelbras1000UNProtocol();
		}else if (key.toString().indexOf(Intelbras8000Protocol.class.getName()) > -1) {
			o = new Intelbras8000Protocol();
		}else if (key.toString().indexOf(LinearProtocol.class.getName()) > -1) {
			o = new LinearProtocol();
		}else if (key.toString().indexOf(VisonicProtocol.class.getName()) > -1) {
			// The only handler built with an argument: each pooled VisonicProtocol gets its own
			// newly created VisonicReceptor.
			o = new VisonicProtocol(new VisonicReceptor());
		}
		// o is still null when no test matched, and that null is what the factory gives the pool.
		return o;

	}

	public void passivateObject(Object arg0, Object arg1) throws Exception {
	}

	/**
	 * With testing on borrow, return or idle enabled, every handler fails this check and is
	 * destroyed; with testing left off, the pool never calls it.
	 */
	public boolean validateObject(Object arg0, Object arg1) {
		return false;
	}

}
