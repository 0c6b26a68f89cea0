/*
 * Turns a raw machine-to-server data area into the PegasusV2DataArea subclass that parses it,
 * chosen by the two-byte field id at the start of the bytes. Each enum constant pairs a four-digit
 * uppercase hex id with a parser class. create takes the first two bytes, valueOfId renders them
 * as hex with the second byte first and scans the constants for an equal id, and the matching
 * class is built reflectively through its byte[] constructor with the whole array. Unknown ids and
 * failed construction are logged and give null rather than an exception, so callers must check the
 * result for null.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataArea;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2S3iLocate;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2STimeZone;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAlarmPanelCommunicationStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAlarmPanelCommunicationTestStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAlarmPanelConnectionOperationMode;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAlarmPanelConnectionStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAlarmPanelReturnStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SAltitude;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SBatteryChargePercentage;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SBatteryChargingOvertime;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SBatteryOverTemperature;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SBatteryVoltageLevel;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SCfgFileCrc32;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SContactIdEvent;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SCurrentInterface;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SCurrentSimCardAndApn;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SDataTransferViaGprs;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SDigitalInputStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SDualMonitoringStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SEthernetInterfaceTestStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SGe865ModemFirmwareVersion;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SGsmJammerStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SGsmSignalLevel;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SHardwareFailure;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SLatitude;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SLongitude;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SMainPowerSupplyStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModemImei;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModemImei2;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModemInterfaceTestStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModemModel;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModuleFirmwareVersion;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModuleHardwareDetails;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModuleId;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SModuleOperationMode;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SOtaStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SPgmStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SPhoneLineStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SSimCard0Status;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SSimCard1Status;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SSimCardIccId;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SSimCardOperatorName;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2STamperDetection;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2STelephoneLineCommunicationTestStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2STimeSyncPacketFromServer;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SWifiAccessPoint;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SWifiFirmware;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SWifiInterfaceTestStatus;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SWifiModel;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields.PegasusV2M2SWifiSignalLevel;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The constants form the lookup table that create searches. Every id below is distinct, so at most
 * one constant can match. A new field type needs only a new constant with its id and parser class.
 */
public enum PegasusV2M2SDataAreaFactory {

	/**
	 * Ids must be written in uppercase hex, as in "000A", because they are compared as strings
	 * against the output of %02X, which prints uppercase digits.
	 */
	MODULE_ID("0001", PegasusV2M2SModuleId.class),

	MODEM_IMEI("0002", PegasusV2M2SModemImei.class),

	MODEM_MODEL("0003", PegasusV2M2SModemModel.class),

	GE865_MODEM_FIRMWARE_VERSION("0004", PegasusV2M2SGe865ModemFirmwareVersion.class),

	SIMCARD_ICCID("0005", PegasusV2M2SSimCardIccId.class),

	SIMCARD_OPERATOR_NAME("0006", PegasusV2M2SSimCardOperatorName.class),

	HARDWARE_FAILURE("0007", PegasusV2M2SHardwareFailure.class),

	CURRENT_SIMCARD_AND_APN("0008", PegasusV2M2SCurrentSimCardAndApn.class),

	CURRENT_INTERFACE("0009", PegasusV2M2SCurrentInterface.class),

	CFG_FILE_CRC32("000A", PegasusV2M2SCfgFileCrc32.class),

	MODULE_HARDWARE_DETAILS("000B", PegasusV2M2SModuleHardwareDetails.class),

	MODULE_FIRMWARE_VERSION("000C", PegasusV2M2SModuleFirmwareVersion.class),

	MODULE_OPERATION_MODE("000D", PegasusV2M2SModuleOperationMode.class),

	PHONE_LINE_STATUS("000E", PegasusV2M2SPhoneLineStatus.class),

	ALARM_PANEL_RETURN_STATUS("000F", PegasusV2M2SAlarmPanelReturnStatus.class),

	DUAL_MONITORING_STATUS("0010", PegasusV2M2SDualMonitoringStatus.class),

	DIGITAL_INPUT_STATUS("0011", PegasusV2M2SDigitalInputStatus.class),

	MAIN_POWER_SUPPLY_STATUS("0012", PegasusV2M2SMainPowerSupplyStatus.class),

	ALARM_PANEL_COMMUNICATION_STATUS("0013", PegasusV2M2SAlarmPanelCommunicationStatus.class),

	GSM_JAMMER_STATUS("0014", PegasusV2M2SGsmJammerStatus.class),

	GSM_SIGNAL_LEVEL("0015", PegasusV2M2SGsmSignalLevel.class),

	BATTERY_VOLTAGE_LEVEL("0016", PegasusV2M2SBatteryVoltageLevel.class),

	BATTERY_CHARGE_PERCENTAGE("0017", PegasusV2M2SBatteryChargePercentage.class),

	ALARM_PANEL_CONNECTION_OPERATION_MODE("0019", PegasusV2M2SAlarmPanelConnectionOperationMode.class),

	ALARM_PANEL_CONNECTION_STATUS("001A", PegasusV2M2SAlarmPanelConnectionStatus.class),

	ALARM_PANEL_COMMUNICATION_TEST_STATUS("001B", PegasusV2M2SAlarmPanelCommunicationTestStatus.class),

	TELEPHONE_LINE_COMMUNICATION_TEST_STATUS("001C", PegasusV2M2STelephoneLineCommunicationTestStatus.class),

