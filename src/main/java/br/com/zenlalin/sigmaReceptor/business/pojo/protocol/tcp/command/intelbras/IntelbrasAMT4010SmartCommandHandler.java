/*
 * Decodes hex payloads returned by the alarm panel into localized status text and into partition,
 * zone and PGM lists that are published through mySecurityCommandFacade. Each handler converts the
 * payload with Utils.hexToBinary and reads single bits at fixed character indices, so every offset
 * here must match the frame layout exactly. Panel replies end in addMessageResponse for the given
 * Central. handleMobileCommand instead inspects the last command the protocol sent to decide
 * whether a mobile frame is a status report, an error or a confirmation to apply to the cache.
 * PGMs 1-3 read by handleControlarPGMSirene wait in a static map until the next general status
 * reply adds PGMs 4-19 and publishes them together.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.GPRSReceptedData;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras4010Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each handler receives the raw hex payload of one reply. State carried between replies lives in
 * the inherited cache and in the static PGM map below, so the order of replies matters.
 */
public class IntelbrasAMT4010SmartCommandHandler extends IntelbrasCommandHandler {

	/**
	 * Pending PGM 1-3 statuses keyed by customer id. handleControlarPGMSirene fills it and
	 * getMessageStatusGeralPGM4To19 removes the entry, so each entry is consumed by at most one
	 * general status reply. Being static, it is shared by every handler instance.
	 */
	private static final Map<Long, List<PgmStatus>> PGM_STATUSES_TO_MYSECURITY = new HashMap<Long, List<PgmStatus>>();

	public IntelbrasAMT4010SmartCommandHandler(Intelbras4010Protocol intelbras4010SmartProtocol) {
		super(intelbras4010SmartProtocol);
	}

