/*
 * Handles the TCP link to a JFL M300 Plus panel. processCommand writes a stored message to the
 * socket of a central that shares the IMEI. The status handlers decode panel frames into localized
 * text saved as GPRS responses, and push PGM and partition states to MySecurity. buildCommand
 * frames outgoing commands with a rolling 1–9 sequence number and a checksum, and insertData
 * stores them as received data tagged with this protocol's ID. The inherited centrals list is read
 * by the handlers and replaced by updateMySecuityStatusCommand, so later handler calls report for
 * whichever centrals were set last.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.FacadePool;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.Config;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.receptor.tcp.TcpReceptor;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class JFLM300PlusProtocol extends JFLProtocolAbstract {

	/**
	 * Returned by getId and so stamped into every GPRSReceptedData built in insertData.
	 */
	public static final int ID = 21;
	/**
	 * One facade per protocol instance, shared by every MySecurity update below, unlike the pooled
	 * GPRS facades.
	 */
	MySecurityCommandFacade mySecurityFacade = new MySecurityCommandFacade();
	
	public JFLM300PlusProtocol(TcpReceptor receptor, Socket socket) throws IOException {
		super(receptor, socket);
	}

	public JFLM300PlusProtocol() {
		super();
	}

	public JFLM300PlusProtocol(TcpReceptor receptor) {
		super(receptor);
	}

	@Override
	public Integer getId() {
		return ID;
	}

	@Override
	public void processCommand(GPRSReceptedData message) throws ProcessEventException {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// Several centrals can share one IMEI; the first that has a registered socket is used.
			List<Central> centrais = facade.getCentralsSameImei(message.getIdCentral(), message.getIdCompany());
			Socket s = null;
			for (Central c : centrais) {
				s = TcpSocketListener.getSocketByIdCentral(c);
				if (s != null)
					break;
			}
			if (s != null) {
				// Rebinds this protocol to the found socket, so later sends from this instance
				// also go there.
				setSocket(s);
				// ISO-8859-1 maps each char 0–255 to one byte, matching how buildCommand encoded
				// the frame, so the bytes go out unchanged.
				sendByteResponse(message.getMessage().getBytes(StandardCharsets.ISO_8859_1));
			} else
				logger.warn("Cannot find socket by idCentral");
		} catch (Exception e) {
			// Any failure, lookup or write, reaches the caller wrapped; the finally still returns
			// the facade to the pool.
			throw new ProcessEventException(e);
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void handleStatusResponse(byte[] bytesRead) {
		// The raw frame is mirrored to an attached programmer before decoding.
		if (getProgrammerSocket() != null)
			getProgrammerSocket().receiveBytesFromPanel(bytesRead);
		// Each field is one byte at a fixed offset (bytes 2–9), and account spans bytes 3–4,
		// giving four hex digits.
		String signal = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 2, 3));
		String account = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 3, 5));
		String pgm1 = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 5, 6));
		String pgm2 = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 6, 7));
		String ent1 = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 7, 8));
		String ent2 = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 8, 9));
		String download = DatatypeConverter.printHexBinary(Arrays.copyOfRange(bytesRead, 9, 10));
		
		StringBuilder msg = new StringBuilder(I18NUtils.getString(I18N_A_M.GPRS_LEVEL_COLON));
		msg.append(" ").append(signal).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.REPORTED_ACCOUNT_COLON)).append(" ").append(account).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PGM1_COLON)).append(" ").append(handlePGM(pgm1)).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PGM2_COLON)).append(" ").append(handlePGM(pgm2)).append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.ENTRY_STATUS_COLON, "1")).append(" ").append(handleEntry(ent1)).append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.ENTRY_STATUS_COLON, "2")).append(" ").append(handleEntry(ent2)).append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.DOWNLOAD_COLON)).append(" ").append(handleDownload(download)).append("\n");
		
		// The hex text is read as a decimal number, so byte 0x15 gives "15" and level 15. A byte
		// whose hex form holds A–F, such as 0x1A, makes the parse throw NumberFormatException, as
		// do the PGM parses below.
		updateSignLevel((byte)Byte.valueOf(signal));
		List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
		pgmStatus.add(new PgmStatus(1, Byte.parseByte(pgm1)));
		pgmStatus.add(new PgmStatus(2, Byte.parseByte(pgm2)));
		// Both PGM states are reported under the status, activate and deactivate command types for
		// the current centrals.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(centrals, pgmStatus, new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE }, ReceptorType.JFL_M300_PLUS);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
		// The text is stored only after the MySecurity update, so a parse failure above stores
		// nothing.
		addMessageResponse(msg.toString());
	}

	@Override
	public void handlePgmStatusResponse(byte[] bytesRead) {
		if (getProgrammerSocket() != null)
			getProgrammerSocket().receiveBytesFromPanel(bytesRead);
		// The PGM states come from byte 6 only, as a binary string.
		String pgm = Utils.byteToBinary(bytesRead[6]);
		List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
		// Index 7 drives PGM 1 and index 6 drives PGM 2; any char other than '0' counts as 1. With
		// an 8-char, high-bit-first string these are the two lowest bits.
		pgmStatus.add(new PgmStatus(1, pgm.charAt(7) == '0' ? 0:1));
		pgmStatus.add(new PgmStatus(2, pgm.charAt(6) == '0' ? 0:1));
		StringBuilder msg = new StringBuilder();
		msg.append(I18NUtils.getString(I18N_N_Z.PGM1_COLON)).append(" ").append(handlePGM(String.valueOf(pgmStatus.get(0).getStatus()))).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PGM2_COLON)).append(" ").append(handlePGM(String.valueOf(pgmStatus.get(1).getStatus())));
		addMessageResponse(msg.toString());
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(centrals, pgmStatus, new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE }, ReceptorType.JFL_M300_PLUS);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
		List<PartitionStatus> partitionStatus = new ArrayList<PartitionStatus>();
		// Partition 1 is always reported with status 1 here, whatever the frame holds.
		partitionStatus.add(new PartitionStatus(1,1));
		MySecurityCommandResponse mySecurityResponseArmDisarm = MySecurityCommandResponseFactory.getInstance(centrals, partitionStatus, new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM }, ReceptorType.JFL_M300_PLUS);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponseArmDisarm);
		
	}

	@Override
	public void addMessageResponse(String message) {
		// Every stored response starts with a timestamp line followed by the decoded text.
		StringBuilder header = new StringBuilder(DateUtils.nowToString());
		header.append("\n");

		GPRSResponse response = new GPRSResponse();
		response.setCdCliente(getCentral().getIdCustomer().intValue());
		response.setMensagem(header.toString()+message);
		response.setTipoReceptora(ReceptorType.JFL_M300_PLUS.getValue());
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSResponse(response);
		} catch (Exception e) {
			// Storage errors are only logged, so callers never see a failure to save the response.
			logger.error("JFLM300PlusProtocol.addMessageResponse: " + LogUtils.getExceptionMessage(e));
		}
		finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}

	@Override
	public void generateJFLM300PlusCommand(MySecurityCommandType commandType, Integer valueOf, Central central) throws Exception {
		// For a type buildCommand does not handle, the stored message is null.
		String commandString = buildCommand(commandType, valueOf);
		insertData(central, commandString);
	}

	public String buildCommand(MySecurityCommandType commandType, Integer partitionOrPgmNumber) {
		// Keeps the sequence number in 1–9: 0 or 9 resets to 1, and otherwise it increments, so 8
		// goes to 9 and then wraps to 1.
		if (getSequenceNumber() == 0 || getSequenceNumber() == 9)
			setSequenceNumber((byte)1);
		else
			incrementSequenceNumber();
		switch (commandType) {
			case PGM_STATUS: {
				// The second byte equals the frame length including the appended checksum: 4 bytes
				// plus 1 gives 0x05 here, and 5 plus 1 gives 0x06 below.
				byte[] pgmStatusCommand = new byte[] { '{', 0x05, getSequenceNumber(), (byte) 0x93 };
				return new String(append(pgmStatusCommand,Utils.checksum(pgmStatusCommand)), StandardCharsets.ISO_8859_1);
			}
			case PGM_ACTIVATE:
			case PGM_DISARM:
			// Arm, disarm and activate all produce the same 0x50 frame. A null number throws on
			// byteValue, and a value above 255 keeps only its low 8 bits, so 256 becomes 0.
			case PGM_ARM: {
				byte[] pgmActivateCommand = new byte[] { '{', 0x06, getSequenceNumber(), (byte) 0x50, partitionOrPgmNumber.byteValue() };
				return new String(append(pgmActivateCommand,Utils.checksum(pgmActivateCommand)), StandardCharsets.ISO_8859_1);
			}
			case PGM_DEACTIVATE: {
				byte[] pgmDeactivateCommand = new byte[] { '{', 0x06, getSequenceNumber(), (byte) 0x51, partitionOrPgmNumber.byteValue() };
				return new String(append(pgmDeactivateCommand,Utils.checksum(pgmDeactivateCommand)), StandardCharsets.ISO_8859_1);
			}
			default:
				// Any other command type yields null instead of a frame.
				return null;}
	}
	
	private GPRSReceptedData insertData(Central central, String message) throws Exception {
		GPRSReceptedData data = null;
		GPRSFacade facade = null;
		try {
			// The frame text becomes the message of a new record tied to the central and company,
			// with this protocol's ID.
			data = new GPRSReceptedData(central.getId(), central.getIdCompany(), message, 8, Config.getDefaultPort(), getId());
			facade = FacadePool.getInstance().borrowGPRSFacade();
			facade.insertGPRSReceptedData(data, central);
		} catch (Exception e) {
			// Rethrown unchanged once the finally has returned the facade.
			throw e;
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
		return data;
	}
	
	/**
	 * Byte 0 maps to closed and 1 to open; anything else gives the fixed text "unknown", as in the
	 * two helpers below.
	 */
	private String handleEntry(String ent1) {
		switch (Byte.parseByte(ent1)) {
		case 0:  return I18NUtils.getString(I18N_A_M.CLOSED_FEMALE);
		case 1:  return I18NUtils.getString(I18N_N_Z.OPEN_FEMALE);
		default: return "unknown";
		}
	}

	private String handleDownload(String download) {
		switch (Byte.parseByte(download)) {
			case 0:  return I18NUtils.getString(I18N_N_Z.NOT_IN_DOWNLOAD_SITUATION);
			case 1:  return I18NUtils.getString(I18N_A_M.IN_DOWNLOAD_SITUATION);
			default: return "unknown";
		}
	}

	private Object handlePGM(String pgm1) {
		switch (Byte.parseByte(pgm1)) {
		case 0:  return I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER);
		case 1:  return I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER);
		default: return "unknown";			
		}
	}

	@Override
	protected void handleKeepAlive() {
		logger.info("JFLM300+ KeepAlive received: accounts: "+ idsCentralsToString(centrals));
		GPRSFacade facade = null;
		try {
			// The generic keep-alive borrows the facade and returns it here, so this finally can
			// give it back even on error.
			facade = super.handleGenericKeepAlive(facade);
		} catch (Exception e) {
			logger.error("JFLM300ETHProtocol.handleKeepAlive: "+LogUtils.getExceptionMessage(e));
		} finally {
			FacadePool.getInstance().returnFacade(facade);
		}
	}
	
	public void updateMySecuityStatusCommand(Long centralId) {
		GPRSFacade facade = null;
		try {
			facade = FacadePool.getInstance().borrowGPRSFacade();
			// The argument is looked up as a customer id, not a central id.
			Central central = facade.getCentralByIdCustomer(centralId);
			List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();
			// Partition 1 reports 1 when the central is armed and 0 otherwise.
			partitionsStatus.add(new PartitionStatus(1, (central.isArmada() ? 1:0)));
			// Replaces the shared centrals with this single central. A null lookup result throws
			// above and is only logged.
			centrals = Arrays.asList(central);
			sendMySecurityResponse(partitionsStatus);
		} catch (Exception e) {
			logger.error("updateMySecuityStatusCommand:" + LogUtils.getExceptionMessage(e));
		} finally {
			if (facade != null) {
				FacadePool.getInstance().returnFacade(facade);
			}
		}
	}
	
	private void sendMySecurityResponse(List<PartitionStatus> partitionsStatus) {
		// Uses the same command types as the partition report in handlePgmStatusResponse, listed
		// in a different order.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(centrals, partitionsStatus, new MySecurityCommandType[] { MySecurityCommandType.PGM_ARM, MySecurityCommandType.PGM_DISARM, MySecurityCommandType.STATUS }, ReceptorType.JFL_M300_PLUS);
		mySecurityFacade.updateMySecurityResponse(mySecurityResponse);
	}
}