	ETHERNET_INTERFACE_TEST_STATUS("001D", PegasusV2M2SEthernetInterfaceTestStatus.class),

	MODEM_INTERFACE_TEST_STATUS("001E", PegasusV2M2SModemInterfaceTestStatus.class),

	CONTACT_ID_EVENT("001F", PegasusV2M2SContactIdEvent.class),

	TAMPER_DETECTION("0020", PegasusV2M2STamperDetection.class),

	WIFI_MODEL("0021", PegasusV2M2SWifiModel.class),

	WIFI_FIRMWARE("0022", PegasusV2M2SWifiFirmware.class),

	WIFI_ACCESS_POINT("0023", PegasusV2M2SWifiAccessPoint.class),

	WIFI_INTERFACE_TEST_STATUS("0024", PegasusV2M2SWifiInterfaceTestStatus.class),

	WIFI_SIGNAL_LEVEL("0025", PegasusV2M2SWifiSignalLevel.class),

	SIM_CARD0_STATUS("0026", PegasusV2M2SSimCard0Status.class),

	SIM_CARD1_STATUS("0027", PegasusV2M2SSimCard1Status.class),
	
	DATA_TRANSFER_VIA_GPRS("0028", PegasusV2M2SDataTransferViaGprs.class),
	
	OTA_STATUS("0029", PegasusV2M2SOtaStatus.class),
	
	BATTERY_OVER_TEMPERATURE("002A", PegasusV2M2SBatteryOverTemperature.class),
	
	BATTERY_CHARGING_OVERTIME("002B", PegasusV2M2SBatteryChargingOvertime.class),
	
	TIME_SYNC_PACKET_FROM_SERVER("002C", PegasusV2M2STimeSyncPacketFromServer.class),
	
	MODEM_IMEI_2("002D", PegasusV2M2SModemImei2.class),

	PGM_STATUS("002E", PegasusV2M2SPgmStatus.class),
	
	LONGITUDE("002F", PegasusV2M2SLongitude.class),
	
	LATITUDE("0030", PegasusV2M2SLatitude.class),
	
	ALTITUDE("0031", PegasusV2M2SAltitude.class),
	
	THREE_I_LOCATE("0032", PegasusV2M2S3iLocate.class),
	
	TIMEZONE("0033", PegasusV2M2STimeZone.class);

	/**
	 * Shared by all constants and used only by create, to report unknown ids and construction
	 * failures.
	 */
	private final static Logger LOGGER = LogManager.getLogger();

	/**
	 * Four hex digits, high byte first, the order valueOfId builds from the little-endian bytes on
	 * the wire.
	 */
	private final String id;

	/**
	 * The class must declare a public constructor taking a single byte[]. getConstructor finds
	 * only public constructors, so without one create logs NoSuchMethodException and returns null.
	 */
	private final Class<? extends PegasusV2DataArea> clazz;

	private PegasusV2M2SDataAreaFactory(String id, Class<? extends PegasusV2DataArea> clazz) {
		this.id = id;
		this.clazz = clazz;
	}

	/**
	 * Expects at least two bytes and reads only the first two. It walks values() in declaration
	 * order and returns the first constant whose id equals the built string, so the cost grows
	 * with the number of constants.
	 */
	private static PegasusV2M2SDataAreaFactory valueOfId(byte[] byteIds) {
		// The bytes are little-endian. For byteIds = {0x0A, 0x00}, byteIds[1] gives "00" and
		// byteIds[0] gives "0A", so id is "000A" and the match is CFG_FILE_CRC32. %02X prints two
		// digits even for negative bytes, so 0x80 becomes "80".
		String id = String.format("%02X%02X", byteIds[1], byteIds[0]);
		for (PegasusV2M2SDataAreaFactory dataField : PegasusV2M2SDataAreaFactory.values()) {
			if (id.equals(dataField.id)) {
				return dataField;
			}
		}
		// Signals an id with no constant. create turns this into a warning and a null result.
		return null;
	}

	/**
	 * data must start with the two id bytes. The full array, id included, goes to the parser
	 * constructor, so each parser handles its own offsets.
	 */
	public static PegasusV2DataArea create(byte[] data) {
		// ArrayUtils.subarray takes bytes 0 and 1 and cuts the range short if data is shorter.
		// With fewer than two bytes, valueOfId then indexes past the end of the shorter copy.
		PegasusV2M2SDataAreaFactory dataField = valueOfId(ArrayUtils.subarray(data, 0, 2));
		if (dataField == null) {
			// The whole data area is logged as hex, not just the id, so the unsupported payload
			// can be seen in the logs.
			LOGGER.warn(String.format("Data area '%s' is not supported.", Utils.toHexString(data)));
			return null;
		}
		// All reflection and constructor failures are caught here, so a single bad data area
		// yields null instead of ending the caller's processing.
		try {
			// Wrapping data in an Object[] passes the byte array as the constructor's single
			// argument to the varargs newInstance. Exceptions thrown inside the parser
			// constructor, for example on a payload too short for that field, arrive as
			// InvocationTargetException.
			return dataField.clazz.getConstructor(byte[].class).newInstance(new Object[] { data });
		} catch (IllegalAccessException | IllegalArgumentException | InstantiationException | NoSuchMethodException | SecurityException | InvocationTargetException ex) {
			// Logs the hex data, the matched constant and the exception, so the parser class that
			// failed can be identified. The caller still only sees null.
			LOGGER.error(String.format("Data area '%s' mapped to data field %s, but throw exception.", Utils.toHexString(data), dataField), ex);
			return null;
		}
	}

}