	@Override
	protected void handleControlarPGMSirene(String data, Central central) {

		// Index 1, 2 and 3 of the bit string map to PGMs 1 to 3 and index 5 to the buzzer. Each is
		// reported as enabled when its character is '1'.
		String binary = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();

		msg.append(I18NUtils.getString(I18N_N_Z.PGM_1_OUTPUT_COLON)).append(" ")
				.append(binary.charAt(1) == '1' 
						? I18NUtils.getString(I18N_A_M.ENABLED)
						: I18NUtils.getString(I18N_A_M.DISABLED));

		msg.append("\n").append(I18NUtils.getString(I18N_N_Z.PGM_2_OUTPUT_COLON)).append(" ")
				.append(binary.charAt(2) == '1'
						?I18NUtils.getString(I18N_A_M.ENABLED) 
						:I18NUtils.getString(I18N_A_M.DISABLED));

		msg.append("\n").append(I18NUtils.getString(I18N_N_Z.PGM_3_OUTPUT_COLON)).append(" ")
				.append(binary.charAt(3) == '1' 
						?I18NUtils.getString(I18N_A_M.ENABLED) 
						:I18NUtils.getString(I18N_A_M.DISABLED));

		msg.append("\n").append(I18NUtils.getString(I18N_A_M.BUZZER_COLON)).append(" ")
				.append(binary.charAt(5) == '1' 
						?I18NUtils.getString(I18N_A_M.ENABLED) 
						:I18NUtils.getString(I18N_A_M.DISABLED));

		// Only PGMs 1 to 3 are known from this reply. They are parked for the general status
		// handler, which appends PGMs 4 to 19 and publishes the full list.
		final List<PgmStatus> pgmStatus = new ArrayList<PgmStatus>();
		pgmStatus.add(new PgmStatus(1, binary.charAt(1) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(2, binary.charAt(2) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(3, binary.charAt(3) == '0' ? 0 : 1));

		// The map entry is written before the general status is requested so that the reply finds
		// it. If the request throws, the error is logged and the entry stays until a later general
		// status reply for this customer removes it.
		try {
			PGM_STATUSES_TO_MYSECURITY.put(central.getIdCustomer(), pgmStatus);
			intelbrasProtocol.generateStatusGeralEvent(central);
		} catch (Exception e) {
			LOGGER.error("handleControlarPGMSirene - Problem to generate status command:", e);
		}

		// The text reply is sent even when the status request failed.
		super.addMessageResponse(msg.toString(), central);
	}

	@Override
	protected void handleStatusProblemas(String data, Central central) {

		String binary = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();

		// Sections are appended in a fixed order: single-byte problem flags first, then per-zone
		// lists for low battery, tamper and short circuit. validateAndAddMessageResponse receives
		// the finished builder.
		getMessageForByte1(msg, binary);
		getMessageForByte2(msg, binary);
		getMessageForByte3(msg, binary);
		getMessageForByte4(msg, binary);
		getMessageForByte5(msg, binary);

		getMessageForBytes6to11(binary, msg);
		getMessageForBytes12to19(binary, msg);
		getMessageForBytes20to27(binary, msg);

		super.validateAndAddMessageResponse(msg, central);
	}

	@Override
	protected void handleTrocarEstadoCentral(String data, Central central) {

		final StringBuilder msg = new StringBuilder();

		final List<PartitionStatus> partitionsStatus = new ArrayList<PartitionStatus>();

		PartitionStatus p1;
		PartitionStatus p2;
		PartitionStatus p3;
		PartitionStatus p4;

		// An unpartitioned panel reports one code for the whole panel, so the same status is
		// copied to all four partitions. Status 2 marks a refused or failed change.
		if (!intelbrasProtocol.isPartitioned()) {

			// The payload is parsed as one hex number; for example "0F" gives 15 and selects the
			// all-enabled case. Any code other than 0x00, 0x0F and 0x80 falls to the failure case.
			final Integer commandResponse = Integer.valueOf(data, 16);

			switch (commandResponse) {
			case 0x00:
				msg.append(I18NUtils.getString(I18N_A_M.ALL_DISABLED_PARTITIONS));
				p1 = new PartitionStatus(1, 0);
				p2 = new PartitionStatus(2, 0);
				p3 = new PartitionStatus(3, 0);
				p4 = new PartitionStatus(4, 0);
				break;
			case 0x0F:
				msg.append(I18NUtils.getString(I18N_A_M.ALL_ENABLED_PARTITIONS));
				p1 = new PartitionStatus(1, 1);
				p2 = new PartitionStatus(2, 1);
				p3 = new PartitionStatus(3, 1);
				p4 = new PartitionStatus(4, 1);
				break;
			case 0x80:
				msg.append(I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
				p1 = new PartitionStatus(1, 2);
				p2 = new PartitionStatus(2, 2);
				p3 = new PartitionStatus(3, 2);
				p4 = new PartitionStatus(4, 2);
				break;
			default:
				msg.append(I18NUtils.getString(I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE));
				p1 = new PartitionStatus(1, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p2 = new PartitionStatus(2, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p3 = new PartitionStatus(3, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p4 = new PartitionStatus(4, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				break;
			}

		} else {

			// For a partitioned panel, values 0 to 15 are a bit mask of partitions, 128 means open
			// zones prevented arming, and anything else is a failure.
			final String binaryStatus = Utils.hexToBinary(data);

			final Integer status = Integer.valueOf(data, 16);

			if (status >= 0 && status <= 15) {

				msg.append(getPartitionMessage(binaryStatus));

				// Partition 1 is the eighth character of the bit string and partition 4 the fifth.
				// For example, data "05" read as "00000101" gives partitions 1 and 3 status 1 and
				// partitions 2 and 4 status 0. Integer.valueOf of a single '0' or '1' yields that
				// digit.
				p1 = new PartitionStatus(1, Integer.valueOf(String.valueOf(binaryStatus.charAt(7))));
				p2 = new PartitionStatus(2, Integer.valueOf(String.valueOf(binaryStatus.charAt(6))));
				p3 = new PartitionStatus(3, Integer.valueOf(String.valueOf(binaryStatus.charAt(5))));
				p4 = new PartitionStatus(4, Integer.valueOf(String.valueOf(binaryStatus.charAt(4))));
			} else if (status == 128) {
				msg.append(I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
				p1 = new PartitionStatus(1, 2, I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
				p2 = new PartitionStatus(2, 2, I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
				p3 = new PartitionStatus(3, 2, I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
				p4 = new PartitionStatus(4, 2, I18NUtils.getString(I18N_N_Z.UNABLE_ENABLE_OPEN_ZONES));
			} else {
				msg.append(I18NUtils.getString(I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE));
				p1 = new PartitionStatus(1, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p2 = new PartitionStatus(2, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p3 = new PartitionStatus(3, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
				p4 = new PartitionStatus(4, 2, I18N_A_M.FAILED_CHANGE_ACCOUNT_STATE.toString());
			}
		}

		// Order matters here. Each new status goes through fixStatusToPartition with its cached
		// counterpart before the response list is built from it and before updateCacheWithStatus
		// overwrites the cache.
		handleWithPartitionFail(p1, p2, p3, p4);

		handlePartitionStatus(p1, p2, p3, p4, partitionsStatus);

		updateCacheWithStatus(p1, super.getIntelbrasCache().getPartition1());
		updateCacheWithStatus(p2, super.getIntelbrasCache().getPartition2());
		updateCacheWithStatus(p3, super.getIntelbrasCache().getPartition3());
		updateCacheWithStatus(p4, super.getIntelbrasCache().getPartition4());

		// The partition list carries the complete-panel entry first, and the four partitions only
		// when the panel is partitioned.
		super.handleMySecurityCommandResponse(msg, partitionsStatus, ReceptorType.INTELBRAS_4010SMART);

		super.addMessageResponse(msg.toString(), central);
	}

	@Override
	public void handleMobileCommand(String frame) {

		try {

			// The decision depends on the last command sent, so a frame arriving with no command
			// recorded is ignored.
			final String lastCommandSent = intelbrasProtocol.getLastCommandSent();

			if (lastCommandSent != null) {
				// The two hex characters just before the last four identify the sent command. When
				// they are "5B", an eight-character reply is treated as an error and any longer
				// one as a full status frame.
				final String sentCommand = lastCommandSent.substring(lastCommandSent.length() - 6,
						lastCommandSent.length() - 4);

				if ("5B".equals(sentCommand)) {

					if(frame.length() == 8)
						processError(frame);
					else
						processMobileStatus(frame);

				} else if ("02E9FEEA".equals(frame)) {

					// Only the exact frame 02E9FEEA leads to applying the last sent command
					// locally. The byte before the command number is its type, and the byte before
					// that marks a PGM command when it is "50".
					String commandType = lastCommandSent.substring(lastCommandSent.length() - 8,
							lastCommandSent.length() - 6);

					String commandNumber = lastCommandSent.substring(lastCommandSent.length() - 6,
							lastCommandSent.length() - 4);

					boolean isPgm = "50".equals(lastCommandSent.substring(lastCommandSent.length() - 10,
							lastCommandSent.length() - 8));

					// PGM commands are checked first. Otherwise a sent command of 36 or more
					// characters is taken as a zone inhibit command carrying a zone mask, and a
					// shorter one as arm or disarm.
					if(isPgm)
						handlePgmMobileCommand(commandNumber,commandType);
					else if(lastCommandSent.length() >= 36)
						handleInhibitZoneMobile(lastCommandSent);
					else	
						handleArmDisarmMobileCommand(commandType, commandNumber);
				} else {
					// Any other frame after a command other than "5B" is reported as an error
					// through processError.
					processError(frame);
				}
			}
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, including a StringIndexOutOfBoundsException
			// from a sent command shorter than ten characters.
			LOGGER.error("4010.handleMobileCommand: ", e);
		}
	}

	@Override
	public void handleInhibitZoneMobile(String lastCommandSent) throws Exception {
		// The zone mask is the sixteen hex characters before the last four of the sent command.
		// orderZones turns it into a string read one character per zone for 64 zones.
		String zones = lastCommandSent.substring(lastCommandSent.length() - 20,
				lastCommandSent.length() - 4);

		String commandZones = orderZones(zones);

		// Requires at least 64 entries in the zone cache. Each zone is marked worked and not
		// opened, with inhibition taken from the mask.
		for (int i = 0; i < 64; i++) {
			getIntelbrasCache().getStatusZoneCache().get(i).setInhibited(commandZones.charAt(i) == '1');
			getIntelbrasCache().getStatusZoneCache().get(i).setOpened(false);
			getIntelbrasCache().getStatusZoneCache().get(i).setWorked(true);
		}

		// After the cache update, the command returned by getNextCommandToSend is sent right away.
		GPRSReceptedData data = new GPRSReceptedData();
		data.setMessage(intelbrasProtocol.getNextCommandToSend());
		intelbrasProtocol.send(data);
	}

	/**
	 * Applies a confirmed arm or disarm command to the cached partitions. It then publishes
	 * partitions and zones taken from the cache rather than from a panel reply.
	 */
	private void handleArmDisarmMobileCommand(String commandType, String commandNumber) throws Exception {
		// commandType "41" sets the partition named by commandNumber to 1, and "44" sets it to 0.
		// For any other type, commandNumber "41" sets all four partitions to 1 and any other value
		// sets all four to 0.
		if ("41".equals(commandType))
			setPartitionStatus(commandNumber, 1);
		else if ("44".equals(commandType))
			setPartitionStatus(commandNumber, 0);
		else if ("41".equals(commandNumber))
			setPartitionStatus("all", 1);
		else
			setPartitionStatus("all", 0);

		// The complete-panel entry, id -1, is 1 only when all four cached partitions are 1; for
		// example, partitions 1,1,1,0 give 0.
		PartitionStatus completePartition = new PartitionStatus(-1,
				getIntelbrasCache().getPartition1().getStatus() == 1
						&& getIntelbrasCache().getPartition2().getStatus() == 1
						&& getIntelbrasCache().getPartition3().getStatus() == 1
						&& getIntelbrasCache().getPartition4().getStatus() == 1
								? 1 : 0);

		completePartition.setName("central_complete");

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(
				intelbrasProtocol.getCentrals(),
				Arrays.asList(completePartition, getIntelbrasCache().getPartition1(),
						getIntelbrasCache().getPartition2(), getIntelbrasCache().getPartition3(),
						getIntelbrasCache().getPartition4()),
				new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.ARM,
						MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE },
				ReceptorType.INTELBRAS_4010SMART,
				getIntelbrasCache().getStatusZoneCache());

		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	private void handlePgmMobileCommand(String commandNumber, String commandType) throws Exception {

		// The command number is hex and offset by 48. For example, "33" is 51, giving PGM 3 and
		// cache index 2; the PGM cache must already hold that index.
		Integer number = Integer.parseInt(commandNumber, 16) - 48;

		// Type "4C" activates the PGM and any other type deactivates it.
		boolean activate = "4C".equals(commandType);

		getIntelbrasCache().getStatusPgmCache().get(number - 1).setStatus(activate ? 1 : 0);

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(intelbrasProtocol.getCentrals(),
				getIntelbrasCache().getStatusPgmCache(),
				new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE,
						MySecurityCommandType.PGM_DEACTIVATE },
				ReceptorType.INTELBRAS_4010SMART);

		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	private void setPartitionStatus(String number, int status) throws Exception {

		// "41" to "44" select partitions 1 to 4 and "all" selects every partition. Any other value
		// changes nothing.
		switch (number) {
		case "41":
			getIntelbrasCache().getPartition1().setStatus(status);
			break;
		case "42":
			getIntelbrasCache().getPartition2().setStatus(status);
			break;
		case "43":
			getIntelbrasCache().getPartition3().setStatus(status);
			break;
		case "44":
			getIntelbrasCache().getPartition4().setStatus(status);
			break;
		case "all":
			getIntelbrasCache().getPartition1().setStatus(status);
			getIntelbrasCache().getPartition2().setStatus(status);
			getIntelbrasCache().getPartition3().setStatus(status);
			getIntelbrasCache().getPartition4().setStatus(status);
			break;
		}
	}

	@Override
	public void processError(String frame) {
		// The error code is the two hex characters before the final two; for an eight-character
		// frame these are characters 4 and 5.
		String error = getMobileError(frame.substring(frame.length() - 4, frame.length() - 2));

		// The error response carries an empty partition list and is tagged with both STATUS and
		// PGM_STATUS.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstance(intelbrasProtocol.getCentrals(),
				new ArrayList<>(),
				new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.PGM_STATUS },
				ReceptorType.INTELBRAS_4010SMART);

		mySecurityResponse.setError(error);
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	@Override
	public String getMobileError(String error) {
		// Both FE and E1 map to wrong_password, and any code not listed yields unknown_error.
		switch (error) {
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

	@Override
	public void processMobileStatus(String frame) {
		// The first four and last two hex characters are stripped, and Package offsets count from
		// the start of what remains.
		String response = frame.substring(4, frame.length() - 2);

		// Each zone field spans sixteen hex characters, or 64 bits. orderZones yields a string
		// read one character per zone.
		String openedZones = orderZones(
				Package.OPENED_ZONES.cropResponse(response));

		String violatedZones = orderZones(
				Package.VIOLATED_ZONES.cropResponse(response));

		String bypassedZones = orderZones(
				Package.BYPASSED_ZONES.cropResponse(response));

		// The partition field is four hex characters. Bits 7 and 6 give partitions 1 and 2, and
		// bits 15 and 14 give partitions 3 and 4.
		String partitionsStatus = Utils.hexToBinary(
				Package.PARTITIONS.cropResponse(response));

		List<PartitionStatus> partitions = new ArrayList<PartitionStatus>();

		PartitionStatus p1 = new PartitionStatus(1, partitionsStatus.charAt(7) == '1' ? 1 : 0);
		PartitionStatus p2 = new PartitionStatus(2, partitionsStatus.charAt(6) == '1' ? 1 : 0);
		PartitionStatus p3 = new PartitionStatus(3, partitionsStatus.charAt(15) == '1' ? 1 : 0);
		PartitionStatus p4 = new PartitionStatus(4, partitionsStatus.charAt(14) == '1' ? 1 : 0);

		PartitionStatus completePartition = new PartitionStatus(-1,
				(p1.getStatus() == 1 && p2.getStatus() == 1 && p3.getStatus() == 1 && p4.getStatus() == 1) ? 1
						: 0);

		completePartition.setName("central_complete");
		partitions.add(completePartition);
		partitions.add(p1);
		partitions.add(p2);
		partitions.add(p3);
		partitions.add(p4);

		// A fresh list of 64 zones replaces the zone cache, so zone states from earlier frames are
		// not kept.
		List<GPRSZone> zones = new ArrayList<GPRSZone>();

		for (int i = 0; i < 64; i++) {
			GPRSZone zone = new GPRSZone();
			zone.setNumber(i + 1);
			zone.setOpened(openedZones.charAt(i) == '1');
			zone.setTriggered(violatedZones.charAt(i) == '1');
			zone.setInhibited(bypassedZones.charAt(i) == '1');
			zones.add(zone);
		}

		// The cache must be replaced before the response below is built, because the response
		// reads the zones back from it.
		getIntelbrasCache().setStatusZoneCache(zones);

		getIntelbrasCache().setPartitionCache4010(p1, p2, p3, p4);

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(
				intelbrasProtocol.getCentrals(),
				partitions, new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.ARM,
						MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE },
				ReceptorType.INTELBRAS_4010SMART,
				getIntelbrasCache().getStatusZoneCache());

		// PGMs 1 to 3 come from one byte, read by getPgmStatus at positions 1 to 3.
		String pgms1to3 = Utils.hexToBinary(Package.PGMS_1_3.cropResponse(response));

		// In this command the bits of PGMs 4 to 19 are in reverse order
		String pgms4to11 = new StringBuilder(Utils.hexToBinary(Package.PGMS_4_11.cropResponse(response))).reverse().toString();
		String pgms12to19 = new StringBuilder(Utils.hexToBinary(Package.PGMS_12_19.cropResponse(response))).reverse().toString();

		List<PgmStatus> pgmsStatus = new ArrayList<PgmStatus>();

		pgmsStatus.add(new PgmStatus(1, getPgmStatus(pgms1to3, 1)));
		pgmsStatus.add(new PgmStatus(2, getPgmStatus(pgms1to3, 2)));
		pgmsStatus.add(new PgmStatus(3, getPgmStatus(pgms1to3, 3)));

		// After reversal the two bytes are joined, so position 0 is PGM 4 and position 15 is PGM
		// 19.
		String pgms4to19 = pgms4to11+pgms12to19;

		for (int i = 0; i < 16; i++) {
			pgmsStatus.add(new PgmStatus(i + 4, getPgmStatus(pgms4to19, i)));
		}

		getIntelbrasCache().setStatusPgmCache(pgmsStatus);

		MySecurityCommandResponse mySecurityPgmResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(intelbrasProtocol.getCentrals(),
				pgmsStatus,new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE,
				MySecurityCommandType.PGM_DEACTIVATE },
				ReceptorType.INTELBRAS_4010SMART);


		// The partition and zone response is published before the PGM response.
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
		mySecurityCommandFacade.updateMySecurityResponse(mySecurityPgmResponse);
	}

	@Override
	protected void handleStatusGeral(String data, Central central) {

		String binary = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();

		// Bit characters 20 to 23 hold the partition flags; getPartitionsStatus reads character 23
		// as partition 1 and 20 as partition 4. Building the zone list here also replaces the zone
		// cache, and this response is published before any text is built.
		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(intelbrasProtocol.getCentrals(),
				getPartitionsStatus(binary.substring(20, 24)),
				new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE },
				ReceptorType.INTELBRAS_4010SMART, getZonesWithInformationFromResponse(binary));

		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

		// The text uses the hex string for byte-aligned numeric fields and the bit string for
		// flags.
		handleStatusGeralBytes(msg, data, binary, central);
	}

	private List<GPRSZone> getZonesWithInformationFromResponse(String responseBinary) {

		// Clears the zone cache first, so it holds only this reply's zones when the loop ends.
		super.getIntelbrasCache().setStatusZoneCache(new ArrayList<GPRSZone>());

		int numZona = 1;

		// Zones occupy eight 16-bit blocks from bit character 24 to 151. In each block the first
		// byte holds open flags and the second holds violated flags, both read from the last bit
		// backwards. For example, zone 1 reads open at 31 and violated at 39, and zone 9 reads 47
		// and 55.
		for (int i = 31; i < 159; i = i + 16) {
			for (int j = 0; j < 8; j++) {
				int index = (i - j);
				GPRSZone gprsZone = new GPRSZone();
				gprsZone.setNumber(numZona++);
				gprsZone.setClosed(responseBinary.charAt(index) != '1');
				gprsZone.setOpened(responseBinary.charAt(index) == '1');
				gprsZone.setTriggered(responseBinary.charAt(index + 8) == '1');

				// Inhibition comes from the inherited inhibit list that handleStatusZonasAnuladas
				// fills. worked is set only when isInhibitCommandFromQueue returns true.
				if (super.isInhibitZone(gprsZone.getNumber())) {
					if (isInhibitCommandFromQueue())
						gprsZone.setWorked(Boolean.TRUE);
					gprsZone.setInhibited(Boolean.TRUE);
				} else {
					gprsZone.setInhibited(Boolean.FALSE);
				}

				super.getIntelbrasCache().getStatusZoneCache().add(gprsZone);
			}
		}

		return super.getIntelbrasCache().getStatusZoneCache();
	}

	@Override
	protected void handleStatusGeralBytes(final StringBuilder msg, String data, String binary, Central central) throws NumberFormatException {
		// Hex character offsets used below: keyboard icons at 38-39, supply voltage at 40-43,
		// battery voltage at 44-47, time at 48-51 and date at 52-57. PGMs 4 to 19 come from bit
		// characters 232 to 247.
		getMessageStatusGeralForByte1(msg, data);
		getMessageStatusGeralForByte2(msg, data);
		getMessageStatusGeralByte3PartitionA(msg, binary);
		getMessageStatusGeralByte3PartitionB(msg, binary);
		getMessageStatusGeralByte3PartitionC(msg, binary);
		getMessageStatusGeralByte3PartitionD(msg, binary);
		getMessageStatusGeralByte4To19(msg, binary);
		handleKeyBoardIcons(msg, data.substring(38,40));
		getMessageStatusGeralByte21To22(msg, data);
		getMessageStatusGeralByte23To24(msg, data);
		getMessageStatusGeralDateTime(msg, data);
		getMessageStatusGeralPGM4To19(msg, binary, central);
		
		// All sections go out as one message, after getMessageStatusGeralPGM4To19 has already
		// published the PGM response.
		addMessageResponse(msg.toString(), central);
	}
	
	private void handleKeyBoardIcons(final StringBuilder msg, String data){
		// A zero byte appends nothing, not even the heading.
		if (Integer.valueOf(data, 16) != 0) {
			String binaryData = Utils.hexToBinary(data);

			msg.append("- ").append(I18NUtils.getString(I18N_A_M.KEYBOARD_ICONS)).append(":").append("\n");
			// Position 0 is the first character of the bit string, and each set bit adds one
			// indented line.
			msg.append(getMessageFromBit(binaryData, 0, I18NUtils.getString(I18N_A_M.IS_THERE_ANY_OPENED_ZONES)));
			msg.append(getMessageFromBit(binaryData, 1, I18NUtils.getString(I18N_A_M.IS_THERE_ANY_ZONE_TRIGGERED)));
			msg.append(getMessageFromBit(binaryData, 2, I18NUtils.getString("BUZZER_FIRED")));
			msg.append(getMessageFromBit(binaryData, 3, I18NUtils.getString(I18N_N_Z.UNDEFINED_ERROR_REPORTED)));
			msg.append(getMessageFromBit(binaryData, 4, I18NUtils.getString(I18N_A_M.ACCOUNT_IS_ENABLED)));
			msg.append(getMessageFromBit(binaryData, 5, I18NUtils.getString(I18N_A_M.IS_THERE_ANY_OPENED_ZONES)));
			msg.append(getMessageFromBit(binaryData, 6, I18NUtils.getString("BUZZER_FIRED")));
			msg.append(getMessageFromBit(binaryData, 7, I18NUtils.getString(I18N_N_Z.UNDEFINED_ERROR_REPORTED)));
		}
	}
	
	private String getMessageFromBit(String binaryData, int position, String message){
		// Returns an empty string for a '0' bit, so callers can append unconditionally.
		return (binaryData.charAt(position) == '1' ? " - " + message + "\n" : "");
	}

	@Override
	protected void handleAcionamentoPGMs(Central central) {

		final StringBuilder msg = new StringBuilder();

		msg.append(I18NUtils.getString(I18N_A_M.COMMAND_SENT_SUCCESSFULLY));

		try {
			// Requests a follow-up PGM and siren control event with argument "10". A failure is
			// logged, and the confirmation text is still sent.
			intelbrasProtocol.generateControlePGMSireneEvent(central, "10");
		} catch (Exception e) {
			LOGGER.error("handleAcionamentoPGMs - Problem to generate status command: ", e);
		}

		super.addMessageResponse(msg.toString(), central);
	}

	@Override
	protected void handleStatusZonasAnuladas(String data, Central central) {

		String binary = Utils.hexToBinary(data);

		final StringBuilder msg = new StringBuilder();

		int num = 1;

		// Eight bytes of inhibit flags (i = 7, 15, ..., 63) are each read from the last bit
		// backwards, so zone 1 is bit character 7 and zone 9 is 15. The loop stops when i reaches
		// exactly 71.
		for (int i = 7; i != 71; i = i + 8) {

			for (int j = 0; j < 8; j++) {

				boolean isInhibit = binary.charAt((i - j)) == '1';

				if (isInhibit) {
					// Set zones are added to the inherited inhibit list that
					// getZonesWithInformationFromResponse reads later. Clear zones are not removed
					// from it here.
					addInhibitZone(num);
				}

				msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(num++).append(": ")
						.append(isInhibit
								? I18NUtils.getString(I18N_N_Z.VOIDED)
								: I18NUtils.getString(I18N_A_M.ACTIVE));
				msg.append("\n");
			}
		}

		// Drops the final newline. 64 lines are always appended, so the builder is never empty
		// here.
		msg.delete(msg.length() - 1, msg.length());

		super.addMessageResponse(msg.toString(), central);
	}

	protected void getMessageStatusGeralByte23To24(final StringBuilder msg, String data) throws NumberFormatException {
		// Four hex characters form a value scaled by 0.016418 and printed unrounded; for example,
		// "02DC" is 732, giving about 12.018 V.
		msg.append(I18NUtils.getString(I18N_A_M.BATTERY_VOLTAGE_COLON)).append(" ")
				.append((double) Integer.valueOf(data.substring(44, 48), 16) * 0.016418);
		msg.append(" V\n");
	}

	protected void getMessageStatusGeralByte21To22(final StringBuilder msg, String data) throws NumberFormatException {
		// Same scaling as the battery voltage, taken from hex characters 40 to 43.
		msg.append(I18NUtils.getString(I18N_N_Z.SUPPLY_VOLTAGE_COLON)).append(" ")
				.append((double) Integer.valueOf(data.substring(40, 44), 16) * 0.016418);
		msg.append(" V\n");
	}

	protected void getMessageStatusGeralDateTime(final StringBuilder msg, String data) {
		// The date fields are three bytes at hex characters 52, 54 and 56, printed in that order
		// with "20" prefixed to the last. The two time bytes at 48 and 50 follow.
		msg.append(I18NUtils.getString(I18N_A_M.DATE_COLON)).append(" ").append(Utils.hexToDec(data.substring(52, 54), 2))
				.append("/").append(Utils.hexToDec(data.substring(54, 56), 2)).append("/").append("20")
				.append(Utils.hexToDec(data.substring(56, 58), 2));
		msg.append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.HOUR_COLON)).append(" ").append(Utils.hexToDec(data.substring(48, 50), 2)).append(":")
				.append(Utils.hexToDec(data.substring(50, 52), 2));
		msg.append("\n");
	}

	private void getMessageStatusGeralPGM4To19(final StringBuilder msg, String binary, Central central) {

		final List<PgmStatus> pgmStatuses = new ArrayList<PgmStatus>();

		// Takes and removes any PGM 1-3 entries parked for this customer, so they are published
		// once, ahead of PGMs 4 to 19. Without a parked entry, only PGMs 4 to 19 are sent.
		if (PGM_STATUSES_TO_MYSECURITY.containsKey(central.getIdCustomer())) {
			pgmStatuses.addAll(PGM_STATUSES_TO_MYSECURITY.remove(central.getIdCustomer()));
		}

		int numPGM = 4;

		// Two bytes (i = 239 and 247) are each read from the last bit backwards. Characters 239 to
		// 232 give PGMs 4 to 11, and 247 to 240 give PGMs 12 to 19.
		for (int i = 239; i <= 247; i = i + 8) {

			for (int j = 0; j < 8; j++) {
				int index = i - j;
				pgmStatuses.add(new PgmStatus(numPGM, binary.charAt(index) == '1' ? 1 : 0));
				msg.append(I18NUtils.getString(I18N_N_Z.PGM)).append(" ").append(numPGM++).append(": ");
				msg.append(binary.charAt(index) == '1'
						? I18NUtils.getString(I18N_A_M.ENABLED)
						: I18NUtils.getString(I18N_A_M.DISABLED));
				msg.append("\n");
			}
		}

		MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstancePgmStatus(intelbrasProtocol.getCentrals(),
				pgmStatuses,
				new MySecurityCommandType[] { MySecurityCommandType.PGM_STATUS, MySecurityCommandType.PGM_ACTIVATE, MySecurityCommandType.PGM_DEACTIVATE },
				ReceptorType.INTELBRAS_4010SMART);


		mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);
	}

	private void getMessageStatusGeralByte4To19(final StringBuilder msg, String binary) {
		msg.append(I18NUtils.getString(I18N_N_Z.ZONES_COLON)).append(" ").append(I18NUtils.getString(I18N_N_Z.OPEN_CLOSED_VIOLATED_OK)).append("\n");

		int numZona = 1;

		// Same layout as the zone list built for the response: eight 16-bit blocks from bit
		// character 24, open byte first and violated byte second. The loop needs i to land exactly
		// on 159.
		for (int i = 31; i != 159; i = i + 16) {

			for (int j = 0; j < 8; j++) {

				int index = i - j;

				msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(numZona++).append(": ");

				msg.append(binary.charAt(index) == '1'
						? I18NUtils.getString(I18N_N_Z.OPEN_FEMALE)
						: I18NUtils.getString(I18N_A_M.CLOSE_FEMALE));

				msg.append(" | ");

				msg.append(binary.charAt(index + 8) == '1'
						? I18NUtils.getString(I18N_N_Z.VIOLATED)
						: I18NUtils.getString(I18N_N_Z.OK));
				msg.append("\n");
			}
		}
	}

	private StringBuilder getPartitionMessage(final String binaryStatus) {
		final StringBuilder msg = new StringBuilder();

		// Keeps the last four bits and reverses them, so index 0 is partition A; for example,
		// "00000101" becomes "1010", listing A and C.
		String partitionStatusBinary = new StringBuilder(binaryStatus.substring(4)).reverse().toString();

		if (partitionStatusBinary.equals("1111")) {
			msg.append(I18NUtils.getString(I18N_A_M.ALL_ENABLED_PARTITIONS));
		} else if (partitionStatusBinary.equals("0000")) {
			msg.append(I18NUtils.getString(I18N_A_M.ALL_DISABLED_PARTITIONS));
		} else {

			// Singular or plural is chosen by hasMoreThanOnePartition over the whole input string.
			msg.append(hasMoreThanOnePartition(binaryStatus) 
					? I18NUtils.getString(I18N_N_Z.PARTITIONS) 
					:I18NUtils.getString(I18N_N_Z.PARTITION))
					.append(" ");

			for (int i = 0; i < partitionStatusBinary.length(); i++) {
				if (partitionStatusBinary.charAt(i) == '1') {

					msg.append(getPartitionMessageByIndex(i));

					if (i < binaryStatus.length() - 1)
						msg.append(" ");
				}
			}

			msg.append(hasMoreThanOnePartition(binaryStatus) 
					? I18NUtils.getString(I18N_A_M.ACTIVATED) 
					: I18NUtils.getString(I18N_A_M.ENABLED_FEMALE));
		}

		return msg;
	}

	private boolean hasMoreThanOnePartition(String binaryString) {
		// Returns as soon as a second '1' is seen. An empty string, or one with a single '1',
		// gives false.
		int count = 0;

		for (int i = 0; i < binaryString.length(); i++) {
			if (binaryString.charAt(i) == '1')
				count++;
			if(count > 1)
				return true;
		}

		return (count > 1);
	}

	private String getPartitionMessageByIndex(int i) {

		// Indices 0 to 3 map to letters A to D, and any other index yields an empty string.
		switch (i) {
		case 0:
			return "A";
		case 1:
			return "B";
		case 2:
			return "C";
		case 3:
			return "D";
		default:
			return "";
		}

	}

	@Override
	protected List<PartitionStatus> getPartitionsStatus(final String binaryStatus) {

		// Expects four characters of '0' or '1', with the last one for partition 1. For example,
		// "0011" gives partitions 1 and 2 status 1, and the complete entry 0.
		int p1Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(3)));
		int p2Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(2)));
		int p3Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(1)));
		int p4Status = Integer.valueOf(String.valueOf(binaryStatus.charAt(0)));

		PartitionStatus completePartition = new PartitionStatus(-1,
				(p1Status == 1 && p2Status == 1 && p3Status == 1 && p4Status == 1)
						? 1 : 0);

		completePartition.setName("central_complete");

		final List<PartitionStatus> list = new ArrayList<PartitionStatus>();
		list.add(completePartition);
		// The complete-panel entry is always first. The individual partitions and the cache update
		// happen only for a partitioned panel.
		if (intelbrasProtocol.isPartitioned()) {
			PartitionStatus p1 = new PartitionStatus(1, p1Status);
			PartitionStatus p2 = new PartitionStatus(2, p2Status);
			PartitionStatus p3 = new PartitionStatus(3, p3Status);
			PartitionStatus p4 = new PartitionStatus(4, p4Status);

			list.add(p1);
			list.add(p2);
			list.add(p3);
			list.add(p4);

			super.getIntelbrasCache().setPartitionCache4010(p1, p2, p3, p4);

		}

		return list;
	}

	private void handlePartitionStatus(final PartitionStatus p1, final PartitionStatus p2, final PartitionStatus p3,
			final PartitionStatus p4, final List<PartitionStatus> partitionsStatus) {

		// Builds the complete-panel entry, which is 1 only when all four partitions are 1. The
		// four partitions are appended after it only for a partitioned panel, and the caller's
		// list is filled in place.
		PartitionStatus completePartition = new PartitionStatus(-1,
				(p1.getStatus() == 1 && p2.getStatus() == 1 && p3.getStatus() == 1 && p4.getStatus() == 1) ? 1
						: 0);

		completePartition.setName("central_complete");

		partitionsStatus.add(completePartition);
		if (intelbrasProtocol.isPartitioned()) {
			partitionsStatus.add(p1);
			partitionsStatus.add(p2);
			partitionsStatus.add(p3);
			partitionsStatus.add(p4);
		}
	}

	protected void getMessageForBytes20to27(String binary, final StringBuilder msg) {
		int num = 1;
		// Seven bytes of short-circuit flags (i = 159 to 207) give zones 1 to 56. num advances for
		// every bit, so numbers follow bit position rather than the count of reported zones.
		for (int i = 159; i != 215; i = i + 8) {

			for (int j = 0; j < 8; j++) {
				if (binary.charAt((i - j)) == '1') {
					msg.append(" - ").append(I18NUtils.getString(I18N_N_Z.SHORT_CIRCUIT_IN_ZONE)).append(" ");
					msg.append(num);
					msg.append("\n");
				}
				num++;
			}
		}
	}

	protected void getMessageForBytes12to19(String binary, final StringBuilder msg) {
		int num = 1;
		// Eight bytes (i = 95 to 151) give tamper flags for zones 1 to 64, each byte read from its
		// last bit backwards.
		for (int i = 95; i != 159; i = i + 8) {

			for (int j = 0; j < 8; j++) {
				if (binary.charAt((i - j)) == '1') {
					msg.append(" - ").append(I18NUtils.getString(I18N_N_Z.ZONE_TAMPER)).append(" ");
					msg.append(num);
					msg.append("\n");
				}
				num++;
			}
		}

	}

	protected void getMessageForBytes6to11(String binary, final StringBuilder msg) {
		// Six bytes (i = 47 to 87) hold low-battery flags numbered from 17, covering zones 17 to
		// 64.
		int num = 17;
		for (int i = 47; i != 95; i = i + 8) {

			for (int j = 0; j < 8; j++) {
				if (binary.charAt((i - j)) == '1') {
					msg.append(" - ").append(I18NUtils.getString("LOW_BATTERY_ZONE_SENSOR")).append(" ");
					msg.append(num);
					msg.append("\n");
				}
				num++;
			}
		}
	}

	protected void getMessageForByte4(final StringBuilder msg, String binary) {
		// Bits 31 and 30 flag zone expanders 5 and 6, and bits 27 down to 24 flag keyboards 1 to
		// 4.
		msg.append(binary.charAt(31) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "5") + "\n" 
				: "");
		msg.append(binary.charAt(30) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "6") + "\n" 
				: "");
		msg.append(binary.charAt(27) == '1' ? " - " + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_1) + "\n": "");
		msg.append(binary.charAt(26) == '1' ? " - " + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_2) + "\n": "");
		msg.append(binary.charAt(25) == '1' ? " - " + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_3) + "\n": "");
		msg.append(binary.charAt(24) == '1' ? " - " + I18NUtils.getString(I18N_A_M.KEYBOARD_TAMPER_4) + "\n": "");
	}

	protected void getMessageForByte3(final StringBuilder msg, String binary) {

		// Bits 23 down to 20 flag PGM expanders 1 to 4, and bits 19 down to 16 flag zone expanders
		// 1 to 4. The expander number is passed as the message argument.
		msg.append(binary.charAt(23) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.PGM_EXPANDER_PROBLEM, "1") + "\n" 
				: "");
		msg.append(binary.charAt(22) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.PGM_EXPANDER_PROBLEM, "2") + "\n" 
				: "");
		msg.append(binary.charAt(21) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.PGM_EXPANDER_PROBLEM, "3") + "\n" 
				: "");
		msg.append(binary.charAt(20) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.PGM_EXPANDER_PROBLEM, "4") + "\n" 
				: "");
		msg.append(binary.charAt(19) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "1")+ "\n" 
				: "");
		msg.append(binary.charAt(18) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "2")+ "\n" 
				: "");
		msg.append(binary.charAt(17) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "3")+ "\n" 
				: "");
		msg.append(binary.charAt(16) == '1' 
				? " - " + I18NUtils.getString(I18N_N_Z.ZONES_EXPANDER_PROBLEM, "4")+ "\n" 
				: "");
	}

	private void getMessageStatusGeralByte3PartitionC(final StringBuilder msg, String binary) {
		// Partition C is bit character 21 of the general status, the same bit that
		// getPartitionsStatus reads for partition 3.
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_C_STATUS_COLON)).append(" ")
				.append(binary.charAt(21) == '1' ? I18NUtils.getString(I18N_A_M.ENABLED_FEMALE) : I18NUtils.getString(I18N_A_M.DISABLED_FEMALE));
		msg.append("\n");
	}

	private void getMessageStatusGeralByte3PartitionD(final StringBuilder msg, String binary) {
		// Partition D is bit character 20, matching partition 4 in getPartitionsStatus.
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_D_STATUS_COLON)).append(" ")
				.append(binary.charAt(20) == '1' ? I18NUtils.getString(I18N_A_M.ENABLED_FEMALE) : I18NUtils.getString(I18N_A_M.DISABLED_FEMALE));
		msg.append("\n");
	}

	private void handleWithPartitionFail(final PartitionStatus p1, final PartitionStatus p2, final PartitionStatus p3,
			final PartitionStatus p4) {
		// Each new status is paired with its cached partition, and fixStatusToPartition runs
		// before the cache is updated.
		fixStatusToPartition(p1, super.getIntelbrasCache().getPartition1());
		fixStatusToPartition(p2, super.getIntelbrasCache().getPartition2());
		fixStatusToPartition(p3, super.getIntelbrasCache().getPartition3());
		fixStatusToPartition(p4, super.getIntelbrasCache().getPartition4());
	}

	/** Hex character ranges of each field in the mobile status response. */
	private enum Package {

		/**
		 * Start is inclusive and end exclusive, as passed to substring. Each zone field is 16 hex
		 * characters, covering 64 zones.
		 */
		OPENED_ZONES(00,16),
		VIOLATED_ZONES(16,32),
		BYPASSED_ZONES(32,48),
		CONTROL_PARTITIONS(52,54), 
		/**
		 * Four hex characters (sixteen bits), of which processMobileStatus reads bits 6, 7, 14 and
		 * 15.
		 */
		PARTITIONS(54,58), 
		PGMS_1_3(90, 92), 
		/**
		 * One byte each, reversed by processMobileStatus before being read.
		 */
		PGMS_4_11(104, 106), 
		PGMS_12_19(106, 108);

		private int start, end;

		Package(int s, int e){ start = s;  end = e;}

		/**
		 * Throws StringIndexOutOfBoundsException when the response is shorter than end.
		 */
		public String cropResponse(String response) { return response.substring(start, end); }

	}

}
