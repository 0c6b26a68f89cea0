/*
 * Decodes one text status response from the alarm panel into a PanelStatus that carries both a
 * readable multi-line report and structured partition and zone objects. Each field is read from a
 * fixed character range of the immutable response string, most as a two-character hexadecimal
 * byte, while the panel clock is read as decimal digits. getMessages drives the whole parse in a
 * fixed order and calls the private field decoders. getCommunicationMean is a separate entry point
 * that reads only the two connection bytes. The zone and partition counts set by the constructor
 * decide how many ranges are read.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.enumeration.ReceptorType;
import br.com.zenlalin.util.I18NUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/** The Class JflActive32CommandResponse. */
public class JflActive32CommandResponse {

	/** The Constant BATTERY_LEVEL_MIN_VALUE. */
	private static final int BATTERY_LEVEL_MIN_VALUE = 0x93;
	/** The Constant BATTERY_LEVEL_MAX_VALUE. */
	private static final int BATTERY_LEVEL_MAX_VALUE = 0xB6;
	
	/** The total partitions. */
	private int TOTAL_PARTITIONS = 4;
	
	/** The total zones. */
	private int TOTAL_ZONES = 32;

	/** The version. */
	private final int version;
	
	/** The response. */
	private final String response;

	/** The receptorType. */
	private final ReceptorType receptorType;

	/** Instantiates a new jfl active32 command response.
	 *
	 * @param version the version
	 * @param response the response */
	public JflActive32CommandResponse(final int version, final String response) {
		// Keeps the default counts of 4 partitions and 32 zones, so the response must reach at
		// least character 126 (62 + 32 * 2) for getMessages to read every zone.
		this.version = version;
		this.response = response;
		this.receptorType = ReceptorType.JFL_ACTIVE32;
	}

