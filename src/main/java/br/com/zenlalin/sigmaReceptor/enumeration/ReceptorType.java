package br.com.zenlalin.sigmaReceptor.enumeration;

import br.com.zenlalin.sigmaReceptor.business.factory.iface.MySecurityGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.cs.CSTwoGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras.Intelbras1000UNGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras.Intelbras2018GprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras.Intelbras4010GprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.intelbras.Intelbras8000GprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl.JflActive100BusReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl.JflGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl.JflM300ETHGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl.JflM300GprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.jfl.JflM300PlusGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.powerseries.PowerSeriesGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.ppa.PPAGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.vetti.VettiGprsReceptedDataFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.viaweb.ViawebGprsReceptedDataFactory;

import java.util.function.Supplier;

/**
 * Receptor (panel module) types. The value is the code stored in RECEPTORA_GPRS.TP_RECEPTORA,
 * DBCENTRAL.TP_RECEPTORA_GPRS and used as protocol id (TP_PROTOCOLO).
 * Codes marked "inferred" are not written anywhere in the code: they fill the free slots of
 * ProtocolPool and of the MySecurity SQL lists (SQLMySecurityCommand).
 */
public enum ReceptorType {
	PPA(1, "PPA", 8, PPAGprsReceptedDataFactory::new),
	TECNATEL(2, "Tecnatel"),
	VIAS2000(3, "Vias 2000"),
	PEGASUS(4, "Pegasus"),
	INTELBRAS(5, "Intelbras AMT 2018", 2, Intelbras2018GprsReceptedDataFactory::new),
	CS(6, "CS"),
	JFL_ACTIVE20(7, "JFL Active 20", 2, JflGprsReceptedDataFactory::new),
	VIANET(8, "Vianet"),
	COMPATEC(9, "Compatec"),
	JFL_M300_ETH(10, "JFL M300 ETH", 1, JflM300ETHGprsReceptedDataFactory::new),
	CAF_IP500G(11, "CAF IP500G"),
	DSC_FIBRO(12, "DSC Fibro"), // inferred
	ECP(13, "ECP"),
	JFL_M300(14, "JFL M300", 1, JflM300GprsReceptedDataFactory::new),
	JFL_ACTIVE32(15, "JFL Active 32", 4, JflGprsReceptedDataFactory::new), // inferred
	PEGASUS_V2_TCP(16, "Pegasus V2"),
	PEGASUS_V2_UDP(17, "Pegasus V2 UDP"), // inferred
	JFL_ACTIVE20V3(18, "JFL Active 20 V3", 2, JflGprsReceptedDataFactory::new), // inferred
	VISONIC(19, "Visonic"),
	VIAWEB(20, "ViaWeb", 8, ViawebGprsReceptedDataFactory::new),
	JFL_M300_PLUS(21, "JFL M300 Plus", 1, JflM300PlusGprsReceptedDataFactory::new),
	INTELBRAS_4010SMART(22, "Intelbras AMT 4010 Smart", 4, Intelbras4010GprsReceptedDataFactory::new),
	JFL_ACTIVE100_BUS(23, "JFL Active 100 Bus", 16, JflActive100BusReceptedDataFactory::new),
	JFL_VULCANO(25, "JFL Vulcano"),
	GRIFFON(26, "Griffon"), // inferred: 26 or 35, with EBS
	CS_TWO(27, "CS Two", 4, CSTwoGprsReceptedDataFactory::new),
	POWER_SERIES(28, "Power Series Neo", 8, PowerSeriesGprsReceptedDataFactory::new),
	VISONIC_POWER_MANAGER(29, "Visonic PowerManage"),
	VETTI(30, "Vetti", 6, VettiGprsReceptedDataFactory::new),
	INTELBRAS_1000UN(31, "Intelbras AMT 1000", 1, Intelbras1000UNGprsReceptedDataFactory::new),
	REDECAMP(32, "Redecamp"), // inferred
	JFL_ACTIVE_5(33, "JFL Active 5", 16, JflActive100BusReceptedDataFactory::new), // inferred
	LINEAR_HCS(34, "Linear HCS"),
	EBS(35, "EBS"), // inferred: 26 or 35, with GRIFFON
	INTELBRAS_8000(36, "Intelbras AMT 8000", 16, Intelbras8000GprsReceptedDataFactory::new),
	/**
	 * getReceptorType never returns DEFAULT, so code 0 maps to null.
	 */
	DEFAULT(0, "Default");

