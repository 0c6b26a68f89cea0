/*
 * Parses a received DSC Fibro datagram into the DscFibroPacket fields as soon as it is
 * constructed. Each header value is cut from fixed byte offsets, given as start-inclusive,
 * end-exclusive ranges for Arrays.copyOfRange. The cut bytes are turned into a string by
 * HexConverter and converted to a number, except the source, which is read as one raw byte. The
 * bytes after the header become a data field that DataFieldFactory builds for the parsed command.
 * The wrapped DatagramPacket stays available for the sender's address and port and for a copy of
 * the received bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataFieldFactory;
import br.com.zenlalin.sigmaReceptor.util.HexConverter;
import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Acts as a {@link DatagramPacket} wrapper.<br/>
 * Value object for the packets received by the DSC Fibro receptor.<br/>
 * Defines properties and static constants that will help on the account
 * extraction and event extraction.
 */
public final class DscFibroReceptionPacket extends DscFibroPacket {

    /**
     * Byte offsets: account 0 to 4, length 6 and 7, command 8 and 9, sequence number 10 to 13,
     * time 14 to 17, source 18, checksum 19 and 20, and data field from 21 to the received length.
     * ADJUSTED_ACCOUNT_* and COMMAND_UPPER_NIBBLE_* index into strings, not bytes.
     */
    public static final int ACCOUNT_START = 0;
    public static final int ACCOUNT_END = 5;
    public static final int MAXIMUM_ACCOUNT_SIZE = 6;
    public static final int ADJUSTED_ACCOUNT_START = 4;
    public static final int ADJUSTED_ACCOUNT_END = 10;
    public static final int LENGTH_START = 6;
    public static final int LENGTH_END = 8;
    public static final int COMMAND_START = 8;
    public static final int COMMAND_END = 10;
    public static final int HEXA_RADIX = 16;
    public static final int COMMAND_UPPER_NIBBLE_START = 0;
    public static final int COMMAND_UPPER_NIBBLE_END = 1;
    public static final int SEQUENCE_NUMBER_START = 10;
    public static final int SEQUENCE_NUMBER_END = 14;
    public static final int TIME_START = 14;
    public static final int TIME_END = 18;
    public static final int SOURCE_INDEX = 18;
    public static final int CHECKSUM_START = 19;
    public static final int CHECKSUM_END = 21;
    public static final int DATAFIELD_START = 21;
    public static final int PACKAGE_START = 0;
    /**
     * The DSC Fibro packet
     */
    private DatagramPacket datagramPacket;

    public DscFibroReceptionPacket(DatagramPacket packet) throws
            UnknownHostException, SocketException {
        this.datagramPacket = packet;
        parsePackage();
    }

    /**
     * The data field must be parsed after the command, because the factory picks its type from the
     * identifier that parseCommand sets.
     */
    private void parsePackage() throws UnknownHostException, SocketException {
        parseAccount();
        parsePacketSize();
        parseCommand();
        parseSequenceNumber();
        parseTime();
        parseSource();
        parseChecksum();
        parseDataField();
    }

    private void parseAccount() {
        setAccount(getHexStringFromPacket(ACCOUNT_START, ACCOUNT_END));
        truncateAccountLeftSideZeros();
        adjustAccountToSigmaAccountSize();
    }

    private String getHexStringFromPacket(int from, int to) {
        byte[] arr = copyBytesFromPacket(from, to);
        return HexConverter.convertBytesToHex(arr);
    }

    /**
     * Reads from the whole receive buffer rather than only the received length; copyOfRange pads
     * with zeros when the range runs past the end of the buffer.
     */
    protected byte[] copyBytesFromPacket(int from, int to) {
        return Arrays.copyOfRange(datagramPacket.getData(), from, to);
    }

    private void truncateAccountLeftSideZeros() {
        setAccount(Utils.truncateAccountLeftSideZeros(getAccount(), MAXIMUM_ACCOUNT_SIZE));
    }

    /**
     *
     * Adjusts the account to the default sigma size.<br>
     * If account is greater than 6 digits, is truncated to 6 digits.
     */
    private void adjustAccountToSigmaAccountSize() {
        // Keeps characters 4 to 9 of the account string, so ABCD123456 becomes 123456. A string of
        // seven to nine characters makes substring throw StringIndexOutOfBoundsException.
        if (getAccount().length() > MAXIMUM_ACCOUNT_SIZE) {
            setAccount(getAccount().substring(ADJUSTED_ACCOUNT_START, ADJUSTED_ACCOUNT_END));
        }
    }

    private void parsePacketSize() {
        String sizeString = getHexStringFromPacket(LENGTH_START, LENGTH_END);
        setPacketSize(HexConverter.convertHexToInt(sizeString));
    }

    /**
     * Splits the command string after its first character. For 2117, the first character gives
     * upper nibble 2, and the rest, 117, is read in base 16 as 0x117, the CONTACT_ID_18_EXTENDED
     * identifier. A string that is not hex makes Integer.valueOf throw NumberFormatException.
     */
    private void parseCommand() {
        String stringCommand = getHexStringFromPacket(COMMAND_START, COMMAND_END);
        String upperNibble = stringCommand.substring(COMMAND_UPPER_NIBBLE_START, COMMAND_UPPER_NIBBLE_END);
        stringCommand = stringCommand.substring(COMMAND_UPPER_NIBBLE_END);
        setCommandIdentifier(Integer.valueOf(stringCommand, HEXA_RADIX));
        setCommandUpperNibble(Integer.valueOf(upperNibble, HEXA_RADIX));
    }

    private void parseSequenceNumber() {
        String seqString = getHexStringFromPacket(SEQUENCE_NUMBER_START, SEQUENCE_NUMBER_END);
        setSequenceNumber(HexConverter.convertHexToLong(seqString));
    }

    private void parseTime() {
        String timeString = getHexStringFromPacket(TIME_START, TIME_END);
        setTime(HexConverter.convertHexToLong(timeString));
    }

    private void parseSource() {
        // The byte is widened as a signed value, so bytes 0x80 to 0xFF give -128 to -1.
        setSource(datagramPacket.getData()[SOURCE_INDEX]);
    }

    private void parseChecksum() {
        String checksumString = getHexStringFromPacket(CHECKSUM_START, CHECKSUM_END);
        setChecksum(HexConverter.convertHexToInt(checksumString));
    }

    private void parseDataField() throws UnknownHostException, SocketException {
        // Takes every byte from offset 21 up to the received length. A datagram shorter than 21
        // bytes makes copyOfRange throw IllegalArgumentException, because the start is past the
        // end.
        byte[] data = copyBytesFromPacket(DATAFIELD_START, datagramPacket.getLength());
        setDataField(DataFieldFactory.createReceptionDataFieldInstance(getCommandIdentifier(), data));
    }

    public InetAddress getAddress() {
        return datagramPacket.getAddress();
    }

    public SocketAddress getSocketAddress() {
        return datagramPacket.getSocketAddress();
    }

    public int getPort(){
        return datagramPacket.getPort();
    }

    public byte[] getReceivedData(){
        // Returns a new array holding only the received bytes, so callers can change it without
        // touching the receive buffer.
        return Arrays.copyOfRange(datagramPacket.getData(), PACKAGE_START, datagramPacket.getLength());
    }

}
