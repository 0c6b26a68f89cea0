/*
 * Decodes a fixed-offset binary status reply into hex-string and numeric fields at construction,
 * then serves it two ways. getCommandResponseMessage builds a localized multi-line text report
 * section by section, while the ForMySecurity and ToMySecurity methods turn the same fields into
 * lists of partition, PGM and zone objects. Every reader works from the strings set in
 * initializeAttributes, except the PGM list, which rereads byte 11 from the kept raw array. Bit
 * flags are read by expanding a hex byte to binary with Utils and testing characters by position,
 * with position 0 as the most significant bit. Partition text relies on the inherited
 * setPartitionStatus and getPartitionStatusResponse, called in that order.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.command.jfl.active100bus;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.PgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.GPRSZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.PartitionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.GPRSJflV5ZoneBuilder;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100.JFLActiveV5ZoneStatus;
import br.com.zenlalin.sigmaReceptor.enumeration.JFLActive100EletrifierStatus;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

public class JflActive100BusCommandResponse extends JFLActive100BusCommandStatus {

	/**
	 * Bytes 2 and 3 decoded as text with the platform default charset.
	 */
	private String kp;

	/**
	 * Bytes 4 to 9 as 12 hex characters; the report prints only the first ten, as day, month,
	 * year, hour and minute.
	 */
	private String date;

	/**
	 * Byte 10 widened to the range 0 to 255.
	 */
	private int battery;

	private String pgm;

	/**
	 * Bytes 12 to 27 as 32 hex characters, two per partition, so 16 partitions.
	 */
	private String partitionStatus;

	private JFLActive100EletrifierStatus eletrifierStatus;

	/**
	 * Bytes 29 to 78 as 100 hex characters; each single character is the status code of one zone.
	 */
	private String zoneStatus;

	/**
	 * Bytes 79 to 83 as 10 hex characters, of which the report reads the first 8.
	 */
	private String problemStatus;

	private String electrifierPermission;

	private String pgmPermission;

	/**
	 * Bytes 86 to 101, one byte of permission bits per partition.
	 */
	private String partitionPermission;

	/**
	 * Bytes 102 to 114 as 26 hex characters, one bit per zone, with zone 1 at the most significant
	 * bit of the first byte.
	 */
	private String zoneInibitionPermission;
	
	/**
	 * Raw packet, kept so getPgmStatusForMySecurity can reread byte 11.
	 */
	private byte[] data;

	/**
	 * data must be non-null and at least 102 bytes long, or Arrays.copyOfRange throws. A packet
	 * shorter than 115 bytes still parses, with its missing tail read as zero bytes. Bytes 0 and 1
	 * are not read.
	 */
	public JflActive100BusCommandResponse(byte[] data) {
		super();
		initializeAttributes(data);
	}

	public String getZoneStatus() {
		return zoneStatus;
	}

	private void initializeAttributes(byte[] data) {
		this.kp = new String(Arrays.copyOfRange(data, 2, 4));
		this.date = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 4, 10));
		// Goes through unsignedToBytes so high byte values become 128 to 255 instead of negative
		// ints.
		this.battery = unsignedToBytes(Arrays.copyOfRange(data, 10, 11)[0]);
		this.pgm = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 11, 12));
		this.partitionStatus = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 12, 28));
		this.eletrifierStatus = JFLActive100EletrifierStatus.getStatus(Arrays.copyOfRange(data, 28, 29)[0]);
		this.zoneStatus = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 29, 79));
		this.problemStatus = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 79, 84));
		this.electrifierPermission = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 84, 85));
		this.pgmPermission = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 85, 86));
		this.partitionPermission = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 86, 102));
		this.zoneInibitionPermission = DatatypeConverter.printHexBinary(Arrays.copyOfRange(data, 102, 115));
		this.data = data;
	}

	/**
	 * Masking drops the sign extension, so byte -1 (0xFF) yields 255.
	 */
	public static int unsignedToBytes(byte b) {
		return b & 0xFF;
	}

	@Override
	public String getCommandResponseMessage() {
		// The order of these calls fixes the order of the sections in the report text.
		StringBuilder msg = new StringBuilder();
		getMessageStatusGeralDateTime(msg);
		getMessageBatteryLevel(msg);
		getMessagePGMStatus(msg);
		getMessagePartitionStatus(msg);
		msg.append(I18NUtils.getStringWithColon(I18N_A_M.ELECTRIFIER_STATUS)).append(" ").append(eletrifierStatus.getMessage()).append("\n");
		getZoneStatus(msg);
		getProblemStatus(msg);
		getElectrifierPermission(msg);
		getPGMPermission(msg);
		getPartitionPermission(msg);
		getZonesInhibitionPermission(msg);
		return msg.toString();
	}

	private void getMessageStatusGeralDateTime(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_A_M.DATE_COLON)).append(" ");
		// The hex digits of each date byte are printed unchanged, so bytes 15 03 24 10 30 read as
		// 15/03/2024 and 10:30; the century is always 20.
		msg.append(this.date.substring(0, 2)).append("/");
		msg.append(this.date.substring(2, 4)).append("/");
		msg.append("20").append(this.date.substring(4, 6));
		msg.append("\n");
		msg.append(I18NUtils.getString(I18N_A_M.HOUR_COLON)).append(" ");
		msg.append(this.date.substring(6, 8)).append(":");
		msg.append(this.date.substring(8, 10));
		msg.append("\n");
	}

	private void getMessageBatteryLevel(StringBuilder msg) {
		// Integer division by 14 truncates, so raw 182 shows as 13V; the maximum of 255 gives 18,
		// which fits the byte cast.
		msg.append(I18NUtils.getString(I18N_A_M.BATTERY_VOLTAGE_COLON)).append(" ")
				.append((byte) (this.battery / 14)).append("V").append("\n");
	}

	private void getMessagePGMStatus(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_A_M.JFL_ACTIVE100_PGM_STATUS)).append("\n");
		// Keeps the last four binary digits and reads them right to left. For byte 05 the nibble
		// is 0101, so PGM 1 and 3 are on and PGM 2 and 4 are off.
		String pgmNibble = Utils.hexToBinary(this.pgm).substring(4);

		msg.append("- PGM 1 ").append(pgmNibble.charAt(3) == '1' ? I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER)).append("\n");
		msg.append("- PGM 2 ").append(pgmNibble.charAt(2) == '1' ? I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER)).append("\n");
		msg.append("- PGM 3 ").append(pgmNibble.charAt(1) == '1' ? I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER)).append("\n");
		msg.append("- PGM 4 ").append(pgmNibble.charAt(0) == '1' ? I18NUtils.getString(I18N_N_Z.SWITCHED_ON_LOWER) : I18NUtils.getString(I18N_N_Z.SWITCHED_OFF_LOWER)).append("\n");
	}

	private void getMessagePartitionStatus(StringBuilder msg) {
		// The inherited getPartitionStatusResponse reads what setPartitionStatus stores, so the
		// set must come first.
		this.setPartitionStatus(this.partitionStatus);
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITION_STATUS)).append("\n").append(getPartitionStatusResponse());
	}

	public List<PartitionStatus> getPartitionStatusForMySecurity() {
		List<PartitionStatus> list = new ArrayList<>();
		int partitionNumber = 1;
		// partitionPermission and partitionStatus both hold 32 hex characters, so this walks the
		// 16 byte pairs of partitionStatus.
		for (int i = 0; i < this.partitionPermission.length(); i += 2) {
			int mask = Integer.valueOf(this.partitionStatus.substring(i, i + 2), 16);
			// Codes 1 and 129 (0x81) give state 0, and 2, 3, 130 and 131 give state 1, so the top
			// bit leaves these results unchanged. For example, 82 parses to 130 and gives state 1.
			// Any other code adds no entry.
			switch (mask) {
			case 1:
			case 129:
				list.add(new PartitionStatus(partitionNumber, 0));
				break;
			case 2:
			case 3:
			case 130:
			case 131:
				list.add(new PartitionStatus(partitionNumber, 1));
				break;
			default:
				break;
			}
			// The counter advances even for skipped codes, so each entry keeps its position-based
			// partition number.
			partitionNumber++;
		}
		return list;
	}

	public List<PgmStatus> getPgmStatusForMySecurity() {
		List<PgmStatus> pgmStatus = new ArrayList<>();

		// charAt(7) is the least significant bit and maps to PGM 1, the same layout
		// getMessagePGMStatus uses.
		String pgm = Utils.byteToBinary(this.data[11]);

		pgmStatus.add(new PgmStatus(1, pgm.charAt(7) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(2, pgm.charAt(6) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(3, pgm.charAt(5) == '0' ? 0 : 1));
		pgmStatus.add(new PgmStatus(4, pgm.charAt(4) == '0' ? 0 : 1));

		return pgmStatus;
	}

	public List<GPRSZone> getZonesToMySecurity() {
		List<GPRSZone> zones = new ArrayList<>();

		String binaryZonesInhibitionPermission = Utils.hexToBinary(this.zoneInibitionPermission);

		// Stopping one short of the 100 characters covers zones 1 to 99.
		for (int i = 0; i < this.zoneStatus.length() - 1; i++) {
			// Parses the character as a decimal digit, so a hex letter A to F makes
			// Integer.valueOf throw NumberFormatException.
			int hex = Integer.valueOf(String.valueOf(this.zoneStatus.charAt(i)));
			JFLActiveV5ZoneStatus status = JFLActiveV5ZoneStatus.valueOfCode(hex);

			// Codes that valueOfCode does not know are dropped, and later zones keep their i + 1
			// numbers.
			if (status != null) {
				// The inhibition bit index passed is the same zero-based index as the zone.
				zones.add(new GPRSJflV5ZoneBuilder(i + 1, status, Utils.isBitIn(binaryZonesInhibitionPermission, i)).build());
			}
		}

		return zones;
	}

	private void getZoneStatus(StringBuilder msg) {

		// Covers the same 99 zones as getZonesToMySecurity. A code outside 0 to 8 still produces a
		// line, with empty status text.
		for (int i = 0; i < this.zoneStatus.length() - 1; i++) {
			msg.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(i + 1).append(": ").append(getZonesStatus(this.zoneStatus.charAt(i))).append("\n");
		}
	}

	private String getZonesStatus(char nibble) {
		switch (nibble) {
		case '0':
			return I18NUtils.getString(I18N_A_M.DISABLED_FEMALE_2).toLowerCase();
		case '1':
			return I18NUtils.getString(I18N_A_M.INHIBITED).toLowerCase();
		case '2':
			return I18NUtils.getString(I18N_N_Z.TRIGGERING).toLowerCase();
		case '3':
			return I18NUtils.getString(I18N_N_Z.NO_COMMUNICATION).toLowerCase();
		case '4':
			return I18NUtils.getString(I18N_N_Z.SHORT_CIRCUITED).toLowerCase();
		case '5':
			return I18NUtils.getString(I18N_N_Z.OPEN_TAMPER).toLowerCase();
		case '6':
			return I18NUtils.getString(I18N_A_M.LOW_BATTERY).toLowerCase();
		case '7':
			return I18NUtils.getString(I18N_N_Z.OPEN_FEMALE).toLowerCase();
		case '8':
			return I18NUtils.getString(I18N_A_M.CLOSE_FEMALE).toLowerCase();
		default:
			return "";
		}
	}

	private void getProblemStatus(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_N_Z.PROBLEMS_COLON)).append("\n");
		// Only the first four of the five problem bytes are rendered.
		getByte1StatusProblem(msg);
		getByte2StatusProblem(msg);
		getByte3StatusProblem(msg);
		getByte4StatusProblem(msg);
	}

	private void getByte1StatusProblem(StringBuilder msg) {
		// Position 0 of the binary string is the most significant bit. Each set bit appends its
		// label on its own line.
		String problemStatusBinary = Utils.hexToBinary(this.problemStatus.substring(0, 2));
		msg.append(getMessage(problemStatusBinary.charAt(0), I18NUtils.getString(I18N_A_M.LOW_BATTERY_OF_REMOTE_CONTROL_OR_WIRELESS_SENSOR)));
		msg.append(getMessage(problemStatusBinary.charAt(1), I18NUtils.getString(I18N_N_Z.SUPERVISION_SENSOR)));
		msg.append(getMessage(problemStatusBinary.charAt(2), I18NUtils.getString(I18N_A_M.AUXILIARY_OUTPUT)));
		msg.append(getMessage(problemStatusBinary.charAt(3), I18NUtils.getString(I18N_N_Z.TAMPER_LOWERCASE)));
		msg.append(getMessage(problemStatusBinary.charAt(4), "DHCP"));
		msg.append(getMessage(problemStatusBinary.charAt(5), I18NUtils.getString(I18N_N_Z.NETWORK_CABLE)));
		msg.append(getMessage(problemStatusBinary.charAt(6), I18NUtils.getString(I18N_A_M.MOBILE_MODULE)));
		msg.append(getMessage(problemStatusBinary.charAt(7), I18NUtils.getString(I18N_N_Z.SMS)));
	}

	private void getByte2StatusProblem(StringBuilder msg) {
		String problemStatusBinary = Utils.hexToBinary(this.problemStatus.substring(2, 4));
		msg.append(getMessage(problemStatusBinary.charAt(0), I18NUtils.getString(I18N_A_M.ETHERNET)));
		msg.append(getMessage(problemStatusBinary.charAt(1), I18NUtils.getString(I18N_A_M.GPRS)));
		msg.append(getMessage(problemStatusBinary.charAt(2), I18NUtils.getString(I18N_N_Z.PHONE_LINE)));
		msg.append(getMessage(problemStatusBinary.charAt(3), I18NUtils.getString(I18N_N_Z.SHORT_CIRCUITED)));
		msg.append(getMessage(problemStatusBinary.charAt(4), I18NUtils.getString(I18N_A_M.KEYBOARD)));
		msg.append(getMessage(problemStatusBinary.charAt(5), I18NUtils.getString(I18N_A_M.BUZZER)));
		msg.append(getMessage(problemStatusBinary.charAt(6), I18NUtils.getString(I18N_A_M.BATTERY)));
		msg.append(getMessage(problemStatusBinary.charAt(7), "AC"));
	}

	private void getByte3StatusProblem(StringBuilder msg) {
		String problemStatusBinary = Utils.hexToBinary(this.problemStatus.substring(4, 6));
		msg.append(getMessage(problemStatusBinary.charAt(0), I18NUtils.getString(I18N_A_M.INVERTED_BATTERY_OR_SHORT_CIRCUITED)));
		msg.append(getMessage(problemStatusBinary.charAt(1), I18NUtils.getString(I18N_A_M.IP_DESTINATION, "1")));
		msg.append(getMessage(problemStatusBinary.charAt(2), I18NUtils.getString(I18N_A_M.IP_DESTINATION, "2")));
		msg.append(getMessage(problemStatusBinary.charAt(3), I18NUtils.getString(I18N_A_M.DNS_SERVER)));
		// Position 4 of this byte has no label.
		msg.append(getMessage(problemStatusBinary.charAt(5), I18NUtils.getString(I18N_A_M.BUZZER_SUPERVISION)));
		msg.append(getMessage(problemStatusBinary.charAt(6), I18NUtils.getString(I18N_N_Z.WIRELESS_PASSWORD)));
		msg.append(getMessage(problemStatusBinary.charAt(7), I18NUtils.getString(I18N_N_Z.WIRELESS_AUTHENTICATION)));
	}

	private void getByte4StatusProblem(StringBuilder msg) {
		String problemStatusBinary = Utils.hexToBinary(this.problemStatus.substring(6, 8));
		msg.append(getMessage(problemStatusBinary.charAt(0), I18NUtils.getString(I18N_N_Z.SSID_NOT_FOUND)));
		msg.append(getMessage(problemStatusBinary.charAt(1), I18NUtils.getString(I18N_A_M.IP_CONFLICT)));
		msg.append(getMessage(problemStatusBinary.charAt(2), I18NUtils.getString(I18N_A_M.BUS)));
		msg.append(getMessage(problemStatusBinary.charAt(3), "DDNS"));
		msg.append(getMessage(problemStatusBinary.charAt(4), I18NUtils.getString(I18N_N_Z.NOTIFICATION)));
		msg.append(getMessage(problemStatusBinary.charAt(5), I18NUtils.getString(I18N_A_M.ETHERNET_MODULE)));
		msg.append(getMessage(problemStatusBinary.charAt(6), I18NUtils.getString(I18N_N_Z.CARRIER_SIGNAL_LEVEL)));
		msg.append(getMessage(problemStatusBinary.charAt(7), I18NUtils.getString(I18N_A_M.MOBILE_CHIP)));
	}

	/**
	 * Any character other than '1' yields empty text, so a clear bit adds no line.
	 */
	private String getMessage(char bit, String okMessage) {
		return bit != '1' ? "" : okMessage + "\n";
	}

	private void getElectrifierPermission(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_A_M.ELECTRIFIER_PERMISSION)).append("\n");
		String electrifierBinary = Utils.hexToBinary(this.electrifierPermission);
		// Only positions 0 and 3 of the permission byte are reported.
		msg.append(getMessage(electrifierBinary.charAt(0), I18NUtils.getString(I18N_A_M.DISARM_VERB)));
		msg.append(getMessage(electrifierBinary.charAt(3), I18NUtils.getString(I18N_A_M.ARM_AWAY)));
	}

	private void getPGMPermission(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_N_Z.PGM_PERMISSIONS)).append("\n");
		// Uses the same nibble layout as getMessagePGMStatus but lists only the PGMs whose bit is
		// 1.
		String pgmNibble = Utils.hexToBinary(this.pgmPermission).substring(4);
		msg.append(getMessage(pgmNibble.charAt(3), "- PGM 1"));
		msg.append(getMessage(pgmNibble.charAt(2), "- PGM 2"));
		msg.append(getMessage(pgmNibble.charAt(1), "- PGM 3"));
		msg.append(getMessage(pgmNibble.charAt(0), "- PGM 4"));
	}

	private void getPartitionPermission(StringBuilder msg) {
		msg.append(I18NUtils.getString(I18N_N_Z.PARTITIONS_PERMISSIONS)).append("\n");
		int partitionNumber = 1;
		// The 32 hex characters give partitions 1 to 16, one byte each.
		for (int i = 0; i < this.partitionPermission.length(); i += 2) {
			msg.append(I18NUtils.getString(I18N_N_Z.PARTITION)).append(" ").append(partitionNumber++).append(": ")
					.append(getPermissionMessage(this.partitionPermission.substring(i, i + 2))).append("\n");
		}
	}

	private String getPermissionMessage(String byteString) {
		StringBuilder strBuilder = new StringBuilder();
		String binaryNibble = Utils.hexToBinary(byteString);
		// Reads the five low bits from the least significant bit upward. Every label keeps a
		// trailing comma and space, and a byte with none of them set gives empty text. For
		// example, 11 expands to 00010001, giving the disarm and ready labels.
		strBuilder.append(getMessageWithComma(binaryNibble.charAt(7), I18NUtils.getString(I18N_A_M.DISARM_VERB)));
		strBuilder.append(getMessageWithComma(binaryNibble.charAt(6), I18NUtils.getString(I18N_A_M.ARM_VERB)));
		strBuilder.append(getMessageWithComma(binaryNibble.charAt(5), I18NUtils.getString(I18N_A_M.ARM_STAY)));
		strBuilder.append(getMessageWithComma(binaryNibble.charAt(4), I18NUtils.getString(I18N_A_M.ARM_AWAY)));
		strBuilder.append(getMessageWithComma(binaryNibble.charAt(3), I18NUtils.getString(I18N_N_Z.READY)));
		return strBuilder.toString();
	}

	private String getMessageWithComma(char bit, String okMessage) {
		return bit != '1' ? "" : okMessage + ", ";
	}

	private void getZonesInhibitionPermission(StringBuilder msg) {
		String binaryZonesInhibitionPermission = Utils.hexToBinary(this.zoneInibitionPermission);

		msg.append(I18NUtils.getString(I18N_N_Z.ZONE_INHIBITION_PERMISSION)).append("\n");

		// The 26 hex characters expand to 104 bits, and stopping 4 short lists zones 1 to 100
		// only.
		for (int i = 0; i < binaryZonesInhibitionPermission.length() - 4; i++) {

			if (binaryZonesInhibitionPermission.charAt(i) == '1') {
				msg.append("- ").append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(i + 1).append("\n");
			}
		}
	}

}
