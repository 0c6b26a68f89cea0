/*
 * Decodes replies from an alarm panel on the Intelbras 2018 TCP protocol, each keyed by a
 * four-hex-digit command code. It produces two outputs: a MySecurityCommandResponse pushed through
 * mySecurityCommandFacade, and a localized multi-line text passed to addMessageResponse. The
 * handle method first lets the protocol's command queue consume the reply, then dispatches on the
 * code. A general-status reply rebuilds the partition and zone lists held in intelbrasCache. Later
 * arm/disarm, rejection and inhibit replies read or change those same cached objects, so the cache
 * contents depend on which replies have arrived and in what order.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.intelbras;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.factory.MySecurityCommandResponseFactory;
import br.com.zenlalin.sigmaReceptor.business.pojo.Central;
import br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.MySecurityCommandResponse;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.Intelbras2018Protocol;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.queue.QueueCommandState;
import br.com.zenlalin.sigmaReceptor.enumeration.IntelbrasReceivedErrorType;
import br.com.zenlalin.sigmaReceptor.enumeration.MySecurityCommandType;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * intelbrasProtocol, mySecurityCommandFacade and addMessageResponse are used here but not declared
 * here, so they come from IntelbrasCommandHandler.
 */
public class Intelbras8000CommandHandler extends IntelbrasCommandHandler {

    /**
     * LogManager.getLogger() with no argument names the logger after the calling class; it is used
     * only to warn about rejected commands.
     */
    Logger logger = LogManager.getLogger();

	/**
	 * Holds the last decoded partition list and zone list. getPartitionsStatus and
	 * getZonesWithInformationFromResponse replace its contents, while handleArmDisarm and
	 * handleInhibit change flags on the objects already in it.
	 */
	protected Intelbras8000Cache intelbrasCache = new Intelbras8000Cache();

    /**
     * Passes the protocol to the superclass; beyond that, the only state this handler adds is the
     * cache above.
     */
    public Intelbras8000CommandHandler(Intelbras2018Protocol intelbrasProtocol) {
        super(intelbrasProtocol);
    }

    @Override
    public void handle(final String cmd, final String data, Central central) {
        // processQueue consumes the raw payload and reports whether the queued command is
        // finished. It runs before any dispatch, so the queue advances even for codes the switch
        // ignores.
        boolean finished = intelbrasProtocol.processQueue(data);

        // The queue state is looked up by the central's queue id. It is only dereferenced when the
        // command is not finished, so the finished path does not depend on an entry being present.
        final QueueCommandState queue = Intelbras2018Protocol.stateCommandQueue.get(intelbrasProtocol.getIdForQueue(central));

        boolean inhibitCommand = false;
        // An unfinished command normally stops processing here. The only exception is a running
        // INHIBT_ARM_ZONE command, whose replies still go through the switch with inhibitCommand
        // set.
        if (!finished) {
            inhibitCommand	= "INHIBT_ARM_ZONE".equals(queue.getRunningCommand().getType());
            if (!inhibitCommand) return;
        }

        // Codes not listed fall through with no action. data holds the remaining payload as hex
        // text, and the binary parsers below drop its last byte before reading fields.
        switch (cmd) {
            case "0B4A":
                handleStatusGeral(data, central);
                break;
            case "401E":
                handleArmDisarm(data, central);
                break;
            case "F0FE":
                // The same acknowledgement code means two things. During a zone-inhibit command it
                // marks the requested zones in the cache and sends no message; otherwise it
                // reports a plain success text.
                if (inhibitCommand) {
                    handleInhibit(queue, central);
                } else {
                    handleAck(central);
                }
                break;
            case "F0FD":
                handleNotAccepted(data, central);
                break;
            case "F0F0":
                handleAuthResponse(data, central);
                break;
        }
    }

    private void handleAuthResponse(final String data, final Central central) {
        StringBuilder msg = new StringBuilder();
        msg.append(I18NUtils.getString("ERROR")).append(": ");
        // Removes the final two hex characters, the trailing byte the binary parsers also drop,
        // and matches the rest against four known codes; a payload such as "0355" selects "03".
        // Any other code leaves the message as just the error prefix, which is still sent.
        String status = data.substring(0, data.length() - 2);
        switch(status) {
            case "01":
                msg.append(I18NUtils.getStringNoColon("INVALID_PASSWORD_COLON")).append("\n");
                break;
            case "02":
                msg.append(I18NUtils.getStringNoColon("INCORRECT_SOFTWARE_VERSION")).append("\n");
                break;
            case "03":
                msg.append(I18NUtils.getStringNoColon("ALARM_PANEL_WILL_CALLBACK")).append("\n");
                break;
            case "04":
                msg.append(I18NUtils.getStringNoColon("WAITING_FOR_USER_PERMISSION")).append("\n");
                break;
            default:
                break;
        }

        addMessageResponse(msg.toString(), central);
    }

