/*
 * Parses or builds the data field of a DSC packet from a private copy of the given bytes. Bytes
 * 0-5 hold the identifier, 6-7 the firmware version, 8-9 the firmware test version and byte 10 the
 * transmitter type. In reception mode each part is read from the bytes. In response mode the
 * constructor writes the server MAC and fixed firmware bytes into the copy, which getBytes then
 * exposes. A six-byte field is treated as a sequence restart and holds only the identifier.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield;

import br.com.zenlalin.sigmaReceptor.util.HexConverter;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class DataField {

    public static final int SEQUENCE_RESTART_COMMAND_DATAFIELD_LENGTH = 6;
    public static final int TRANSMITTER_TYPE_INDEX = 10;
    
    public static final int IDENTIFIER_START = 0;
    public static final int IDENTIFIER_END = 6;
    public static final int FIRMWARE_VERSION_START = 6;
    public static final int FIRMWARE_VERSION_END = 8;
    public static final int FIRMWARE_TEST_VERSION_START = 8;
    public static final int FIRMWARE_TEST_VERSION_END = 10;
    private String identifier;
    private String firmwareVersion;
    private String firmwareTestVersion;
    private byte transmitterType;
    private byte[] data;
    private boolean response;

    public DataField(byte[] data, boolean response) throws UnknownHostException, SocketException {
        // Copying keeps the response-mode writes below from changing the caller's array.
        this.data = Arrays.copyOfRange(data, 0, data.length);
        this.response = response;
        parseIdentifier();
        // A field of any other length goes on to read firmware and type, so it needs at least 11
        // bytes or reading index 10 throws ArrayIndexOutOfBoundsException.
        if (!isSequenceRestart()) {
            parseFirmwareVersion();
            parseFirmwareTestVersion();
            parseTransmitterType();
        }
    }

    private void parseIdentifier() throws UnknownHostException, SocketException {
        if (response) {
        	// In response mode this constructor leaves the identifier string unset (null); the MAC
        	// bytes replace bytes 0-5, so both arrays must hold at least six bytes.
        	byte[] mac = Utils.getServerMacAddresBytes();
            System.arraycopy(mac, 0, data, IDENTIFIER_START, IDENTIFIER_END
                    - IDENTIFIER_START);
        } else {
            byte[] bytesIdentifier = copyBytesFromDataField(IDENTIFIER_START,
                    IDENTIFIER_END);
            setIdentifier(HexConverter.convertBytesToHex(bytesIdentifier));
        }
    }

    public final byte[] copyBytesFromDataField(int from, int to) {
        // Arrays.copyOfRange throws if from exceeds the data length and pads with zero bytes when
        // to does.
        return Arrays.copyOfRange(getData(), from, to);
    }

    private void parseFirmwareVersion() {
        byte[] bytesFirmwareVersion;
        if (response) {
            bytesFirmwareVersion = new byte[] { 0x02, 0x31 };
            System.arraycopy(bytesFirmwareVersion, 0, data,
                    FIRMWARE_VERSION_START, FIRMWARE_VERSION_END
                            - FIRMWARE_VERSION_START);
        } else {
            bytesFirmwareVersion = copyBytesFromDataField(FIRMWARE_VERSION_START,
                    FIRMWARE_VERSION_END);
        }
        setFirmwareVersion(HexConverter.convertBytesToHex(bytesFirmwareVersion));
    }

    private void parseFirmwareTestVersion() {
        byte[] bytesFirmwareTestVersion;
        if (response) {
            bytesFirmwareTestVersion = new byte[] { 0x00, 0x02 };
            System.arraycopy(bytesFirmwareTestVersion, 0, data,
                    FIRMWARE_TEST_VERSION_START, FIRMWARE_TEST_VERSION_END
                            - FIRMWARE_TEST_VERSION_START);
        } else {
            bytesFirmwareTestVersion = copyBytesFromDataField(FIRMWARE_TEST_VERSION_START,
                    FIRMWARE_TEST_VERSION_END);
        }
        setFirmwareTestVersion(HexConverter.convertBytesToHex(bytesFirmwareTestVersion));
    }

    private void parseTransmitterType() {
        // Read from the data even in response mode, since no fixed value is written at this index.
        setTransmitterType(getData()[TRANSMITTER_TYPE_INDEX]);
    }

    public String getIdentifier() {
        return identifier;
    }

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public final void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getFirmwareTestVersion() {
        return firmwareTestVersion;
    }

    public final void setFirmwareTestVersion(String firmwareTestVersion) {
        this.firmwareTestVersion = firmwareTestVersion;
    }

    public byte getTransmitterType() {
        return transmitterType;
    }

    public final void setTransmitterType(byte transmitterType) {
        this.transmitterType = transmitterType;
    }

    private boolean isSequenceRestart() {
        return getData().length == SEQUENCE_RESTART_COMMAND_DATAFIELD_LENGTH;
    }

    public byte[] getBytes() {
        // Returns the internal array itself, so changes made through it alter this field.
        return getData();
    }

    public final byte[] getData() {
        return data;
    }

}