	/** Instantiates a new jfl active32 command response.
	 *
	 * @param version the version
	 * @param response the response
	 * @param zones the zones
	 * @param partitions the partitions */
	public JflActive32CommandResponse(final int version, final String response, final int zones, final int partitions) {
		// The given counts replace the defaults; zones are read from 62 + 2 * (n - 1), so the
		// response needs at least 62 + 2 * zones characters, and getMessagePartitionStatus only
		// has offsets for partitions 1 to 4.
		this.version = version;
		this.response = response;
		this.TOTAL_ZONES = zones;
		this.TOTAL_PARTITIONS = partitions;
		this.receptorType = ReceptorType.JFL_ACTIVE20V3;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object) */
	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof JflActive32CommandResponse)) {
			return false;
		}

		// Reflection compares every field, so two responses are equal only when version, response
		// text, both counts and receptor type all match.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode() */
	@Override
	public int hashCode() {
		// Reflection hashing uses the same fields as equals, which keeps the two consistent.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString() */
	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

	/** Gets the messages.
	 *
	 * @return the messages */
	public PanelStatus getMessages() {
		// Text and structured data are built in one pass: partitions, PGM byte, account codes,
		// problem bytes, battery, clock and then zones.
		final PanelStatus panelStatus = new PanelStatus();

		final StringBuilder message = new StringBuilder();
		message.append(I18NUtils.getString(I18N_N_Z.NUMBER_OF_PARTITIONS_COLON)).append(" ").append(
				getNumberOfPartitions()).append("\n");

		for (int i = 1; i <= this.TOTAL_PARTITIONS; i++) {
			final String[] statusMessage = getMessagePartitionStatus(i);
			message.append(statusMessage[0]).append("\n");
			// statusMessage[1] is the decimal text of the parsed byte, so it must be one of the
			// six codes in JflActive32AlarmPanelStatus before getStatus can map it to 0 for
			// disarmed or 1 for an armed state.
			final JflActive32AlarmPanelStatus status =  JflActive32AlarmPanelStatus.valueOfCode(Integer.valueOf(statusMessage[1]));
			final PartitionStatus partitionStatus = new PartitionStatus(i, status.getStatus(), status.toString());
			panelStatus.getPartitionsStatus().add(partitionStatus);
		}

		// Characters 28 to 29 hold the PGM byte in hexadecimal.
		final JflActive32PgmStatus pgmStatus = new JflActive32PgmStatus(Integer.parseInt(this.response.substring(28,
				30), 16));
		panelStatus.setPgmStatus(pgmStatus.getPgmStatus());
		message.append(pgmStatus.getMessage()).append("\n");
		
		for (int i = 1; i <= this.TOTAL_PARTITIONS; i++) {
			message.append(getMessageAccountCode(i)).append("\n");
		}

		// Each problem line already ends with a newline, so no separator is appended here, and a
		// response with no problem flags adds nothing.
		message.append(getMessageProblems());

		message.append(getMessageBattery()).append("\n");
		message.append(getMessageCurrentTimestamp()).append("\n");

		// Each zone is decoded twice from the same byte, once for the text line and once for the
		// GPRSZone object.
		for (int i = 1; i <= this.TOTAL_ZONES; i++) {
			message.append(getMessageZone(i)).append("\n");
			panelStatus.getZones().add(createZone(i));
		}

		panelStatus.setMessages(message.toString());
		return panelStatus;
	}

	/** Gets the message partition status.
	 *
	 * @param partitionNumber the partition number
	 * @return the message partition status
	 * @throws NumberFormatException the number format exception */
	private String[] getMessagePartitionStatus(final int partitionNumber) throws NumberFormatException {
		// Partition bytes sit in consecutive pairs from character 54: A at 54 to 55 and D at 60 to
		// 61. For example, "82" parses to 130 and gives ARMED_BUZZER_RINGING, and the array
		// returns the label text plus "130".
		Integer code;
		I18N_N_Z partition;
		final String status;
		switch (partitionNumber) {
		case 1:
			code = Integer.parseInt(this.response.substring(54, 56), 16);
			partition = I18N_N_Z.PARTITION_A;
			break;
		case 2:
			code = Integer.parseInt(this.response.substring(56, 58), 16);
			partition = I18N_N_Z.PARTITION_B;
			break;
		case 3:
			code = Integer.parseInt(this.response.substring(58, 60), 16);
			partition = I18N_N_Z.PARTITION_C;
			break;
		case 4:
			code = Integer.parseInt(this.response.substring(60, 62), 16);
			partition = I18N_N_Z.PARTITION_D;
			break;
		default:
			return new String[0];
		}
		status = String.format("%s: %s", I18NUtils.getString(partition), I18NUtils
				.getString(JflActive32AlarmPanelStatus.valueOfCode(code).name()));
		return new String[] { status, code.toString() };
	}

	/** Gets the communication mean.
	 *
	 * @return the communication mean */
	public String getCommunicationMean() {
		// IP1 is checked before IP2, and the first connected mean wins. An empty string results
		// when both codes are unknown, DISABLED or DISCONNECTED.
		final JflActive32ConnectionMean communicationMeanIp1 = getConnectionTypeIP1();
		if (communicationMeanIp1 != null && communicationMeanIp1.isConnected()) {
			return I18NUtils.getString(communicationMeanIp1.name());
		}
		final JflActive32ConnectionMean communicationMeanIp2 = getConnectionTypeIP2();
		if (communicationMeanIp2 != null && communicationMeanIp2.isConnected()) {
			return I18NUtils.getString(communicationMeanIp2.name());
		}
		return "";
	}

	/** Gets the connection type ip1.
	 *
	 * @return the connection type ip1
	 * @throws NumberFormatException the number format exception */
	private JflActive32ConnectionMean getConnectionTypeIP1() throws NumberFormatException {
		// Characters 34 to 35 hold the IP1 connection code in hexadecimal, and unknown codes yield
		// null.
		final int code = Integer.parseInt(this.response.substring(34, 36), 16);
		return JflActive32ConnectionMean.valueOfCode(code);
	}

	/** Gets the connection type ip2.
	 *
	 * @return the connection type ip2
	 * @throws NumberFormatException the number format exception */
	private JflActive32ConnectionMean getConnectionTypeIP2() throws NumberFormatException {
		// Characters 36 to 37 hold the IP2 connection code.
		final int code = Integer.parseInt(this.response.substring(36, 38), 16);
		return JflActive32ConnectionMean.valueOfCode(code);
	}

	/** Gets the message account code.
	 *
	 * @param partitionNumber the partition number
	 * @return the message account code */
	private String getMessageAccountCode(final int partitionNumber) {
		// Each account code is four raw characters starting at 38, so partition 1 reads 38 to 41
		// and partition 4 reads 50 to 53. The code is shown as text and is not parsed.
		final int moves = (partitionNumber - 1) * 4;
		final String accountCode = this.response.substring(38 + moves, 42 + moves);
		final String accountChar = Arrays.asList("A", "B", "C", "D").get(partitionNumber - 1);

		return String.format("%s %s: %s", I18NUtils.getString(I18N_A_M.ACCOUNT_OF_THE_PARTITION), accountChar,
				accountCode);
	}

	/** Gets the message zone.
	 *
	 * @param zoneNumber the zone number
	 * @return the message zone */
	private String getMessageZone(final int zoneNumber) {
		// Zone bytes start at 62, two characters each: zone 1 reads 62 to 63 and zone 32 reads 124
		// to 125. The same two characters feed both the status decoder and the inhibition decoder.
		final int moves = (zoneNumber - 1) * 2;
		final String zoneInfo = this.response.substring(62 + moves, 64 + moves);
		final JflActive32ZoneStatus status = JflActive32ZoneStatus.valueOfCode(zoneInfo);
		final JflActive32ZoneInhibition inhibition = JflActive32ZoneInhibition.valueOfCode(zoneInfo);

		final StringBuilder message = new StringBuilder();
		message.append(I18NUtils.getString(I18N_N_Z.ZONE)).append(" ").append(zoneNumber).append(": ");
		message.append(I18NUtils.getString(status.getMessage())).append(", ");
		message.append(I18NUtils.getString(inhibition.name()));
		return message.toString();
	}

	/** Gets the number of partitions.
	 *
	 * @return the number of partitions */
	private int getNumberOfPartitions() {
		// This count is only printed; the loops in getMessages use TOTAL_PARTITIONS instead.
		return Integer.parseInt(this.response.substring(4, 6), 16);
	}

	/** Gets the message battery.
	 *
	 * @return the message battery */
	private String getMessageBattery() {
		// The level is rounded to a whole percent, and the voltage is shown with one decimal in a
		// field four characters wide.
		return String.format("%s: %.0f%% (%4.1fV)", I18NUtils.getString(I18N_A_M.BATTERY_LEVEL), getBatteryLevel(),
				getBatteryVoltage());
	}

	/** Gets the battery level.
	 *
	 * @return the battery level */
	private float getBatteryLevel() {
		// The raw byte at characters 18 to 19 is clamped to the range 0x93 (147) to 0xB6 (182) and
		// scaled linearly over the span of 35. For example, 0xA4 is 164, which gives 17 / 35 * 100
		// ≈ 48.6, shown as "49%".
		final int batteryLevel = Integer.parseInt(this.response.substring(18, 20), 16);
		
		if (batteryLevel <= BATTERY_LEVEL_MIN_VALUE) {
			return 0.0f;
		} else if (batteryLevel >= BATTERY_LEVEL_MAX_VALUE) {
			return 100.0f;
		} else {
			final int menorLevel = batteryLevel - BATTERY_LEVEL_MIN_VALUE;
			final int total = BATTERY_LEVEL_MAX_VALUE - BATTERY_LEVEL_MIN_VALUE;
			return ((float) menorLevel / (float) total) * 100.0f;
		}
	}

	/** Gets the battery voltage.
	 *
	 * @return the battery voltage */
	private float getBatteryVoltage() {
		// Uses the same byte as the level, divided by 14, so 0xA4 (164) gives about 11.7 V and
		// 0xB6 (182) gives 13.0 V.
		return Integer.parseInt(this.response.substring(18, 20), 16) / 14.0f;
	}

	/** Gets the message current timestamp.
	 *
	 * @return the message current timestamp */
	private String getMessageCurrentTimestamp() {
		return String.format("%s %s", I18NUtils.getString(I18N_A_M.DATE_COLON), new SimpleDateFormat(I18NUtils
				.getString(I18N_A_M.DATE_TIME_FORMAT)).format(getCurrentTimestamp()));
	}

	/** Gets the current timestamp.
	 *
	 * @return the current timestamp */
	private Date getCurrentTimestamp() {
		// The clock digits are parsed as decimal, not hexadecimal, in the order hour, minute,
		// second, day, month and two-digit year across characters 6 to 17. One is subtracted from
		// the month because GregorianCalendar months start at zero.
		final int year = Integer.parseInt(this.response.substring(16, 18)) + 2000;
		final int month = Integer.parseInt(this.response.substring(14, 16)) - 1;
		final int day = Integer.parseInt(this.response.substring(12, 14));
		final int hour = Integer.parseInt(this.response.substring(6, 8));
		final int minute = Integer.parseInt(this.response.substring(8, 10));
		final int second = Integer.parseInt(this.response.substring(10, 12));
		return new GregorianCalendar(year, month, day, hour, minute, second).getTime();
	}

	/** Gets the message problems.
	 *
	 * @return the message problems */
	private String getMessageProblems() {
		// The four problem bytes sit at characters 20, 22, 24 and 26, and their messages are
		// concatenated in that order.
		final StringBuilder problems = new StringBuilder();
		problems.append(getMessageProblems1());
		problems.append(getMessageProblems2());
		problems.append(getMessageProblems3());
		problems.append(getMessageProblems4());
		return problems.toString();
	}

	/** Gets the message problems1.
	 *
	 * @return the message problems1
	 * @throws NumberFormatException the number format exception */
	private String getMessageProblems1() throws NumberFormatException {
		// Characters 20 to 21 form the first problem byte, and each flag that is set adds one line
		// ending in a newline.
		final JflActive32Problem1 problem1 = new JflActive32Problem1(Integer
				.parseInt(this.response.substring(20, 22), 16));
		final StringBuilder problems = new StringBuilder();
		if (problem1.isRemoteControlBattery()) {
			problems.append(I18NUtils.getString(I18N_N_Z.REMOTE_CONTROL_BATTERY_PROBLEM)).append("\n");
		}
		if (problem1.isWirelessSensorSurveillance()) {
			problems.append(I18NUtils.getString(I18N_N_Z.WIRELESS_SENSOR_SURVEILLANCE_PROBLEM)).append("\n");
		}
		if (problem1.isAuxiliaryOutput()) {
			problems.append(I18NUtils.getString(I18N_A_M.AUXILIARY_OUTPUT_PROBLEM)).append("\n");
		}
		if (problem1.isTamper()) {
			problems.append(I18NUtils.getString(I18N_N_Z.TAMPER_PROBLEM)).append("\n");
		}
		if (problem1.isDhcp()) {
			problems.append(I18NUtils.getString(I18N_A_M.DHCP_PROBLEM)).append("\n");
		}
		if (problem1.isEthernetCable()) {
			problems.append(I18NUtils.getString(I18N_A_M.ETHERNET_CABLE_PROBLEM)).append("\n");
		}
		if (problem1.isGsmModule()) {
			problems.append(I18NUtils.getString(I18N_A_M.GSM_MODULE_PROBLEM)).append("\n");
		}
		if (problem1.isSms()) {
			problems.append(I18NUtils.getString(I18N_N_Z.SMS_PROBLEM)).append("\n");
		}
		return problems.toString();
	}

	/** Gets the message problems2.
	 *
	 * @return the message problems2
	 * @throws NumberFormatException the number format exception */
	private String getMessageProblems2() throws NumberFormatException {
		// Characters 22 to 23 form the second problem byte.
		final JflActive32Problem2 problem2 = new JflActive32Problem2(Integer.parseInt(this.response.substring(22, 24),
				16));
		final StringBuilder problems = new StringBuilder();
		if (problem2.isEthernet()) {
			problems.append(I18NUtils.getString(I18N_A_M.ETHERNET_PROBLEM)).append("\n");
		}
		if (problem2.isGprs()) {
			problems.append(I18NUtils.getString(I18N_A_M.GPRS_PROBLEM)).append("\n");
		}
		if (problem2.isPhoneLine()) {
			problems.append(I18NUtils.getString(I18N_N_Z.PHONE_LINE_PROBLEM)).append("\n");
		}
		if (problem2.isZoneShortCircuit()) {
			problems.append(I18NUtils.getString(I18N_N_Z.SHORT_CIRCUIT_IN_ZONE)).append("\n");
		}
		if (problem2.isKeyboard()) {
			problems.append(I18NUtils.getString(I18N_A_M.KEYBOARD_PROBLEM)).append("\n");
		}
		if (problem2.isBuzzer()) {
			problems.append(I18NUtils.getString(I18N_A_M.BUZZER_PROBLEM)).append("\n");
		}
		if (problem2.isBattery()) {
			problems.append(I18NUtils.getString(I18N_A_M.BATTERY_PROBLEM)).append("\n");
		}
		if (problem2.isAc()) {
			problems.append(I18NUtils.getString(I18N_A_M.AC_PROBLEM)).append("\n");
		}
		return problems.toString();
	}

	/** Gets the message problems3.
	 *
	 * @return the message problems3 */
	protected String getMessageProblems3() {
		// Unlike the first two bytes, the decoder for characters 24 to 25 also receives the
		// version given at construction.
		final JflActive32Problem3 problem3 = new JflActive32Problem3(this.version, Integer.parseInt(this.response
				.substring(24, 26), 16));
		final StringBuilder problems = new StringBuilder();

		if (problem3.isBatteryShortCircuitOrInverted()) {
			problems.append(I18NUtils.getString(I18N_A_M.BATTERY_SHORTCIRCUIT_OR_INVERTED_PROBLEM)).append("\n");
		}
		if (problem3.isIpDestination2()) {
			problems.append(I18NUtils.getString(I18N_A_M.IP_DESTINATION_2_PROBLEM)).append("\n");
		}
		if (problem3.isIpDestination1()) {
			problems.append(I18NUtils.getString(I18N_A_M.IP_DESTINATION_1_PROBLEM)).append("\n");
		}
		if (problem3.isDnsServer()) {
			problems.append(I18NUtils.getString(I18N_A_M.DNS_SERVER_PROBLEM)).append("\n");
		}
		if (problem3.isKeyboardAcShortage()) {
			problems.append(I18NUtils.getString(I18N_A_M.KEYBOARD_AC_SHORTAGE_PROBLEM)).append("\n");
		}
		if (problem3.isInvalidWifiPassword()) {
			problems.append(I18NUtils.getString(I18N_A_M.INVALID_WIFI_PASSWORD_PROBLEM)).append("\n");
		}
		if (problem3.isWifiAuthenticationNotSupported()) {
			problems.append(I18NUtils.getString(I18N_N_Z.WIFI_AUTHENTICATION_NOT_SUPPORTED_PROBLEM)).append("\n");
		}
		return problems.toString();
	}

	/** Gets the message problems4.
	 *
	 * @return the message problems4 */
	protected String getMessageProblems4() {
		// Characters 26 to 27 form the fourth problem byte, and the decoder also receives the
		// version.
		final JflActive32Problem4 problem4 = new JflActive32Problem4(this.version, Integer.parseInt(this.response
				.substring(26, 28), 16));
		final StringBuilder problems = new StringBuilder();

		if (problem4.isSsidNotFound()) {
			problems.append(I18NUtils.getString(I18N_N_Z.SSID_NOT_FOUND_PROBLEM)).append("\n");
		}
		if (problem4.isIpConflict()) {
			problems.append(I18NUtils.getString(I18N_A_M.IP_CONFLIT_PROBLEM)).append("\n");
		}
		if (problem4.isEmail()) {
			problems.append(I18NUtils.getString(I18N_A_M.EMAIL_PROBLEM)).append("\n");
		}
		if (problem4.isDdns()) {
			problems.append(I18NUtils.getString(I18N_A_M.DDNS_PROBLEM)).append("\n");
		}
		if (problem4.isNotification()) {
			problems.append(I18NUtils.getString(I18N_N_Z.NOTIFICATION_PROBLEM)).append("\n");
		}
		if (problem4.isEthernetModule()) {
			problems.append(I18NUtils.getString(I18N_A_M.ETHERNET_MODULE_PROBLEM)).append("\n");
		}
		if (problem4.isOperatorSignalLevel()) {
			problems.append(I18NUtils.getString(I18N_N_Z.OPERATOR_SIGNAL_LEVEL_PROBLEM)).append("\n");
		}
		if (problem4.isCellChip()) {
			problems.append(I18NUtils.getString(I18N_A_M.CELL_CHIP_PROBLEM)).append("\n");
		}

		return problems.toString();
	}

	/** Creates the zone.
	 *
	 * @param number the number
	 * @return the GPRS zone */
	private GPRSZone createZone(final int number) {
		// Reads the same zone byte as getMessageZone. The builder sets each state flag to true
		// only when the decoded status matches it, and sets permission to inhibit from the
		// inhibition value.
		final int moves = (number - 1) * 2;
		final String zoneInfo = this.response.substring(62 + moves, 64 + moves);
		final JflActive32ZoneStatus status = JflActive32ZoneStatus.valueOfCode(zoneInfo);
		final JflActive32ZoneInhibition inhibition = JflActive32ZoneInhibition.valueOfCode(zoneInfo);

		return new JflActive32GPRSZoneBuilder().withStatus(status).withZoneInhibition(inhibition).withNumber(number).build();
	}
}