    /**
     * Sends the localized success text; neither the cache nor any MySecurity response is touched.
     */
    private void handleAck(final Central central) {
        StringBuilder msg = new StringBuilder();
        msg.append(I18NUtils.getString("SUCCESS"));

        addMessageResponse(msg.toString(), central);
    }

    /**
     * Handles a rejected command in two steps. It sends a MySecurity response built from the
     * cached partitions and zones with the error attached, then shows the error on screen only
     * when the error type asks for it.
     */
    private void handleNotAccepted(final String data, final Central central) {
        // The response lists ARM, DISARM, STATUS and INHIBT_ARM_ZONE as its command types and
        // reuses both caches unchanged, because a rejection carries no new panel state.
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory
                .getInstanceWithPartitionsAndZones(
                        intelbrasProtocol.getCentrals(),
						intelbrasCache.getPartitionStatusCache(),
                        new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE },
                        ReceptorType.INTELBRAS_8000,
						intelbrasCache.getStatusZoneCache());
        // The first two hex characters form the one-byte rejection code, which is looked up in
        // IntelbrasReceivedErrorType.
        IntelbrasReceivedErrorType error = IntelbrasReceivedErrorType.getType(data.substring(0, 2));
        mySecurityResponse.setError(error.getMessage());
        logger.warn("Command not accepted: " + error.getMessage());

        // The facade update happens before the screen check, so the error reaches the MySecurity
        // side even when the error type is not meant for display.
        mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

