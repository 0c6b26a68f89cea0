/*
 * Turns hex-encoded replies from an alarm panel into cached partition, zone and PGM state. It also
 * stores text messages through GPRSFacade and pushes command responses through
 * mySecurityCommandFacade. There are two ways in: handle(cmd, data, central) lets the protocol's
 * queue see each reply and then dispatches on the command byte, while handleMobileCommand(frame)
 * reads a reply in light of the last command the protocol sent. Both paths share intelbrasCache
 * (two partitions, a 48-entry zone list and PGMs) and the inhibitedZones list. A bypass-status
 * reply therefore has to fill inhibitedZones before later status or state replies can mark zones
 * inhibited or worked. Bit fields are read from Utils.hexToBinary strings, where most fields put
 * their lowest zone or partition at the last digit of each 8-digit byte.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.facade.GPRSFacade;
import br.com.zenlalin.sigmaReceptor.business.facade.MySecurityCommandFacade;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.DateUtils;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.sigmaReceptor.util.exception.ProcessEventException;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class IntelbrasCommandHandler {

	/**
	 * The logger is obtained for LogUtils' class, so entries from this handler appear under that
	 * category rather than their own.
	 */
	protected static Logger LOGGER = Logger.getLogger(LogUtils.class);

	protected static final String HIFEN = " - ";
	protected static final String BARRA_N = "\n";
	/**
	 * Stores every text message built by addMessageResponse.
	 */
	private final GPRSFacade facade = new GPRSFacade();

	/**
	 * Shared protocol object that supplies the command queue, the last command sent, the
	 * partitioned flag and the list of centrals, and is used to send follow-up commands.
	 */
	protected Intelbras2018Protocol intelbrasProtocol;
	protected MySecurityCommandFacade mySecurityCommandFacade = new MySecurityCommandFacade();

	/**
	 * Zone numbers, 1-based, that the panel reported as bypassed. Null means none are known, which
	 * isInhibitZone treats as not inhibited; handleStatusZonasAnuladas rebuilds the list and
	 * removeInhibitZonesCache discards it.
	 */
	private List<Integer> inhibitedZones;

	/**
	 * Holds the two partition statuses, the zone status list and the PGM statuses; the mobile and
	 * panel paths both read and overwrite it.
	 */
	protected IntelbrasCache intelbrasCache = new IntelbrasCache();


	protected boolean isInhibitZone(Integer zone) {
		if (inhibitedZones == null)
			return false;

		return inhibitedZones.contains(zone);
	}

	/**
	 * Creates the list on first use; adding the same zone twice keeps both entries.
	 */
	public void addInhibitZone(Integer zone) {
		if (inhibitedZones == null)
			inhibitedZones = new ArrayList<>();

		inhibitedZones.add(zone);
	}
	
	public IntelbrasCommandHandler(Intelbras2018Protocol intelbrasProtocol) {
		this.intelbrasProtocol = intelbrasProtocol;
	}
	
	/**
	 * Drops the central's connection from the protocol, then stores a communication-error message
	 * for it.
	 */
	public void erroComunicacao(Central central) {
		intelbrasProtocol.removeConnectionCentral(central);
		addMessageResponse(I18NUtils.getString(I18N_A_M.COMMUNICATION_ERROR), central);
	}
	
	/**
	 * The byte at lastCommandSent[len-6, len-4] picks the branch. For a sent "5A", an 8-character
	 * frame is an error reply and a longer one is a status dump. Otherwise only the exact frame
	 * "02E9FEEA" counts as success, and earlier bytes of the sent command decide between PGM,
	 * bypass and arm/disarm; any other frame goes to processError. Nothing happens when no command
	 * was sent, and every exception is logged and swallowed, including index errors from a sent
	 * command shorter than the offsets.
	 */
	public void handleMobileCommand(String frame) {
		try {
			String lastCommandSent = intelbrasProtocol.getLastCommandSent();
			if(lastCommandSent != null) {
				// The last four hex characters are skipped, so in a sent command ending "5A1234"
				// the selected byte is "5A".
				String sentCommand = lastCommandSent.substring(lastCommandSent.length() - 6, lastCommandSent.length() - 4);
				if("5A".equals(sentCommand)) {
					if(frame.length() == 8){
						processError(frame);
					}else{
						processMobileStatus(frame);
					}
				} else if("02E9FEEA".equals(frame)) {
					String commandType = lastCommandSent.substring(lastCommandSent.length() - 8, lastCommandSent.length() - 6);
					String commandNumber = lastCommandSent.substring(lastCommandSent.length() - 6, lastCommandSent.length() - 4);
					// Three single-byte fields sit just before the trailing four hex characters:
					// "50" at len-10 flags a PGM command, the command type is at len-8 and the
					// command number at len-6.
					boolean isPgm = "50".equals(lastCommandSent.substring(lastCommandSent.length() - 10, lastCommandSent.length() - 8));
					// A non-PGM sent command of 36 or more hex characters is taken as a bypass
					// command carrying a zone mask; a shorter one is arm/disarm.
					if(isPgm)
						handlePgmMobileCommand(commandType, commandNumber);
					else if(lastCommandSent.length() >= 36)
						handleInhibitZoneMobile(lastCommandSent);
					else
						handleArmDisarmMobileCommand(commandType, commandNumber);
				} else {
					processError(frame);
				}
			}
		} catch (Exception e) {
			LOGGER.error("2018.handleMobileCommand: ", e);
		}
	}
	
	/**
	 * The 16 hex characters before the trailing four are an 8-byte bypass mask, and only its first
	 * 48 bits after orderZones are applied. Each of the first 48 cached zones is set inhibited per
	 * its bit, not opened, and worked. The status zone cache must already hold at least 48
	 * entries, or get(i) throws. Afterwards the protocol's next command is sent.
	 */
	public void handleInhibitZoneMobile(String lastCommandSent) throws Exception {
		String zones = lastCommandSent.substring(lastCommandSent.length() - 20, lastCommandSent.length() - 4);
		String commandZones = orderZones(zones);
		for(int i = 0; i < 48; i ++){		
			getIntelbrasCache().getStatusZoneCache().get(i).setInhibited(commandZones.charAt(i) == '1');
			getIntelbrasCache().getStatusZoneCache().get(i).setOpened(false);
			getIntelbrasCache().getStatusZoneCache().get(i).setWorked(true);
		}
		
		GPRSReceptedData data = new GPRSReceptedData();
		data.setMessage(intelbrasProtocol.getNextCommandToSend());
		
		intelbrasProtocol.send(data);
	}

	/**
	 * Type "41" sets status 1 and type "44" sets status 0, on partition 1 when the number is "41"
	 * and on partition 2 otherwise. Any other type sets both partitions to 1 for number "41" and
	 * to 0 for any other number. The response then carries the aggregate, both cached partitions
	 * and the zone cache.
	 */
	private void handleArmDisarmMobileCommand(String commandType, String commandNumber) throws Exception {
		if("41".equals(commandType)) {
			if("41".equals(commandNumber)) {
				getIntelbrasCache().getPartition1().setStatus(1);
			}else {
				getIntelbrasCache().getPartition2().setStatus(1);
			}
		} else if("44".equals(commandType)) {
			if("41".equals(commandNumber)) {
				getIntelbrasCache().getPartition1().setStatus(0);
			}else {
				getIntelbrasCache().getPartition2().setStatus(0);
			}
		} else {
			if("41".equals(commandNumber)) {
				getIntelbrasCache().getPartition1().setStatus(1);
				getIntelbrasCache().getPartition2().setStatus(1);
			}else {
				getIntelbrasCache().getPartition1().setStatus(0);
				getIntelbrasCache().getPartition2().setStatus(0);
			}
		}
		
		// The aggregate entry has id -1 and is 1 only when both partitions are 1; for example,
		// statuses 1 and 0 give 0.
		PartitionStatus p = new PartitionStatus(-1, getIntelbrasCache().getPartition1().getStatus() == 1 && getIntelbrasCache().getPartition2().getStatus() == 1 ? 1 : 0);
		p.setName("central_complete");
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(intelbrasProtocol.getCentrals(), 
				Arrays.asList(p, getIntelbrasCache().getPartition1(), getIntelbrasCache().getPartition2()), 
				new MySecurityCommandType[]{MySecurityCommandType.STATUS, MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE},
				ReceptorType.INTELBRAS,
				getIntelbrasCache().getStatusZoneCache());
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);		
	}
	
	/**
	 * Type "4C" activates (status 1) and any other type deactivates (0). Number "31" selects the
	 * first cached PGM and any other number the second, so the PGM cache must already hold two
	 * entries, such as processMobileStatus creates.
	 */
	private void handlePgmMobileCommand(String commandType, String commandNumber) throws Exception {
		boolean activate = "4C".equals(commandType);
		
		if("31".equals(commandNumber))
			getIntelbrasCache().getStatusPgmCache().get(0).setStatus(activate ? 1 : 0);
		else
			getIntelbrasCache().getStatusPgmCache().get(1).setStatus(activate ? 1 : 0);
		
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(intelbrasProtocol.getCentrals(), getIntelbrasCache().getStatusPgmCache(), 
				new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE},
				ReceptorType.INTELBRAS);

		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * Reads two hex digits per character, so "4142" gives "AB". An odd-length input throws on the
	 * last substring, and non-hex digits throw NumberFormatException.
	 */
	public String hexToAscii(String hexStr) {
		  StringBuilder output = new StringBuilder("");
		   
		  for (int i = 0; i < hexStr.length(); i+=2) {
		   String str = hexStr.substring(i, i+2);
		   output.append((char)Integer.parseInt(str, 16));
		  }
		   
		  return output.toString();
	}
	
	/**
	 * The error code is the byte just before the last one. For the 8-character frame "0102E403" it
	 * is "E4", which maps to "opened_zones". The response carries an empty partition list and only
	 * the error key.
	 */
	public void processError(String frame) throws Exception {
		String error = getMobileError(frame.substring(frame.length() - 4, frame.length() - 2));
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(intelbrasProtocol.getCentrals(), 
							new ArrayList<PartitionStatus>(), 
							new MySecurityCommandType[]{MySecurityCommandType.STATUS, MySecurityCommandType.PGM_STATUS}, 
							ReceptorType.INTELBRAS);
		
		mySecurityResponse.setError(error);
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}
	
	/**
	 * Maps a two-hex-digit code to a response key. "FE" and "E1" share "wrong_password", and
	 * matching is case-sensitive, so "e4" falls to "unknown_error".
	 */
	public String getMobileError(String error) {
		switch(error){
		case "FE":
			return "wrong_password";
		case "E0":
			return "unknown_data";
		case "E1":
			return "wrong_password";
		case "E2":
			return "invalid_command";
		case "E3":
			return "central_not_partitioned";
		case "E4":
			return "opened_zones";
		case "E5":
			return "deprecated_command";
		case "E6":
			return "without_permission_to_bypass";
		case "E7":
			return "without_permission_to_disarm";
		case "E8":
			return "bypass_not_permitted_with_central_armed";
		default:
			return "unknown_error";
		}
	}
	
	/**
	 * Drops the first four and last two hex characters of the frame, then slices the rest by
	 * Package offsets. The opened, violated and bypassed masks each cover 48 zones after
	 * orderZones. New zone, partition and PGM caches replace the old ones before two responses are
	 * pushed: partitions with zones first, then PGMs. A frame too short for any offset throws to
	 * the caller, which logs it.
	 */
	public void processMobileStatus(String frame) {
		String response = frame.substring(4, frame.length() - 2);
		String openedZones = orderZones(Package.OPENED_ZONES.cropResponse(response));
		String violatedZones = orderZones(Package.VIOLATED_ZONES.cropResponse(response));
		String bypassedZones = orderZones(Package.BYPASSED_ZONES.cropResponse(response));
		
		String partitionsStatus = Utils.hexToBinary(Package.PARTITIONS.cropResponse(response));
		List<PartitionStatus> partitions = new ArrayList<>();
		
		// With eight binary digits per byte, index 7 is the lowest bit and gives partition 1, and
		// index 6 gives partition 2. For example, byte "02" becomes "00000010", so partition 1 is
		// 0 and partition 2 is 1.
		PartitionStatus p1 = new PartitionStatus(1, partitionsStatus.charAt(7) == '1' ? 1 : 0);
        PartitionStatus p2 = new PartitionStatus(2, partitionsStatus.charAt(6) == '1' ? 1 : 0);
        PartitionStatus p = new PartitionStatus(-1, p1.getStatus() == 1 && p2.getStatus() == 1 ? 1 : 0);
        p.setName("central_complete");
        
        partitions.add(p);
        partitions.add(p1);
        partitions.add(p2);
        
		List<GPRSZone> zones = new ArrayList<>();
		for(int i = 0; i < 48; i ++){
			GPRSZone zone = new GPRSZone();
			zone.setNumber(i + 1);
			zone.setOpened(openedZones.charAt(i) == '1');
			zone.setTriggered(violatedZones.charAt(i) == '1');
			zone.setInhibited(bypassedZones.charAt(i) == '1');
			
			zones.add(zone);
		}
		
		// Replaces the previous zone list with the newly built zones, so flags set on the old
		// GPRSZone objects are not reused.
		getIntelbrasCache().setStatusZoneCache(zones);
		getIntelbrasCache().setPartitionCache2018(p1, p2);

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(intelbrasProtocol.getCentrals(), 
				partitions,
				new MySecurityCommandType[]{MySecurityCommandType.STATUS, MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE}, 
				ReceptorType.INTELBRAS,
				getIntelbrasCache().getStatusZoneCache());
		
		// PGM 1 and PGM 2 come from indices 1 and 2 of the PGM byte's binary string, through
		// getPgmStatus.
		String pgms = Utils.hexToBinary(Package.PGMS.cropResponse(response));
		List<PgmStatus> pgmsStatus = new ArrayList<>();
		pgmsStatus.add(new PgmStatus(1, getPgmStatus(pgms, 1)));
		pgmsStatus.add(new PgmStatus(2, getPgmStatus(pgms, 2)));
		getIntelbrasCache().setStatusPgmCache(pgmsStatus);
		MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(intelbrasProtocol.getCentrals(), pgmsStatus, 
								new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE},
								ReceptorType.INTELBRAS);
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityPgmResponse);
	}
	
	/**
	 * The position is used directly as a string index, so processMobileStatus reads index 1 for
	 * PGM 1 and index 2 for PGM 2.
	 */
	public int getPgmStatus(String pgms, int position) {
		return pgms.charAt(position) == '1' ? 1 : 0;
	}
	
	/**
	 * Reverses the bits within each byte so that the first character is the lowest zone. For
	 * example, hex "01" gives binary "00000001", which becomes "10000000", making zone 1 set. The
	 * loop runs zones.length()/2 times and takes 8 digits per byte, so it relies on hexToBinary
	 * giving exactly eight digits per hex pair; a trailing odd hex digit is ignored.
	 */
	public String orderZones(String zones) {
		String zonesBinary = Utils.hexToBinary(zones);
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < (zones.length()/2); i++) {
			StringBuilder auxBuilder = new StringBuilder();
			auxBuilder.append(zonesBinary.substring(i*8,(i*8)+8)).reverse();
			builder.append(auxBuilder.toString());
		}
		
		return builder.toString();
	}
	
	/**
	 * The protocol's queue consumes every reply first, and its result, held in finished, controls
	 * what follows. While it is false, only command bytes 0x50, 0x53, 0x90, 0x92, 0x9B and 0x9D
	 * (80, 83, 144, 146, 155 and 157 decimal) are handled, and others are dropped. cmd must be
	 * valid hex, or Integer.valueOf throws.
	 */
	public void handle(String cmd, String data, final Central central) {
		boolean finished = intelbrasProtocol.processQueue(data);

		Integer cmdType = Integer.valueOf(cmd, 16);

		boolean shouldContinue = 80 == cmdType || 83 == cmdType || 144 == cmdType || 146 == cmdType || 155 == cmdType || 157 == cmdType;

		if (!finished && !shouldContinue)
			return;

		// Cases that return (0x50, 0x53, 0x90 and 0x95) never reach finalizeConnection, even when
		// finished is true; the cases that break finalize only when finished is true.
		switch (cmdType) {
		case 0x50:
			handleVerificarSenhaCorreta(central);
			return;
		case 0x53:
			handleVerificarSenhaIncorreta(central);
			return;
		case 0x90:
			handleRefreshConexao(central);
			return;
		case 0x92:
			handleParticaoCentral(data);
			break;
		case 0x94:
			handleStatusProblemas(data, central);
			break;
		case 0x95:
			handleFinalizarConexao(data, central);
			return;
		case 0x96:
			handleTrocarEstadoCentral(data, central);
			break;
		case 0x97:
			handleStatusGeral(data, central);
			break;
		case 0x98:
			handleAjustarDataHora(data, central);
			break;
		case 0x99:
			handleControlarPGMSirene(data, central);
			break;
		case 0x9b:
			handleAnularZonas(data, central);
			break;
		case 0x9c:
			handleLimparMemoriaZonasVioladas(central);
			break;
		case 0x9d:
			handleStatusZonasAnuladas(data, central);
			break;
		case 0x9e:
			handleAcionamentoPGMs(central);
			break;
		default:
			/* Do nothing. */
			break;
		}

		if (finished)
			finalizeConnection(central);
	}

	/**
	 * Failures are logged and not rethrown, so handle never propagates them.
	 */
	protected void finalizeConnection(final Central central) {
		try {
			intelbrasProtocol.generateFinalizaConexaoEvent(central);
		} catch (Exception e) {
			LOGGER.error("Error while finalizing Intelbras command connection", e);
		}
	}

	/**
	 * Removes the central's connection and sends its queued commands. Only ProcessEventException
	 * becomes a stored error message; other runtime exceptions propagate.
	 */
	protected void handleVerificarSenhaCorreta(final Central central) {
		try {
			intelbrasProtocol.removeConnectionCentral(central);
			intelbrasProtocol.sendCommands(central);
		} catch (ProcessEventException ex) {
			addMessageResponse(I18NUtils.getString(I18N_A_M.ERROR_SENDING_COMMANDS), central);
		}
	}

	/**
	 * Discards both the connection and the queued commands for the central before storing the
	 * password-failure message.
	 */
	private void handleVerificarSenhaIncorreta(final Central central) {
		intelbrasProtocol.removeConnectionCentral(central);
		intelbrasProtocol.clearCommands(central);
		addMessageResponse(I18NUtils.getString(I18N_N_Z.UNABLE_CONNECT_VERIFY_PASSWORD), central);
	}

	private void handleRefreshConexao(final Central central) {
		/* Do nothing. */
	}

	/**
	 * Index 7 of the binary sets the partitioned flag, which later decides whether
	 * handlePartitionStatus and getPartitionsStatus list the two partitions separately. When a
	 * command queue exists, the reply is marked as received and the queue's next command is sent;
	 * send failures are only logged.
	 */
	private void handleParticaoCentral(final String data) {
		final String b = Utils.hexToBinary(data);
		intelbrasProtocol.setPartitioned(b.charAt(7) == '1');
		
		if (intelbrasProtocol.getIntelbrasCommandQueue() != null) {
			try {
				intelbrasProtocol.getIntelbrasCommandQueue().setResponseReceived(true);
				intelbrasProtocol.send(intelbrasProtocol.getIntelbrasCommandQueue().getCommandToSend());
			} catch (Exception e) {
				LOGGER.error("IntelbrasCommandHandler.handleParticaoCentral: " + LogUtils.getExceptionMessage(e));
			}
		}

		LOGGER.info("Status de particionamento do painel: " + intelbrasProtocol.isPartitioned());
	}

	/**
	 * Only the reply "48" stores the success message; every other value stores the error message.
	 */
	private void handleFinalizarConexao(final String data, final Central central) {
		if (data.equals("48")) {
			addMessageResponse(I18NUtils.getString(I18N_A_M.CONNECTION_TERMINATED_SUCCESSFULLY), central);
		} else {
			addMessageResponse(I18NUtils.getString(I18N_A_M.ERROR_FINALIZE_CONNECTION), central);
		}
	}

	/**
	 * Adds one line per set problem bit, treating the binary as consecutive 8-character bytes
	 * numbered from 1. The binary must reach index 119 (15 bytes), or charAt throws.
	 */
	protected void handleStatusProblemas(final String data, final Central central) {
		final String b = Utils.hexToBinary(data);
		final StringBuilder msg = new StringBuilder();

		getMessageForByte1(msg, b);

		getMessageForByte2(msg, b);

		// In byte 4, index 27 is the keyboard 1 tamper, down to index 24 for keyboard 4.
		msg.append(b.charAt(27) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_1) + BARRA_N : "");
		msg.append(b.charAt(26) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_2) + BARRA_N : "");
		msg.append(b.charAt(25) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_3) + BARRA_N : "");
		msg.append(b.charAt(24) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_4) + BARRA_N : "");

		getMessageForByte5(msg, b);

		// Low-battery bits span bytes 6 to 8 (indices 40-63). i takes 47, 55 and 63, and i - j
		// walks each byte from its lowest bit, so index 47 is labelled zone 25 and index 56 zone
		// 48.
		int num = 25;
		for (int i = 47; i != 71; i += 8) {
			for (int j = 0; j < 8; j++) {
				if (b.charAt(i - j) == '1')
					msg.append(HIFEN).append(I18NUtils.getString("LOW_BATTERY_ZONE_SENSOR")).append(" ").append(num)
							.append(BARRA_N);
				num++;
			}
		}

		// Byte 12 (indices 88-95) gives tampers for zones 1-8, starting from index 95; the next
		// loop labels byte 13 (indices 96-103) as zones 11-18.
		num = 1;
		for (int i = 95; i != 87; i--) {
			if (b.charAt(i) == '1')
				msg.append(HIFEN).append(I18NUtils.getString(I18N_N_Z.ZONE_TAMPER)).append(" ").append(num)
						.append(BARRA_N);
			num++;
		}

		num = 11;
		for (int i = 103; i != 95; i--) {
			if (b.charAt(i) == '1')
				msg.append(HIFEN).append(I18NUtils.getString(I18N_N_Z.ZONE_TAMPER)).append(" ").append(num)
						.append(BARRA_N);
			num++;
		}

		// Bytes 14 and 15 (indices 104-119) do the same for short circuits, again numbered 1-8 and
		// 11-18.
		num = 1;
		for (int i = 111; i != 103; i--) {
			if (b.charAt(i) == '1')
				msg.append(HIFEN).append(I18NUtils.getString(I18N_N_Z.SHORT_CIRCUIT_IN_ZONE)).append(" ").append(num)
						.append(BARRA_N);
			num++;
		}

		num = 11;
		for (int i = 119; i != 111; i--) {
			if (b.charAt(i) == '1')
				msg.append(HIFEN).append(I18NUtils.getString(I18N_N_Z.SHORT_CIRCUIT_IN_ZONE)).append(" ").append(num)
						.append(BARRA_N);
			num++;
		}

		validateAndAddMessageResponse(msg, central);
	}

	/**
	 * Every line from the builders ends with BARRA_N, so substring(0, length - 1) removes only the
	 * final newline before the problems header is added. An empty builder stores the no-problem
	 * message instead.
	 */
	protected void validateAndAddMessageResponse(final StringBuilder msg, final Central central) {
		if (msg.length() > 0) {
			addMessageResponse(I18NUtils.getString(I18N_N_Z.PROBLEMS_COLON) + BARRA_N + msg.substring(0, msg.length() - 1), central);
		} else {
			addMessageResponse(I18NUtils.getString(I18N_N_Z.NO_PROBLEM_DETECTED), central);
		}
	}

	/**
	 * Byte 5 uses indices 39 down to 36; indices 32-35 are not read.
	 */
	protected void getMessageForByte5(final StringBuilder msg, final String b) {
		msg.append(b.charAt(39) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.WIRE_CUT_OF_THE_BUZZER) + BARRA_N : "");
		msg.append(b.charAt(38) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.SHORT_CIRCUIT_WIRE_BUZZER) + BARRA_N : "");
		msg.append(b.charAt(37) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.PHONE_LINE_CUT) + BARRA_N : "");
		msg.append(b.charAt(36) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.FAILURE_TO_COMMUNICATE_EVENT) + BARRA_N : "");
	}

	/**
	 * Byte 1 uses indices 7 down to 3, with index 7 as the lowest bit; indices 0-2 are not read.
	 */
	protected void getMessageForByte1(final StringBuilder msg, final String b) {
		msg.append(b.charAt(7) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.LACK_OF_POWER_GRID) + BARRA_N : "");
		msg.append(b.charAt(6) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.LOW_BATTERY) + BARRA_N : "");
		msg.append(b.charAt(5) == '1'
				? HIFEN + I18NUtils.getString(I18N_A_M.BATTERY_ABSENT_OR_REVERSED) + BARRA_N
				: "");
		msg.append(b.charAt(4) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.BATTERY_SHORTED) + BARRA_N : "");
		msg.append(b.charAt(3) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.OVERLOAD_AT_AUXILIARY_OUTPUT) + BARRA_N : "");
	}

	/**
	 * Byte 2 maps index 15 to 12 to keyboard problems 1-4 and index 11 to 8 to receiver problems
	 * 1-4.
	 */
	protected void getMessageForByte2(final StringBuilder msg, final String b) {
		msg.append(b.charAt(15) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_PROBLEM_1) + BARRA_N : "");
		msg.append(b.charAt(14) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_PROBLEM_2) + BARRA_N : "");
		msg.append(b.charAt(13) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_PROBLEM_3) + BARRA_N : "");
		msg.append(b.charAt(12) == '1' ? HIFEN + I18NUtils.getString(I18N_A_M.KEYBOARD_PROBLEM_4) + BARRA_N : "");
		msg.append(b.charAt(11) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.RECEIVER_PROBLEM_1) + BARRA_N : "");
		msg.append(b.charAt(10) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.RECEIVER_PROBLEM_2) + BARRA_N : "");
		msg.append(b.charAt(9) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.RECEIVER_PROBLEM_3) + BARRA_N : "");
		msg.append(b.charAt(8) == '1' ? HIFEN + I18NUtils.getString(I18N_N_Z.RECEIVER_PROBLEM_4) + BARRA_N : "");
	}

	/**
	 * The reply, parsed as hex, selects the text and the partition statuses: 0 means both off, 1
	 * only A, 2 only B and 3 both. Values 128-130 and any other value set status 2 as a failure
	 * marker. For example, "81" is 129, so both partitions get 2 and partition B carries its own
	 * text key.
	 */
	protected void handleTrocarEstadoCentral(String data, Central central) {
		StringBuilder msg = new StringBuilder();

		List<PartitionStatus> partitionsStatus = new ArrayList<>();

		Integer statusCommand = Integer.valueOf(data, 16);

		PartitionStatus p1;
		PartitionStatus p2;
		
		switch (statusCommand) {
		case 0:
			msg.append(I18NUtils.getString(I18N_A_M.ACCOUNT_IS_DISABLED));
			// Only a full disarm clears bypass flags, and removeTrueInhibitZoneFromCache skips
			// even that when the queued original command was a bypass.
			removeTrueInhibitZoneFromCache();
			p1 = new PartitionStatus(1, 0);
			p2 = new PartitionStatus(2, 0);
			break;
		case 1:
			msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_A_IS_ENABLED));
			p1 = new PartitionStatus(1, 1);
			p2 = new PartitionStatus(2, 0);
			break;
		case 2:
			msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_B_IS_ENABLED));
			p1 = new PartitionStatus(1, 0);
			p2 = new PartitionStatus(2, 1);
			break;
		case 3:
			msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_A_AND_B_ARE_ENABLED));
			p1 = new PartitionStatus(1, 1);
			p2 = new PartitionStatus(2, 1);
			break;
		case 128:
			msg.append(I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
			p1 = new PartitionStatus(1, 2);
			p2 = new PartitionStatus(2, 2);
			break;
		case 129:
			msg.append(I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES_PARTITION_B));
			p1 = new PartitionStatus(1, 2);

			p2 = new PartitionStatus(2, 2, I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES_PARTITION_B.toString());
			break;
		case 130:
			msg.append(I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES_PARTITION_A));
			p1 = new PartitionStatus(1, 2, I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES_PARTITION_A.toString());

			p2 = new PartitionStatus(2, 2);
			break;
		default:
			msg.append(I18NUtils.getString(I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE));
			p1 = new PartitionStatus(1, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());

			p2 = new PartitionStatus(2, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
		}
		
		// Must run before the aggregate and the cache update. It replaces status 2 with the cached
		// status, or with -1 when no cache entry exists, so status 2 is never written into the
		// cache.
		handleWithPartitionFail(p1, p2);

		handlePartitionStatus(p1, p2, partitionsStatus);
		
		updateCacheWithStatus(p1, intelbrasCache.getPartition1());
		updateCacheWithStatus(p2, intelbrasCache.getPartition2());
		
		handleMySecurityCommandResponse(msg, partitionsStatus, ReceptorType.INTELBRAS);

		addMessageResponse(msg.toString(), central);
	}

	/**
	 * Skips a null cache entry, so no partition is created here.
	 */
	protected void updateCacheWithStatus(PartitionStatus partition, PartitionStatus partitionFromCache) {
		if (partitionFromCache != null)
			partitionFromCache.setStatus(partition.getStatus());
	}

	private void handleWithPartitionFail(PartitionStatus p1, PartitionStatus p2) {
		fixStatusToPartition(p1, intelbrasCache.getPartition1());
		fixStatusToPartition(p2, intelbrasCache.getPartition2());
	}

	/**
	 * The zone cache is used once. When present, its worked flags are updated and it is attached
	 * to the response, then both the cache and the protocol's original queued command are cleared.
	 * The next state reply therefore carries no zones until a status reply rebuilds them.
	 */
	protected void handleMySecurityCommandResponse(StringBuilder msg, List<PartitionStatus> partitionsStatus,
			ReceptorType receptorType) {
		LOGGER.debug("Resposta do comando Trocar Status da Central (Arme/Desarme): " + msg.toString());
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(intelbrasProtocol.getCentrals(), 
				partitionsStatus, 
				new MySecurityCommandType[]{MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE}, 
				receptorType);
		
		if (intelbrasCache.hasStatusZoneCache()) {
			updateWorkedIfOriginalCommandIsFromQueue();
			mySecurityResponse.setZones(intelbrasCache.getStatusZoneCache());
			removeStatusZoneCache();
			intelbrasProtocol.setOriginalCommandFromQueue(null);
		}
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	/**
	 * When the queued original command was a bypass, marks as worked each cached zone whose number
	 * appears in inhibitedZones; numbers with no matching zone are ignored. Zone numbers are
	 * compared as int values.
	 */
	protected void updateWorkedIfOriginalCommandIsFromQueue() {
		if (inhibitedZones == null || intelbrasCache.getStatusZoneCache() == null) {
			return;
		}
		
		if (isInhibitCommandFromQueue()) {
			for (Integer zoneNumber : inhibitedZones) {
				for (GPRSZone zone : intelbrasCache.getStatusZoneCache()) {
					if (zone.getNumber() == zoneNumber.intValue()) {
						zone.setWorked(Boolean.TRUE);
						break;
					}
				}
			}
		}
	}

	/**
	 * Returns false when no original command is recorded and true only for INHIBT_ARM_ZONE.
	 */
	protected boolean isInhibitCommandFromQueue() {
		MySecurityCommandType originalCommandFromQueue = intelbrasProtocol.getOriginalCommandFromQueue();
		if (originalCommandFromQueue == null) {
			return false;
		}
		
		return MySecurityCommandType.INHIBT_ARM_ZONE.equals(originalCommandFromQueue);
	}
	
	/**
	 * Always adds the aggregate (id -1). The individual partitions are added only when the panel
	 * reported itself partitioned, so an unpartitioned panel yields a one-entry list.
	 */
	protected void handlePartitionStatus(PartitionStatus p1, PartitionStatus p2, List<PartitionStatus> partitionsStatus) {
		PartitionStatus p = new PartitionStatus(-1, p1.getStatus() == 1 && p2.getStatus() == 1 ? 1 : 0);
		p.setName("central_complete");
		
		partitionsStatus.add(p);
		
		if(intelbrasProtocol.isPartitioned()) {
			partitionsStatus.add(p1);
			partitionsStatus.add(p2);
		}
	}

	/**
	 * Pushes the command response before the text message, and building it rebuilds the zone cache
	 * through getZonesWithInformationFromResponse. b.substring(22, 24) is the partition pair in
	 * byte 3: index 23 is partition 1 and index 22 is partition 2.
	 */
	protected void handleStatusGeral(String data, Central central) {
		String b = Utils.hexToBinary(data);
		StringBuilder msg = new StringBuilder();
		
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(intelbrasProtocol.getCentrals(),
				getPartitionsStatus(b.substring(22, 24)), 
				new MySecurityCommandType[]{MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE}, 
				ReceptorType.INTELBRAS, 
				getZonesWithInformationFromResponse(b));
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		
		handleStatusGeralBytes(msg, data, b, central);
	}

	protected void handleStatusGeralBytes(StringBuilder msg, String data, String b, Central central)
			throws NumberFormatException {		
		getMessageStatusGeralForByte1(msg, data);
		
		getMessageStatusGeralForByte2(msg, data);
		
		getMessageStatusGeralByte3PartitionA(msg, b);
		
		getMessageStatusGeralByte3PartitionB(msg, b);
		
		getMessageStatusGeralByte4To15(msg, b);
		
		// Supply and battery voltages are 16-bit values at hex offsets 32-35 and 36-39, scaled by
		// 0.01492 V per unit; for example, "0320" is 800, about 11.94 V. The resulting double is
		// appended without rounding.
		msg.append(I18NUtils.getString(I18N_N_Z.SUPPLY_VOLTAGE_COLON)).append(" ").append((Integer.valueOf(data.substring(32, 36), 16) * 0.01492))
				.append(" V\n");
		msg.append(I18NUtils.getString(I18N_A_M.BATTERY_VOLTAGE_COLON)).append(" ")
				.append((Integer.valueOf(data.substring(36, 40), 16) * 0.01492)).append(" V\n");

		// The three date fields come from hex offsets 44, 46 and 48, in that printed order, and
		// the time from 40 and 42. Each byte is converted by Utils.hexToDec with width 2, and the
		// year gets a fixed "20" prefix.
		msg.append(I18NUtils.getString(I18N_A_M.DATE_COLON)).append(" ").append(Utils.hexToDec(data.substring(44, 46), 2))
				.append("/").append(Utils.hexToDec(data.substring(46, 48), 2)).append("/").append("20").append(Utils.hexToDec(data.substring(48, 50), 2));
		msg.append(BARRA_N);
		msg.append(I18NUtils.getString(I18N_A_M.HOUR_COLON)).append(" ").append(Utils.hexToDec(data.substring(40, 42), 2)).append(":")
				.append(Utils.hexToDec(data.substring(42, 44), 2));

		// A first byte of "1E" selects the fixed model name; any other value stores the localized
		// unknown text on the central.
		central.setIntelbrasModel(data.substring(0, 2).equals("1E") ? "AMT 2018 E/EG" : I18NUtils.getString(I18N_N_Z.UNKNOWN));
		addMessageResponse(msg.toString(), central);
	}

	/**
	 * Zones 1-48 come from six pairs of an open byte and a violated byte. i takes 31, 47 and so on
	 * up to 111, the open bit is at i - j, and its violated bit sits 8 positions later in the next
	 * byte. For example, zone 1 reads index 31 and 39, and zone 9 reads index 47 and 55.
	 */
	protected void getMessageStatusGeralByte4To15(final StringBuilder msg, final String b) {
		msg.append(I18NUtils.getString(I18N_N_Z.ZONES_COLON)).append(" ")
				.append(I18NUtils.getString(I18N_N_Z.OPEN_CLOSED_VIOLATED_OK)).append(BARRA_N);
		int numZona = 1;
		for (int i = 31; i != 127; i+=16) {
			for (int j = 0; j < 8; j++) {
				int index = i - j;
				msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(numZona++).append(": ");
				msg.append(b.charAt(index) == '1'
						? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE)
						: I18NUtils.getString(I18N_A_M.CLOSE_FEMALE));
				msg.append(" | ");
				msg.append(b.charAt(index + 8) == '1'
						? I18NUtils.getString(I18N_N_Z.VIOLATED)
						: I18NUtils.getString(I18N_N_Z.OK));
				msg.append(BARRA_N);
			}
		}
	}

	/**
	 * Partition B is index 22, the second-lowest bit of byte 3.
	 */
	protected void getMessageStatusGeralByte3PartitionB(final StringBuilder msg, final String b) {
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_B_STATUS_COLON)).append(" ").append(b.charAt(22) == '1'
				? I18NUtils.getString(I18N_A_M.ENABLED_FEMALE)
				: I18NUtils.getString(I18N_A_M.DISABLED_FEMALE));
		msg.append(BARRA_N);
	}

	/**
	 * Partition A is index 23, the lowest bit of byte 3.
	 */
	protected void getMessageStatusGeralByte3PartitionA(final StringBuilder msg, final String b) {
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_A_STATUS_COLON)).append(" ").append(b.charAt(23) == '1'
				? I18NUtils.getString(I18N_A_M.ENABLED_FEMALE)
				: I18NUtils.getString(I18N_A_M.DISABLED_FEMALE));
		msg.append(BARRA_N);
	}

	/**
	 * The firmware version is the two hex digits of byte 2 shown as major.minor, so data starting
	 * "1E21" gives "2.1".
	 */
	protected void getMessageStatusGeralForByte2(final StringBuilder msg, final String data) {
		msg.append(I18NUtils.getString(I18N_A_M.FIRMWARE_VERSION_COLON)).append(" ").append(data.substring(2, 3))
				.append(".").append(data.substring(3, 4));
		msg.append(BARRA_N);
	}

	protected void getMessageStatusGeralForByte1(final StringBuilder msg, final String data) {
		msg.append(I18NUtils.getString(I18N_A_M.ALARM_CENTRAL_MODEL_COLON)).append(" ").append(data.substring(0, 2)
				.equals("1E") ? "AMT 2018 E/EG" : I18NUtils.getString(I18N_N_Z.UNKNOWN));
		msg.append(BARRA_N);
	}

	/**
	 * Expects a two-character binary string: index 1 is partition 1 and index 0 is partition 2,
	 * and a non-digit throws NumberFormatException. The partition cache is refreshed only when the
	 * panel is partitioned; otherwise the cached partitions are left as they were.
	 */
	protected List<PartitionStatus> getPartitionsStatus(String binaryStatus) {
		int p1Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(1)));
		int p2Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(0)));

		PartitionStatus p = new PartitionStatus(-1, p1Status == 1 && p2Status == 1 ? 1 : 0);
		p.setName("central_complete");

		List<PartitionStatus> list = new ArrayList<>();
		list.add(p);

		if (intelbrasProtocol.isPartitioned()) {
			PartitionStatus p1 = new PartitionStatus(1, p1Status);
			PartitionStatus p2 = new PartitionStatus(2, p2Status);

			list.add(p1);
			list.add(p2);

			intelbrasCache.setPartitionCache2018(p1, p2);
		}

		return list;
	}

	/**
	 * Only the reply "54" stores the success message.
	 */
	private void handleAjustarDataHora(final String data, final Central central) {
		if (data.equals("54")) {
			addMessageResponse(I18NUtils.getString(I18N_A_M.DATE_ADJUSTED_SUCCESSFULLY), central);
		} else {
			addMessageResponse(I18NUtils.getString(I18N_A_M.ERROR_ADJUSTING_DATE), central);
		}
	}

	/**
	 * Indices 1, 2 and 5 of the reply byte's binary string are PGM 1, PGM 2 and the buzzer. This
	 * response goes only to the replying central, not to all centrals the protocol holds, and the
	 * PGM cache is not updated here.
	 */
	protected void handleControlarPGMSirene(final String data, Central central) {
		final String b = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();

		msg.append(I18NUtils.getString(I18N_N_Z.PGM_1_OUTPUT_COLON)).append(" ").append(b.charAt(1) == '1'
				? I18NUtils.getString(I18N_A_M.ENABLED)
				: I18NUtils.getString(I18N_A_M.DISABLED));

		msg.append(BARRA_N).append(I18NUtils.getString(I18N_N_Z.PGM_2_OUTPUT_COLON)).append(" ").append(b.charAt(2) == '1'
				? I18NUtils.getString(I18N_A_M.ENABLED)
				: I18NUtils.getString(I18N_A_M.DISABLED));

		msg.append(BARRA_N).append(I18NUtils.getString(I18N_A_M.BUZZER_COLON)).append(" ").append(b.charAt(5) == '1'
				? I18NUtils.getString(I18N_A_M.ENABLED)
				: I18NUtils.getString(I18N_A_M.DISABLED));

		List<PgmStatus> pgmStatus = new ArrayList<>();

		pgmStatus.add(new PgmStatus(1, b.charAt(1) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(2, b.charAt(2) == '0' ? 0 : 1));

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(Arrays.asList(central), pgmStatus, 
										new MySecurityCommandType[]{MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE}, 
										ReceptorType.INTELBRAS);
		
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

		addMessageResponse(msg.toString(), central);
	}

	/**
	 * On "42", the zones already recorded in inhibitedZones are applied to the zone cache. On any
	 * other reply the recorded list is dropped, so later status replies show no zone as bypassed.
	 */
	private void handleAnularZonas(final String data, final Central central) {
		if (data.equals("42")) {
			addMessageResponse(I18NUtils.getString(I18N_N_Z.ZONES_VOIDED_SUCCESSFULLY), central);
			updateStatusZoneCacheWithInhibtedZone();
		} else {
			removeInhibitZonesCache();
			addMessageResponse(I18NUtils.getString(I18N_A_M.ERROR_VOID_ZONES), central);
		}
	}

	/**
	 * Rebuilds inhibitedZones from six bytes (indices 0-47), each walked from its lowest bit, so
	 * index 7 is zone 1 and index 40 is zone 48. Clearing the list first removes zones that are no
	 * longer bypassed.
	 */
	protected void handleStatusZonasAnuladas(final String data, final Central central) {
		final String b = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();
		int num = 1;

		removeInhibitZonesCache();
		
		for (int i = 7; i != 55; i += 8) {
			for (int j = 0; j < 8; j++) {
				boolean isInhibit = b.charAt(i - j) == '1';
				if (isInhibit) {
					addInhibitZone(num);
				}
				
				msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(num++).append(": ").append(isInhibit ? I18NUtils.getString(I18N_N_Z.VOIDED) : I18NUtils.getString(I18N_A_M.ACTIVE));
				msg.append(BARRA_N);
			}
		}

		// The loop always writes 48 lines, so the builder is never empty and this removes only the
		// trailing newline.
		msg.delete(msg.length() - 1, msg.length());
		addMessageResponse(msg.toString(), central);
	}
	
	/**
	 * Setting the list to null makes isInhibitZone return false until addInhibitZone creates a new
	 * list.
	 */
	public void removeInhibitZonesCache() {
		inhibitedZones = null;
	}

	private void handleLimparMemoriaZonasVioladas(final Central central) {
		addMessageResponse(I18NUtils.getString(I18N_A_M.MEMORY_VIOLATED_ZONES_CLEARED), central);
	}

	/**
	 * Prefixes the text with the current time and the central's company id, account id and
	 * partition. It then stores the text with the customer id and receptor type; storage failures
	 * are only logged, so callers are not told of them.
	 */
	public void addMessageResponse(final CharSequence msg, final Central central) {
		final StringBuilder header = new StringBuilder(DateUtils.nowToString());
		header.append(HIFEN).append(I18NUtils.getString(I18N_A_M.COMPANY_COLON)).append(" ");
		header.append(central.getIdCompany());
		header.append(" ").append(I18NUtils.getString(I18N_A_M.ACCOUNT_COLON)).append(" ");
		header.append(central.getId());
		header.append(" ").append(I18NUtils.getString(I18N_N_Z.PARTITION_COLON)).append(" ");
		header.append(central.getPartition());
		header.append(BARRA_N);

		final GPRSResponse response = new GPRSResponse();
		response.setCdCliente(central.getIdCustomer().intValue());
		response.setMensagem(header.toString() + msg);
		response.setTipoReceptora(ReceptorType.INTELBRAS.getValue());

		try {
			facade.insertGPRSResponse(response);
		} catch (Exception ex) {
			LOGGER.error("IntelbrasCommandHandler.addMessageResponse: " + LogUtils.getExceptionMessage(ex));
		}
	}

	/**
	 * Only logs; no message is stored for this reply.
	 */
	protected void handleAcionamentoPGMs(final Central central) {
		LOGGER.error("Command Response not supported for this model.");
	}
	
	/**
	 * Replaces the zone cache with 48 new zones decoded with the same byte-pair layout as
	 * getMessageStatusGeralByte4To15. Zones are added to the cache as they are built, so the
	 * returned list is the cache itself. The bypass flag comes from inhibitedZones, and a bypassed
	 * zone is also marked worked when the queued original command was a bypass.
	 */
	private List<GPRSZone> getZonesWithInformationFromResponse(String responseBinary) {
		intelbrasCache.setStatusZoneCache(new ArrayList<GPRSZone>(48));
		
		int numZona = 1;
		for (int i = 31; i < 127; i+=16) {
			for (int j = 0; j < 8; j++) {
				int index = i - j;
				GPRSZone zone = new GPRSZone(); 
				zone.setNumber(numZona++);
				
				intelbrasCache.getStatusZoneCache().add(zone);
				
				if(responseBinary.charAt(index) == '1') {
					zone.setOpened(Boolean.TRUE);
					zone.setClosed(Boolean.FALSE);
				} else {
					zone.setOpened(Boolean.FALSE);
					zone.setClosed(Boolean.TRUE);
				}
				
				if (isInhibitZone(zone.getNumber())) {
					if (isInhibitCommandFromQueue()) {
						zone.setWorked(Boolean.TRUE);
					}
					zone.setInhibited(Boolean.TRUE);
				} else {
					zone.setInhibited(Boolean.FALSE);
				}

				if(responseBinary.charAt(index + 8) == '1') zone.setTriggered(Boolean.TRUE);
				else zone.setTriggered(Boolean.FALSE);
			}
		}
		
		return intelbrasCache.getStatusZoneCache();
	}
	
	/**
	 * Clears the bypass flag on every cached zone and drops inhibitedZones. Both are kept when
	 * there is no zone cache or when the queued original command was a bypass.
	 */
	private void removeTrueInhibitZoneFromCache() {
		if (intelbrasCache.getStatusZoneCache() == null) {
			return;
		}
		if(MySecurityCommandType.INHIBT_ARM_ZONE.equals(intelbrasProtocol.getOriginalCommandFromQueue()))
			return;
		
		for (GPRSZone zone : intelbrasCache.getStatusZoneCache()) {
			zone.setInhibited(Boolean.FALSE);
		}
		
		removeInhibitZonesCache();
	}
	
	private void removeStatusZoneCache() {
		intelbrasCache.setStatusZoneCache(null);
	}
	
	/**
	 * Sets each cached zone's inhibited flag from its membership in inhibitedZones, and does
	 * nothing when either list is missing.
	 */
	private void updateStatusZoneCacheWithInhibtedZone() {
		if (intelbrasCache.getStatusZoneCache() == null || inhibitedZones == null) {
			return;
		}
		
		for (GPRSZone zone : intelbrasCache.getStatusZoneCache()) {
			if (inhibitedZones.contains(zone.getNumber())) {
				zone.setInhibited(Boolean.TRUE);
			} else {
				zone.setInhibited(Boolean.FALSE);
			}
		}
	}

	public IntelbrasCache getIntelbrasCache() {
		return intelbrasCache;
	}

	/**
	 * Status 2 marks a failed change and is replaced by the cached partition's status, or by -1
	 * when there is no cache entry; every other status passes through unchanged.
	 */
	protected void fixStatusToPartition(PartitionStatus partition, PartitionStatus partitionFromCache) {
		if (partition.getStatus() == 2) {
			if (partitionFromCache != null) {
				partition.setStatus(partitionFromCache.getStatus());
			} else {
				partition.setStatus(-1);
			}
		}
	}
	
	/**
	 * Hex-character ranges within the payload that processMobileStatus keeps after dropping the
	 * frame's first four and last two characters. Every two characters are one byte, so each zone
	 * mask spans six bytes, one bit per zone for 48 zones.
	 */
	private enum Package {
		OPENED_ZONES(0, 12),
		VIOLATED_ZONES(12, 24),
		BYPASSED_ZONES(24, 36),
		CONTROL_PARTITIONS(40, 42),
		PARTITIONS(42, 44),
		PGMS(74, 76);
		
		private int start;
		private int end;
		
		private Package(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		/**
		 * A payload shorter than end throws StringIndexOutOfBoundsException.
		 */
		public String cropResponse(String response) {
			return response.substring(start, end);
		}
	}
}