	private final int value;
	private final String name;
	private final int partitionNumber;
	private final Supplier<MySecurityGprsReceptedDataFactory> mySecurityFactory;
	/**
	 * Created on first use under the synchronized getter, then shared. Types that use the same
	 * factory class still get one instance each.
	 */
	private MySecurityGprsReceptedDataFactory mySecurityFactoryInstance; // created on first use

	/**
	 * Types without MySecurity support get 0 partitions and no factory.
	 */
	private ReceptorType(int value, String name) {
		this(value, name, 0, null);
	}

	private ReceptorType(int value, String name, int partitionNumber, Supplier<MySecurityGprsReceptedDataFactory> mySecurityFactory) {
		this.value = value;
		this.name = name;
		this.partitionNumber = partitionNumber;
		this.mySecurityFactory = mySecurityFactory;
	}

	/**
	 * @return the type of the code, or null for 0 or an unknown code.
	 */
	public static ReceptorType getReceptorType(int value) {
		// A linear scan; values() returns a new array on every call.
		for (ReceptorType type : values()) {
			if (type.value == value && type != DEFAULT) {
				return type;
			}
		}
		return null;
	}

	public static ReceptorType getReceptorType(Integer value) {
		// A null code maps to null, like 0 or an unknown code.
		return value == null ? null : getReceptorType(value.intValue());
	}

	public int getValue() {
		return value;
	}

	public CommunicationProtocol getCommunicationProtocol() {
		// Only these four types use UDP. A new type falls to TCP unless it is listed here.
		switch (this) {
			case DSC_FIBRO:
			case POWER_SERIES:
			case REDECAMP:
			case PEGASUS_V2_UDP:
				return CommunicationProtocol.UDP;
			default:
				return CommunicationProtocol.TCP;
		}
	}

	/**
	 * @return false for the types commanded through a server (not through the panel's socket).
	 */
	public boolean isNeedPanelConnection() {
		return this != EBS && this != GRIFFON && this != VISONIC_POWER_MANAGER;
	}

	/**
	 * @return the factory of the MySecurity commands of this type, or null if the type has none.
	 */
	public synchronized MySecurityGprsReceptedDataFactory getMySercurityGprsReceptedDataFactory() {
		// When the type has no supplier, this returns null on every call.
		if (mySecurityFactoryInstance == null && mySecurityFactory != null) {
			mySecurityFactoryInstance = mySecurityFactory.get();
		}
		return mySecurityFactoryInstance;
	}

	public int getPartitionNumber() {
		return partitionNumber;
	}

	/**
	 * @return the model written to DBCENTRAL.NM_MODELO_PAINEL for the JFL programmer (names in the style of JFLActiveType).
	 */
	public String getPanelModelToProgrammer() {
		// Only these four JFL types have a programmer model; the other JFL types return null.
		switch (this) {
			case JFL_ACTIVE100_BUS:
				return "ACTIVE100BUS";
			case JFL_ACTIVE_5:
				return "ACTIVE5";
			case JFL_M300_PLUS:
				return "M300PLUS";
			case JFL_M300_ETH:
				return "M300ETH";
			default:
				return null;
		}
	}

	@Override
	public String toString() {
		// Returns the display name, not the constant's name, so valueOf(toString()) fails for most
		// types.
		return name;
	}
}