        if (error.isShowInScreen()) {
            StringBuilder msg = new StringBuilder();
            msg.append(I18NUtils.getString("ERROR")).append(": ")
            		.append(I18NUtils.getString(error.getMessage().toUpperCase()));

            addMessageResponse(msg.toString(), central);
        }
    }

    /**
     * Marks each zone number carried by the running inhibit command as inhibited and worked in the
     * cached zone list. Nothing happens while the zone cache is null.
     */
    private void handleInhibit(QueueCommandState queue, final Central central) {
		if(intelbrasCache.getStatusZoneCache()!=null) {
			// Every requested number is compared against every cached zone, so the cost is
			// requested zones times cached zones (up to 64). A number listed twice just sets the
			// same flags again, and a number with no cached zone is ignored.
			for (Integer zonesToInhibit : queue.getZones()) {
				for (GPRSZone gprsZonesCache : intelbrasCache.getStatusZoneCache()) {
					if (zonesToInhibit.equals(gprsZonesCache.getNumber())) {
						// These flags exist only in the cache. The next general-status reply
						// rebuilds the zone list from the panel's own bypass bits and replaces
						// them.
						gprsZonesCache.setInhibited(true);
						gprsZonesCache.setWorked(true);
					}
				}
			}
		}
    }

    /**
     * Decodes an arm/disarm reply. After the trailing byte is dropped, byte 0 is the partition and
     * byte 1 holds its status bits, so at least two bytes must remain.
     */
    private void handleArmDisarm(final String data, final Central central) {
        // hexToByteArray turns the hex text into bytes before any offsets are applied; every index
        // below counts bytes, not hex characters.
        byte[] dataByteArray = Utils.hexToByteArray(data);

        byte[] response = Arrays.copyOfRange(dataByteArray, 0, dataByteArray.length - 1);

        String partition = Utils.toHex(response[0]);
        String partitionStatus = Utils.getBinaryStringFromByte(response[1]);
        // A partition value of "FFFFFFFF" maps to -1, meaning every cached partition. Any other
        // value is parsed as hex, so "03" becomes partition 3.
        Integer partitionNumber = "FFFFFFFF".equals(partition) ? -1 : Integer.parseInt(partition, 16);
		// Position 7 of the status bits is the armed flag, the same position getPartitionsStatus
		// reads when it builds the cache.
		boolean armed = Utils.isBitIn(partitionStatus, 7);

        // Updates the cached partition objects in place. With -1 every entry is set, including the
        // whole-central entry numbered -1; otherwise only the entry with the matching number
        // changes, and an unmatched number changes nothing. The whole-central entry is not
        // recomputed from the others here.
        for(PartitionStatus partitionStatusCache : intelbrasCache.getPartitionStatusCache()) {
            if (!partitionNumber.equals(-1) && !partitionNumber.equals(partitionStatusCache.getNumber())) {
                continue;
            }

            partitionStatusCache.setStatus(armed ? 1 : 0);
        }

        // Sends the partition cache as it stands after this update, together with the zone cache
        // from the last status reply.
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(
                intelbrasProtocol.getCentrals(),
				intelbrasCache.getPartitionStatusCache(),
                new MySecurityCommandType[] { MySecurityCommandType.ARM, MySecurityCommandType.DISARM, MySecurityCommandType.INHIBT_ARM_ZONE },
                ReceptorType.INTELBRAS_8000,
				intelbrasCache.getStatusZoneCache());

        mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

        StringBuilder msg = new StringBuilder();
        // The heading shows partition 1 for any value of zero or below, so the all-partitions
        // value -1 prints as partition 1.
        msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{partitionNumber > 0 ? partitionNumber : 1}))
            .append("\n");

        // Each of these eight lines reads one position of the same status string, from 7 down to
        // 0.
        msg.append("    ").append(I18NUtils.getString("ARMED")).append(": ").append(Utils.isBitIn(partitionStatus, 7) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("ARMED_STAY")).append(": ").append(Utils.isBitIn(partitionStatus, 6) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("ALARM_TRIGGERED")).append(": ").append(Utils.isBitIn(partitionStatus, 5) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("ALARM_OCCURRED")).append(": ").append(Utils.isBitIn(partitionStatus, 4) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("READY_TO_ARM")).append(": ").append(Utils.isBitIn(partitionStatus, 3) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("IN_EXIT_DELAY")).append(": ").append(Utils.isBitIn(partitionStatus, 2) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("IN_ENTRY_DELAY")).append(": ").append(Utils.isBitIn(partitionStatus, 1) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");
        msg.append("    ").append(I18NUtils.getString("ENABLED")).append(": ").append(Utils.isBitIn(partitionStatus, 0) ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO)).append("\n");

        addMessageResponse(msg.toString(), central);
    }

    /**
     * Decodes the general-status reply. It drops the trailing byte, reads the partitioned flag,
     * rebuilds both caches, updates the facade and then writes the full text report.
     */
    @Override
    protected void handleStatusGeral(final String data, final Central central) {
        byte[] dataByteArray = Utils.hexToByteArray(data);

        // Same trailing-byte drop as in handleArmDisarm; every index used below and in the helper
        // methods counts from the start of this trimmed array.
        byte[] response = Arrays.copyOfRange(dataByteArray, 0, dataByteArray.length - 1);

        // Resource bytes are 4 and 5, but only byte 4 is read for flags here and in the report.
        byte[] resources = Arrays.copyOfRange(response, 4, 6);
        String firstResources = Utils.getBinaryStringFromByte(resources[0]);
		// Position 3 of resource byte 4 decides whether 16 partitions or a single one are read.
		boolean partitioned = Utils.isBitIn(firstResources, 3);

        // Java evaluates arguments left to right, so the partition cache is replaced before the
        // zone cache, and both are replaced before the facade sees the response.
        MySecurityCommandResponse mySecurityResponse = MySecurityCommandResponseFactory.getInstanceWithPartitionsAndZones(
                intelbrasProtocol.getCentrals(),
                getPartitionsStatus(response, partitioned),
                new MySecurityCommandType[] { MySecurityCommandType.STATUS, MySecurityCommandType.INHIBT_ARM_ZONE },
                ReceptorType.INTELBRAS_8000,
                getZonesWithInformationFromResponse(response));

        mySecurityCommandFacade.updateMySecurityResponse(mySecurityResponse);

        // The text report re-reads this same array rather than the cache. It needs at least 135
        // bytes, because index 134 is read directly.
        handleStatusGeralBytes(response, central);
    }

	/**
	 *
	 * @param response
	 * @param partitioned
	 * @return represents data position 21 to 37
	 */
    protected List<PartitionStatus> getPartitionsStatus(byte[] response, boolean partitioned) {
        //registra status dos 16 setores
        byte[] partitions0to16Status = Arrays.copyOfRange(response, 21, 38);
        // Entry -1 stands for the whole central and starts armed, with status 1. It must stay
        // first in the list, because the loop below changes it through index 0.
        PartitionStatus completeCentral = new PartitionStatus(-1, 1);
        completeCentral.setName("central_complete");
        List<PartitionStatus> partitionsList = new ArrayList<>();
        partitionsList.add(completeCentral);


        // A partitioned panel uses the last 16 bytes of the 17-byte block, response indexes 22 to
        // 37, as partitions 1 to 16. A non-partitioned panel uses only the block's first byte,
        // index 21, as partition 1.
        if (partitioned) {
            // partitions 1 to 16 start at the second byte; armed is bit 7
            for (int i = 1; i < partitions0to16Status.length; i++) {
                String partitionStatus = Utils.getBinaryStringFromByte(partitions0to16Status[i]);
				PartitionStatus partition = new PartitionStatus(i, Utils.isBitIn(partitionStatus, 7) ? 1 : 0);
				partitionsList.add(partition);
            }
        } else {
            String partitionStatus = Utils.getBinaryStringFromByte(partitions0to16Status[0]);
            partitionsList.add(new PartitionStatus(1, Utils.isBitIn(partitionStatus, 7) ? 1 : 0));
        }

        // Any disarmed entry forces the whole-central entry to 0, so that entry stays 1 only when
        // every partition is armed. For example, partitions 1 and 2 armed with 3 disarmed give
        // entry -1 status 0. Entry -1 starts at 1, so it cannot trigger this on its own.
        for (PartitionStatus partition : partitionsList) {
            if (partition.getStatus() == 0) {
                partitionsList.get(0).setStatus(0);
            }
        }

		// The same list object becomes both the cache and the return value. Later in-place changes
		// made through the cache are therefore visible through the returned list too.
		intelbrasCache.setPartitionStatusCache(partitionsList);
		return partitionsList;
	}

	/**
	 *
	 * @param response
	 * @return represents data position 38 to 112
	 */
    private List<GPRSZone> getZonesWithInformationFromResponse(byte[]response) {
		// Starts a fresh zone list on every call, dropping the earlier zone objects and any
		// inhibit marks set by handleInhibit.
		intelbrasCache.setStatusZoneCache(new ArrayList<>(64));
        //informações sobre os setores
        byte[] zonesOpen1to8 = Arrays.copyOfRange(response, 38, 46);
        byte[] zonesInAlarm1to8 = Arrays.copyOfRange(response, 46, 54);
        byte[] zonesBypass1to8 = Arrays.copyOfRange(response, 54, 62);
        byte[] sensor1to8failure = Arrays.copyOfRange(response, 73, 81);
        byte[] sensor1to8tamper = Arrays.copyOfRange(response, 89, 97);
        byte[] sensor1to8battery = Arrays.copyOfRange(response, 105, 113);

        for (int i = 0; i < 8; i++) {
            String zonesOpenBinary = Utils.getBinaryStringFromByte(zonesOpen1to8[i]);
            String zonesInAlarmBinary = Utils.getBinaryStringFromByte(zonesInAlarm1to8[i]);
            String zonesBypassBinary = Utils.getBinaryStringFromByte(zonesBypass1to8[i]);
            String zonesFailureBinary = Utils.getBinaryStringFromByte(sensor1to8failure[i]);
            String zonesTamperBinary = Utils.getBinaryStringFromByte(sensor1to8tamper[i]);
            String zonesBatteryBinary = Utils.getBinaryStringFromByte(sensor1to8battery[i]);
            for (int j = 0; j < 8; j++) {
                // Byte i covers zones 8i+1 to 8i+8, highest position first. For i = 2 and j = 3
                // the zone is 20, and its flags are read at position 4.
                int zoneNumber = (i * 8) + j + 1;
                int binary = 7 - j;
                GPRSZone zone = new GPRSZone();
                zone.setNumber(zoneNumber);
                zone.setInhibited(Utils.isBitIn(zonesBypassBinary, binary));
                zone.setOpened(Utils.isBitIn(zonesOpenBinary, binary));
                // Closed is always the inverse of opened, since both come from the same open bit.
                zone.setClosed(!Utils.isBitIn(zonesOpenBinary, binary));
                zone.setTriggered(Utils.isBitIn(zonesInAlarmBinary, binary));
                zone.setLowBattery(Utils.isBitIn(zonesBatteryBinary, binary));
                zone.setNoCommunication(Utils.isBitIn(zonesFailureBinary, binary));
                zone.setOpenedTamper(Utils.isBitIn(zonesTamperBinary, binary));
                // Every decoded zone is offered as inhibitable, whatever its state.
                zone.setPermissionToInhibit(true);

				intelbrasCache.getStatusZoneCache().add(zone);
            }
        }

        return intelbrasCache.getStatusZoneCache();
    }


	/**
	 * Builds the human-readable report from the general-status bytes. It only formats text and
	 * touches neither the cache nor the facade.
	 */
	private void handleStatusGeralBytes(byte[] response, Central central) {
		StringBuilder msg = new StringBuilder();

		// Only model byte 0x01 has a name here; any other value is reported as unknown.
		String model = response[0] == 0x01 ? "AMT 8000" : I18NUtils.getString(I18N_N_Z.UNKNOWN);
		msg.append(I18NUtils.getString(I18N_A_M.ALARM_CENTRAL_MODEL_COLON)).append(" ").append(model).append("\n");

		byte[] version = Arrays.copyOfRange(response, 1, 4);
		// The three firmware bytes at indexes 1 to 3 are joined with dots, so bytes 1, 2 and 3
		// print as 1.2.3.
		msg.append(I18NUtils.getString(I18N_A_M.FIRMWARE_VERSION_COLON)).append(" ").append(version[0]).append(".").append(version[1]).append(".").append(version[2]).append("\n");

		// Bytes 64 to 69 hold day, month, year, hour, minute and second in that order. Each is
		// converted through decToHexString and printed as day/month/year hour:minute:second.
		byte[] date = Arrays.copyOfRange(response, 64, 70);
		String day = Utils.decToHexString(date[0]);
		String month = Utils.decToHexString(date[1]);
		String year = Utils.decToHexString(date[2]);
		String hour = Utils.decToHexString(date[3]);
		String minute = Utils.decToHexString(date[4]);
		String second = Utils.decToHexString(date[5]);
		msg.append(I18NUtils.getString(I18N_A_M.DATE)).append(": ").append(day).append("/").append(month).append("/").append(year).append(" " + hour).append(":").append(minute).append(":").append(second).append("\n");

		byte[] partitionsArmStay = Arrays.copyOfRange(response, 10, 12);
		String oneToEightPartitionsArmStay = Utils.getBinaryStringFromByte(partitionsArmStay[0]);
		String panicStatus = Utils.getBinaryStringFromByte(response[70]);
		// The battery byte at index 134 is converted through decToHexString, and
		// getSystemBatteryStatus matches that string against "00" to "04".
		String systemBatteryStatus = Utils.decToHexString(response[134]);

		byte[] resources = Arrays.copyOfRange(response, 4, 6);
		String firstResources = Utils.getBinaryStringFromByte(resources[0]);

		// This line reads only the arm-stay position for partition 1; the same position is listed
		// again per partition below when the panel is partitioned.
		msg.append(I18NUtils.getString("PARTITIONS_ARM_STAY_ENABLED")).append(": ").append(getYesNo(Utils.isBitIn(oneToEightPartitionsArmStay, 7))).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.PANIC)).append(": ").append(getYesNo(Utils.isBitIn(panicStatus, 7))).append("\n");
		msg.append(I18NUtils.getString(I18N_N_Z.SILENT_PANIC)).append(": ").append(getYesNo(Utils.isBitIn(panicStatus, 6))).append("\n");
		msg.append(I18NUtils.getString("FIRE_PANIC")).append(": ").append(getYesNo(Utils.isBitIn(panicStatus, 5))).append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.MEDICAL_EMERGENCY)).append(": ").append(getYesNo(Utils.isBitIn(panicStatus, 4))).append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.BATTERY)).append(": ").append(getSystemBatteryStatus(systemBatteryStatus)).append("\n");
		msg.append(I18NUtils.getString("RESOURCES")).append("\n");
		msg.append("    ").append(I18NUtils.getString("PARTITIONED")).append(": ").append(getYesNo(Utils.isBitIn(firstResources, 3))).append("\n");
		msg.append("    ").append(I18NUtils.getString("WIFI_INSTALLED")).append(": ").append(getYesNo(Utils.isBitIn(firstResources, 4))).append("\n");
		msg.append("    ").append(I18NUtils.getString("ETHERNET_INSTALLED")).append(": ").append(getYesNo(Utils.isBitIn(firstResources, 5))).append("\n");
		msg.append("    ").append(I18NUtils.getString("GPRS_INSTALLED")).append(": ").append(getYesNo(Utils.isBitIn(firstResources, 6))).append("\n");
		msg.append("    ").append(I18NUtils.getString("PSTN_INSTALLED")).append(": ").append(getYesNo(Utils.isBitIn(firstResources, 7))).append("\n");

		String nineToSixteenPartitionsArmStay = Utils.getBinaryStringFromByte(partitionsArmStay[1]);
		// Recomputes the partitioned flag the same way handleStatusGeral does, because this method
		// receives only the response array.
		boolean partitions = Utils.isBitIn(firstResources, 3);
		byte[] partitions0to16Status = Arrays.copyOfRange(response, 21, 38);

		// Arm-stay uses one bit per partition across two bytes, read from position 7 down to 0 in
		// each byte. Partition 9 is therefore position 7 of the second byte, and partition 16 is
		// position 0.
		if (partitions) {
			msg.append(I18NUtils.getString("PARTITIONS_ARM_STAY_ENABLED")).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{1})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 7) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{2})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 6) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{3})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 5) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{4})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 4) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{5})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 3) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{6})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 2) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{7})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 1) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{8})).append(": ").append(Utils.isBitIn(oneToEightPartitionsArmStay, 0) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{9})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 7) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{10})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 6) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{11})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 5) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{12})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 4) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{13})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 3) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{14})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 2) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{15})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 1) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{16})).append(": ").append(Utils.isBitIn(nineToSixteenPartitionsArmStay, 0) ? I18NUtils.getString(I18N_A_M.ENABLED) : I18NUtils.getString(I18N_A_M.DISABLED)).append("\n");


			// Starts at 1 to skip the block's first byte, so partitions 1 to 16 come from response
			// indexes 22 to 37, matching getPartitionsStatus.
			for (int i = 1; i < partitions0to16Status.length; i++) {
				String partitionStatus = Utils.getBinaryStringFromByte(partitions0to16Status[i]);
				msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{i})).append("\n");

				msg.append("    ").append(I18NUtils.getString(I18N_A_M.ARMED)).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 7))).append("\n");
				msg.append("    ").append(I18NUtils.getString("ARMED_STAY")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 6))).append("\n");
				msg.append("    ").append(I18NUtils.getString("ALARM_TRIGGERED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 5))).append("\n");
				msg.append("    ").append(I18NUtils.getString("ALARM_OCCURRED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 4))).append("\n");
				msg.append("    ").append(I18NUtils.getString("READY_TO_ARM")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 3))).append("\n");
				msg.append("    ").append(I18NUtils.getString("IN_EXIT_DELAY")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 2))).append("\n");
				msg.append("    ").append(I18NUtils.getString("ARM_STAY_ALLOWED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 1))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.ENABLED)).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 0))).append("\n");
			}
		} else {
			// A non-partitioned panel reports only the block's first byte, index 21, as partition
			// 1.
			String partitionStatus = Utils.getBinaryStringFromByte(partitions0to16Status[0]);
			msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_NUMBER, new Object[]{1})).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_A_M.ARMED)).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 7))).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_A_M.ARMED_STAY)).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 6))).append("\n");
			msg.append("    ").append(I18NUtils.getString("ALARM_TRIGGERED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 5))).append("\n");
			msg.append("    ").append(I18NUtils.getString("ALARM_OCCURRED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 4))).append("\n");
			msg.append("    ").append(I18NUtils.getString("READY_TO_ARM")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 3))).append("\n");
			msg.append("    ").append(I18NUtils.getString("IN_EXIT_DELAY")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 2))).append("\n");
			msg.append("    ").append(I18NUtils.getString("ARM_STAY_ALLOWED")).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 1))).append("\n");
			msg.append("    ").append(I18NUtils.getString(I18N_A_M.ENABLED)).append(": ").append(getYesNo(Utils.isBitIn(partitionStatus, 0))).append("\n");
		}

		// Byte 20 is the general status. Two of its characters are decoded together by
		// getPartitionStatus into the armed state of the whole central.
		String generalStatus = Utils.getBinaryStringFromByte(response[20]);
		msg.append(I18NUtils.getString(I18N_A_M.GENERAL_STATUS)).append("\n");
		msg.append("    ").append(I18NUtils.getString("TROUBLES")).append(": ").append(getYesNo(Utils.isBitIn(generalStatus, 7))).append("\n");
		msg.append("    ").append(I18NUtils.getString("SIREN")).append(": ").append(getOnOff(Utils.isBitIn(generalStatus, 6))).append("\n");
		msg.append("    ").append(I18NUtils.getString("ALL_ZONES_CLOSED")).append(": ").append(getYesNo(Utils.isBitIn(generalStatus, 5))).append("\n");
		msg.append("    ").append(I18NUtils.getString("ZONES_IN_ALARM")).append(": ").append(getYesNo(Utils.isBitIn(generalStatus, 4))).append("\n");
		msg.append("    ").append(I18NUtils.getString("INHIBITED_ZONES")).append(": ").append(getYesNo(Utils.isBitIn(generalStatus, 3))).append("\n");
		msg.append("    ").append(I18NUtils.getString("CENTRAL")).append(": ").append(getPartitionStatus(generalStatus)).append("\n");
		msg.append("    ").append(I18NUtils.getString(I18N_A_M.ARMED_STAY)).append(": ").append(getYesNo(Utils.isBitIn(generalStatus, 0))).append("\n");

		// The two trouble bytes are 71 and 72. All eight flags of the first byte are listed, but
		// only position 7 of the second.
		byte[] generalTroubles = Arrays.copyOfRange(response, 71, 73);
		String generalTroubles1 = Utils.getBinaryStringFromByte(generalTroubles[0]);
		String generalTroubles2 = Utils.getBinaryStringFromByte(generalTroubles[1]);

		msg.append(I18NUtils.getString("GENERAL_TROUBLES")).append("\n");
		msg.append("    ").append(I18NUtils.getString("AC_PROBLEM")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 7))).append("\n");
		msg.append("    ").append(I18NUtils.getString("LOW_BATTERY")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 6))).append("\n");
		msg.append("    ").append(I18NUtils.getString("SYSTEM_BATTERY_NOT_CONNECTED")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 5))).append("\n");
		msg.append("    ").append(I18NUtils.getString("SHORT_CIRCUIT")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 4))).append("\n");
		msg.append("    ").append(I18NUtils.getString("PTSN_CUT_OUT_FAILURE")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 3))).append("\n");
		msg.append("    ").append(I18NUtils.getString("FAILURE_TO_COMMUNICATE")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 2))).append("\n");
		msg.append("    ").append(I18NUtils.getString(I18N_A_M.ETHERNET_INTERFACE)).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 1))).append("\n");
		msg.append("    ").append(I18NUtils.getString(I18N_A_M.GPRS_INTERFACE)).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles1, 0))).append("\n");
		msg.append("    ").append(I18NUtils.getString("RF_FAILURE")).append(": ").append(getYesNo(Utils.isBitIn(generalTroubles2, 7))).append("\n");

		byte[] zonesOpen1to8 = Arrays.copyOfRange(response, 38, 46);
		byte[] zonesInAlarm1to8 = Arrays.copyOfRange(response, 46, 54);
		byte[] zonesBypass1to8 = Arrays.copyOfRange(response, 54, 62);
		byte[] sensor1to8tamper = Arrays.copyOfRange(response, 89, 97);
		byte[] sensor1to8failure = Arrays.copyOfRange(response, 73, 81);
		byte[] sensor1to8battery = Arrays.copyOfRange(response, 105, 113);

		// Repeats the zone bit layout of getZonesWithInformationFromResponse, 64 zones with six
		// flags each, but only as text.
		for (int i = 0; i < 8; i++) {
			String zonesOpenBinary = Utils.getBinaryStringFromByte(zonesOpen1to8[i]);
			String zonesInAlarmBinary = Utils.getBinaryStringFromByte(zonesInAlarm1to8[i]);
			String zonesBypassBinary = Utils.getBinaryStringFromByte(zonesBypass1to8[i]);
			String zonesFailureBinary = Utils.getBinaryStringFromByte(sensor1to8failure[i]);
			String zonesTamperBinary = Utils.getBinaryStringFromByte(sensor1to8tamper[i]);
			String zonesBatteryBinary = Utils.getBinaryStringFromByte(sensor1to8battery[i]);

			for (int j = 0; j < 8; j++) {
				int zoneNumber = (i * 8) + j + 1;
				int binary = 7 - j;
				msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" " + zoneNumber).append(": ").append("\n");

				msg.append("    ").append(I18NUtils.getString(I18N_N_Z.OPEN)).append(": ").append(getYesNo(Utils.isBitIn(zonesOpenBinary, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("ALARM_TRIGGERED")).append(": ").append(getYesNo(Utils.isBitIn(zonesInAlarmBinary, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("INHIBITED")).append(": ").append(getYesNo(Utils.isBitIn(zonesBypassBinary, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.COMMUNICATION_ERROR)).append(": ").append(getYesNo(Utils.isBitIn(zonesFailureBinary, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("TAMPER_OPENED")).append(": ").append(getYesNo(Utils.isBitIn(zonesTamperBinary, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.LOW_BATTERY)).append(": ").append(getYesNo(Utils.isBitIn(zonesBatteryBinary, binary))).append("\n");
			}
		}

		// Keypads, sirens and repeaters each use two bytes per flag group, so each loop below
		// lists 16 devices, numbered 8i + j + 1 like the zones.
		byte[] keypad1to2failure = Arrays.copyOfRange(response, 81, 83);
		byte[] keypad1to2tamper = Arrays.copyOfRange(response, 97, 99);
		byte[] keypad1to2battery = Arrays.copyOfRange(response, 113, 115);

		for (int i = 0; i < 2; i++) {
			String keypadFailure = Utils.getBinaryStringFromByte(keypad1to2failure[i]);
			String keypadTamper = Utils.getBinaryStringFromByte(keypad1to2tamper[i]);
			String keypadBattery = Utils.getBinaryStringFromByte(keypad1to2battery[i]);
			for (int j = 0; j < 8; j++) {
				int keypadNumber = (i * 8) + j + 1;
				int binary = 7 - j;

				msg.append(I18NUtils.getString("KEYPAD")).append(keypadNumber).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.COMMUNICATION_ERROR)).append(": ").append(getYesNo(Utils.isBitIn(keypadFailure, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("TAMPER_OPENED")).append(": ").append(getYesNo(Utils.isBitIn(keypadTamper, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.LOW_BATTERY)).append(": ").append(getYesNo(Utils.isBitIn(keypadBattery, binary))).append("\n");
			}
		}

		// Sirens also have an on/off status group in bytes 62 and 63, alongside their failure,
		// tamper and battery groups.
		byte[] sirenStatus1to2 = Arrays.copyOfRange(response, 62, 64);
		byte[] siren1to2failure = Arrays.copyOfRange(response, 83, 85);
		byte[] siren1to2tamper = Arrays.copyOfRange(response, 99, 101);
		byte[] siren1to2battery = Arrays.copyOfRange(response, 115, 117);

		for (int i = 0; i < 2; i++) {
			String sirenStatus = Utils.getBinaryStringFromByte(sirenStatus1to2[i]);
			String sirenFailure = Utils.getBinaryStringFromByte(siren1to2failure[i]);
			String sirenTamper = Utils.getBinaryStringFromByte(siren1to2tamper[i]);
			String sirenBattery = Utils.getBinaryStringFromByte(siren1to2battery[i]);

			for (int j = 0; j < 8; j++) {
				int sirenNumber = (i * 8) + j + 1;
				int binary = 7 - j;
				msg.append(I18NUtils.getString("SIREN")).append(sirenNumber).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_N_Z.STATUS)).append(": ").append(getOnOff(Utils.isBitIn(sirenStatus, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.COMMUNICATION_ERROR)).append(": ").append(getYesNo(Utils.isBitIn(sirenFailure, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("TAMPER_OPENED")).append(": ").append(getYesNo(Utils.isBitIn(sirenTamper, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.LOW_BATTERY)).append(": ").append(getYesNo(Utils.isBitIn(sirenBattery, binary))).append("\n");
			}
		}


		byte[] repeater1to2tamper = Arrays.copyOfRange(response, 101, 103);
		byte[] repeater1to2failure = Arrays.copyOfRange(response, 85, 87);
		byte[] repeater1to2battery = Arrays.copyOfRange(response, 117, 119);

		for (int i = 0; i < 2; i++) {
			String repeaterFailure = Utils.getBinaryStringFromByte(repeater1to2failure[i]);
			String repeaterTamper = Utils.getBinaryStringFromByte(repeater1to2tamper[i]);
			String repeaterBattery = Utils.getBinaryStringFromByte(repeater1to2battery[i]);
			for (int j = 0; j < 8; j++) {
				int repeaterNumber = (i * 8) + j + 1;
				int binary = 7 - j;

				msg.append(I18NUtils.getString("REPEATER")).append(repeaterNumber).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.COMMUNICATION_ERROR)).append(": ").append(getYesNo(Utils.isBitIn(repeaterFailure, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString("TAMPER_OPENED")).append(": ").append(getYesNo(Utils.isBitIn(repeaterTamper, binary))).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.LOW_BATTERY)).append(": ").append(getYesNo(Utils.isBitIn(repeaterBattery, binary))).append("\n");
			}
		}

		// Thirteen keyfob battery bytes at indexes 121 to 133 give 13 × 8 = 104 keyfobs, with one
		// low-battery flag each.
		byte[] keyfob = Arrays.copyOfRange(response, 121, 134);
		for (int i = 0; i < 13; i++) {
			String keyfobBattery = Utils.getBinaryStringFromByte(keyfob[i]);
			for (int j = 0; j < 8; j++) {
				int keyfobNumber = (i * 8) + j + 1;
				int binary = 7 - j;

				msg.append(I18NUtils.getString("KEYBOF")).append(keyfobNumber).append("\n");
				msg.append("    ").append(I18NUtils.getString(I18N_A_M.LOW_BATTERY)).append(": ").append(getYesNo(Utils.isBitIn(keyfobBattery, binary))).append("\n");
			}
		}

		// The whole report, several hundred lines for zones, devices and keyfobs, is sent as a
		// single message.
		addMessageResponse(msg.toString(), central);
	}
    
    /**
     * Maps the two-character battery code to text. "00" and any unlisted value both give unknown,
     * because the default label shares that case.
     */
    private String getSystemBatteryStatus(String systemBatteryStatus) {
        switch (systemBatteryStatus) {
            default:
            case "00":
                return I18NUtils.getString(I18N_N_Z.UNKNOWN);
            case "01":
                return I18NUtils.getString("BATTERY_DEAD_OR_DISCONNECTED");
            case "02":
                return I18NUtils.getString(I18N_A_M.LOW_BATTERY);
            case "03":
                return I18NUtils.getString("BATTERY_MIDDLE");
            case "04":
                return I18NUtils.getString("BATTERY_FULL");
        }
    }

    /**
     * Turns a decoded flag into the localized yes or no used throughout the report.
     */
    private String getYesNo(boolean verify) {
        return verify ? I18NUtils.getString(I18N_N_Z.YES) : I18NUtils.getString(I18N_N_Z.NO);
    }

    /**
     * Turns a decoded flag into localized on or off; used for siren states.
     */
    private String getOnOff(boolean verify) {
        return verify ? I18NUtils.getString("ON") : I18NUtils.getString("OFF");
    }

    /**
     * Decodes the two characters at string indexes 1 and 2 of the general-status binary string.
     * "00" gives all disarmed, "01" partial and "11" all armed; "10" and any other pair give
     * unknown. The string must be at least three characters long, or substring throws.
     */
    private String getPartitionStatus(String generalStatus) {
        switch (generalStatus.substring(1, 3)) {
            default:
            case "10":
                return I18NUtils.getString(I18N_N_Z.UNKNOWN);
            case "00":
                return I18NUtils.getString("ALL_DISARMED");
            case "01":
                return I18NUtils.getString("PARTIAL");
            case "11":
                return I18NUtils.getString("ALL_ARMED");
        }
    }

}
