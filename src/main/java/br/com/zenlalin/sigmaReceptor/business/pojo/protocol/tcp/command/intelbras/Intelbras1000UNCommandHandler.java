/*
 * Adds Intelbras 1000UN handling on top of IntelbrasCommandHandler. handle parses the command code
 * as hex, handles 0x9F (159, module status) here and passes every other code to the superclass.
 * The module status answer updates two MySecurity responses, one for PGM 1 and one for partition
 * 1, then records a readable message for the central. The PGM activation and password check
 * handlers are overridden. Every message is stored as a GPRSResponse through this class's own
 * GPRSFacade.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras1000UNProtocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.util.Collections;
import java.util.List;

/**
 * Handler associated with the {@link Intelbras1000UNProtocol} class for
 * handling the responses of {@link Intelbras1000UNProtocol}.
 * 
 */
public class Intelbras1000UNCommandHandler extends IntelbrasCommandHandler {
	
	/** The facade. */
	private final GPRSFacade facade = new GPRSFacade();
	
	/**
	 * Default constructor.
	 *
	 * @param intelbrasProtocol {@link Intelbras2018Protocol}
	 */
	public Intelbras1000UNCommandHandler(Intelbras2018Protocol intelbrasProtocol) {
		// getProtocol later casts this protocol to Intelbras1000UNProtocol, so another
		// Intelbras2018Protocol subclass fails there with ClassCastException.
		super(intelbrasProtocol);
	}

	/**
	 * Handle response.
	 * 
	 * @param cmd Command code in hexadecimal.
	 * @param data Response data.
	 * @param central {@link Central}
	 */
	@Override
	public void handle(String cmd, String data, Central central) {
		// With the hex radix, "9F" becomes 159; a non-hex code throws NumberFormatException out of
		// handle.
		switch (Integer.valueOf(cmd, 16)) {
		case 159:
			handleModuleStatus(data, central);
			break;
		default:
			super.handle(cmd, data, central);
		}
	}

	/**
	 * Handle modules status response.
	 *
	 * @param data Response data.
	 * @param central {@link Central}
	 */
	private void handleModuleStatus(String data, Central central) {
		// The PGM state is the character at index 17. Data shorter than 18 characters throws
		// StringIndexOutOfBoundsException. A letter such as 'A' yields 10, and a non-alphanumeric
		// character yields -1.
		int statusPGM = Character.getNumericValue(data.charAt(17));
		// Only PGM number 1 is reported.
		List<PgmStatus> pgm = Collections.singletonList(new PgmStatus(1, statusPGM));
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(
				intelbrasProtocol.getCentrals(),
				pgm, new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE ,MySecurityCommandType.PGM_DEACTIVATE},
				ReceptorType.INTELBRAS_1000UN);
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		
		// The partition status is fixed at partition 1 with value 1 and is not read from data.
		List<PartitionStatus> partitionStatusList = Collections.singletonList(new PartitionStatus(1, 1));
		MySecurityCommandResponse mySecurityResponsePartition = MySecurityCommandResponseFactory.getInstance(
				intelbrasProtocol.getCentrals(),
				partitionStatusList, new MySecurityCommandType[]{MySecurityCommandType.STATUS, MySecurityCommandType.PGM_ARM ,MySecurityCommandType.PGM_DISARM},
				ReceptorType.INTELBRAS_1000UN);
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponsePartition);
		
		
		// Any value other than 1, including -1 or 10, is reported as switched off.
		String statusPGMMsg = (statusPGM == 1 
				? I18NUtils.getString("SWITCHED_ON_LOWER")
				: I18NUtils.getString("SWITCHED_OFF_LOWER"));

		StringBuilder msg = new StringBuilder()
				.append(I18NUtils.getString("PGM1_COLON"))
				.append(" ")
				.append(statusPGMMsg);

		addMessageResponse(msg, central);
	}
	
	/**
	 * Handle request of PGMs activation response.
	 *
	 * @param central {@link Central}
	 */
	@Override
	protected void handleAcionamentoPGMs(Central central) {
		StringBuilder msg = new StringBuilder();
		msg.append(I18NUtils.getString(I18N_A_M.COMMAND_SENT_SUCCESSFULLY));
		final Intelbras1000UNProtocol protocol = getProtocol();	
		
		// The success message is recorded before the download check, so it is stored in both
		// branches.
		addMessageResponse(msg.toString(), central);
		// After a download command, the sent-command marker is cleared and no general status event
		// is generated.
		if (protocol.isLastCommandSentDownload()) {
			protocol.resetLastCommandSent();
			return;
		}
		try {
			// Failures to generate the status event are only logged.
			intelbrasProtocol.generateStatusGeralEvent(central);
		} catch (Exception ex) {
			LOGGER.error(ex);		
		}
	}
	
	/**
	 * Handle request to begin commands send response.
	 * 
	 * @param central {@link Central}
	 */
	@Override
	protected void handleVerificarSenhaCorreta(Central central) {
		try {
			// A ProcessEventException becomes an error message stored for the central instead of
			// propagating.
			intelbrasProtocol.sendCommands(central);
		} catch (ProcessEventException ex) {
			this.addMessageResponse(I18NUtils.getString(I18N_A_M.ERROR_SENDING_COMMANDS), central);
		}
	}
	
	@Override
	public void addMessageResponse(CharSequence msg, Central central) {
		// The stored text is "<now> - <company label> <idCompany> <account label> <id>", a
		// newline, and then msg.
		StringBuilder header = new StringBuilder(DateUtils.nowToString())
				.append(" - ")
				.append(I18NUtils.getString(I18N_A_M.COMPANY_COLON))
				.append(" ")
				.append(central.getIdCompany())
				.append(" ")
				.append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON))
				.append(" ")
				.append(central.getId())
				.append("\n");
		GPRSResponse response = new GPRSResponse();
		// A null idCustomer throws NullPointerException here, outside the try, so nothing is
		// inserted.
		response.setCdCliente(central.getIdCustomer().intValue());
		response.setMensagem(header.toString() + msg);
		// The stored receptor type is the INTELBRAS value, while the MySecurity responses above
		// use INTELBRAS_1000UN.
		response.setTipoReceptora(ReceptorType.INTELBRAS.getValue());

		try {
			// Insert failures are logged and not rethrown.
			facade.insertGPRSResponse(response);
		} catch (Exception ex) {
			LOGGER.error("IntelbrasCommandHandler.addMessageResponse: "+LogUtils.getExceptionMessage(ex));
		}
	}
	
	/**
	 * Returns the protocol.
	 *
	 * @return {@link Intelbras1000UNProtocol}
	 */
	private Intelbras1000UNProtocol getProtocol() {
		return (Intelbras1000UNProtocol) this.intelbrasProtocol;
	}
	
}
