/*
 * Adapts the Intelbras 4010 protocol to the 1000UN model: it installs its own command handler and
 * builds PGM download, siren control and status frames with codes "1E" and "1F". A download
 * request is recorded on the protocol bound to the target central. A later
 * isLastCommandSentDownload call on that instance returns true until resetLastCommandSent clears
 * it. updateMySecurityStatusCommand publishes a central's armed state as a MySecurity response.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras.Intelbras1000UNCommandHandler;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.helper.IntelbrasCommandHelper;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;

import java.util.Arrays;
import java.util.List;

public class Intelbras1000UNProtocol extends Intelbras4010Protocol {

	public static final int ID = 31;
	private static final String COMMAND_PGM_DOWNLOAD = "1E";
	private static final String COMMAND_STATUS = "1F";
	private String lastCommandSent;
	private final IntelbrasCommandHelper helper = new IntelbrasCommandHelper();
	MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();

	public Intelbras1000UNProtocol() {
		super();
		commandHandler = new Intelbras1000UNCommandHandler(this);
	}

	public Intelbras1000UNProtocol(TcpReceptor receptor) {
		super(receptor);
		commandHandler = new Intelbras1000UNCommandHandler(this);
	}

	public boolean isLastCommandSentDownload() {
		return "DOWNLOAD".equals(lastCommandSent);
	}

	public void resetLastCommandSent() {
		this.lastCommandSent = null;
	}

	@Override
	public void generateDownloadEvent(Central central) throws Exception {
		// The flag is set on the protocol attached to the central's connection, which need not be
		// this instance; payload "02" requests the download.
		Intelbras1000UNProtocol protocol = (Intelbras1000UNProtocol) this.getCentralProtocol(central);
		protocol.lastCommandSent = "DOWNLOAD";
		insertData(central, helper.getData(COMMAND_PGM_DOWNLOAD, "02"));
	}

	@Override
	public void generateControlePGMSireneEvent(Central central, String comando) throws Exception {
		// "activate" sends payload "01"; any other command, null included, sends "00".
		insertData(central, helper.getData(COMMAND_PGM_DOWNLOAD, "activate".equals(comando) ? "01" : "00"));
	}

	@Override
	public void generateStatusGeralEvent(Central central) throws Exception {
		// Uses the inherited getData with only the command code and no payload.
		insertData(central, getData(COMMAND_STATUS));
	}

	/**
	 * Reports the central as a single partition, number 1, with status 1 when armed and 0
	 * otherwise, and offers PGM arm, PGM disarm and status commands. Errors are only logged, and
	 * the facade is returned only if it was borrowed.
	 */
	public void updateMySecurityStatusCommand(Long centralId) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			Central central = facade.getCentralByIdCustomer(centralId);
			List<PartitionStatus> partitionsStatus = Arrays.asList(new PartitionStatus(1, central.isArmada() ? 1 : 0));
			MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(Arrays.asList(central),
					partitionsStatus, new MySecurityCommandType[] { MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM, MySecurityCommandType.STATUS }, ReceptorType.INTELBRAS_1000UN);
			mySecurityFacade.updateMySecurityResponse(mySecurityResponse);

		} catch (Exception e) {
			logger.error("updateMySecurityStatusCommand:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}
}
