package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataField;
import br.com.zenlalin.sigmaReceptor.util.ByteArrayUtils;
import br.com.zenlalin.sigmaReceptor.util.HexConverter;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Packet sent by the receiver to the DSC panel.
 * 
 */
public final class DscFibroResponsePacket extends DscFibroPacket {

    public final static int ACCOUNT_SIZE = 10;

    public final static int COMMAND_UPPER_NIBBLE_MULTIPLIER = 0x1000;

    public final static int COMMAND_LENGTH = 0x2;

    public final static int SEQUENCE_NUMBER_LENGTH = 0x4;

    public final static int TIME_LENGTH = 0x4;

    public final static int SOURCE_LENGTH = 0x1;

    public final static int LENGTH_LENGTH = 0x2;

    public final static int PACKET_SIZE_WITHOUT_DATAFIELD = 16;

    public final static int CHECKSUM_LENGTH = 2;

    public final static int ACCOUNT_START = 0;

    public final static int EMPTY_ARRAY_LENGTH = 0;

    private Command command;

    private DscFibroReceptionPacket receivedPacket;

    private byte[] accountBytes;

    private byte[] commandBytes;

    private byte[] seqBytes;

    private byte[] timeBytes;

    private byte[] sourceBytes;

    private byte[] dataFieldBytes;

    private byte[] lengthBytes;

    public DscFibroResponsePacket() {

    }

    /**
     * Creates a response packet using the information from the received one.
     * 
     * @param receivedPacket
     *            The packet that is received by the receiver and needs to be
     *            acknowledged.
     * @param datafield
     *            Response datafield.
     */
    public DscFibroResponsePacket(DscFibroReceptionPacket receivedPacket,
            DataField datafield) {
        this.setAccount(receivedPacket.getAccount());
        this.setAccountBytes(receivedPacket.copyBytesFromPacket(ACCOUNT_START, DscFibroReceptionPacket.ACCOUNT_END));

        this.setSequenceNumber(receivedPacket.getSequenceNumber());
        this.setSource(receivedPacket.getSource());

        this.setSeqBytes();
        this.setSourceBytes();

        this.setDataField(datafield);
        this.setLengthBytes();
    }

    /**
     * Sets the account (PANEL ID) converting the string to an array of bytes.
     * 
     * @param account
     *            The account (PANEL ID) string.
     */
    @Override
    public void setAccount(String account) {

        super.setAccount(account);
        this.setAccountBytes();
    }

    @Override
    public void setDataField(DataField dataField) {

        super.setDataField(dataField);
        this.setDataFieldBytes();
    }

    /**
     * Sets the command.
     * 
     * @param command
     *            The command of the packet.
     * @param upperNibble
     *            The upper nibble that will be added to the command
     *            identifier.
     */
    public void setCommand(Command command, int upperNibble) {

        this.command = command;
        this.setCommandIdentifier(command.getCommandIdentifier());
        this.setCommandUpperNibble(upperNibble);
        this.setCommandBytes();
    }

    /**
     * Sets the time sent by the receiver in the packet.
     * 
     * @param time
     *            The time sent by the receiver.
     */
    @Override
    public void setTime(long time) {

        super.setTime(time);
        this.setTimeBytes();
    }

    /**
     * Sets the sequence number sent by the receiver in the packet.
     * 
     * @param seq
     *            The sequence number sent by the receiver.
     */
    @Override
    public void setSequenceNumber(long seq) {

        super.setSequenceNumber(seq);
        this.setSeqBytes();
    }

    /**
     * Sets the id of the receiver that sent the packet.
     * 
     * @param source
     *            The id of the receiver.
     */
    @Override
    public void setSource(int source) {

        super.setSource(source);
        this.setSourceBytes();
    }

    public Command getCommand() {
        return command;
    }

    public DscFibroReceptionPacket getReceivedPacket() {
        return receivedPacket;
    }

    public void setReceivedPacket(DscFibroReceptionPacket receivedPacket) {
        this.receivedPacket = receivedPacket;
    }

    public byte[] getBytes() {

        byte[] bytes = null;

        // 126 ('~') separates the account from the rest of the packet
        bytes = ArrayUtils.add(this.getAccountBytes(), (byte) 126);
        bytes = ArrayUtils.addAll(bytes, this.getLengthBytes());
        bytes = ArrayUtils.addAll(bytes, this.getCommandBytes());
        bytes = ArrayUtils.addAll(bytes, this.getSeqBytes());
        bytes = ArrayUtils.addAll(bytes, this.getTimeBytes());
        bytes = ArrayUtils.addAll(bytes, this.getSourceBytes());
        bytes = ArrayUtils.addAll(bytes, this.getChecksumBytes());
        bytes = ArrayUtils.addAll(bytes, this.getDataFieldBytes());

        return bytes;
    }

    /**
     * Converts the response account ID to an array of bytes.
     */
    public void setAccountBytes() {

        String account = this.getAccount();
        int length = account.length();

        for (int i = 0; i < ACCOUNT_SIZE - length; i++) {
            account = "0" + account;
        }

        this.setAccountBytes(HexConverter.convertHexStringToByteArray(account));
    }

    /**
     * Converts the command attribute to an array of bytes.
     */
    public void setCommandBytes() {

        int commandWithUpperNibble = this.getCommandIdentifier()
                + this.getCommandUpperNibble() * COMMAND_UPPER_NIBBLE_MULTIPLIER;

        this.commandBytes = ByteArrayUtils.convertIntToByteArray(commandWithUpperNibble,
                COMMAND_LENGTH);
    }

    /**
     * Converts the sequence number (that is going to the packet) to an array
     * of bytes.
     */
    public void setSeqBytes() {

        this.seqBytes = ByteArrayUtils.convertLongToByteArray(this.getSequenceNumber(),
                SEQUENCE_NUMBER_LENGTH);
    }

    /**
     * Converts the sent time to an array of bytes.
     */
    public void setTimeBytes() {

        this.timeBytes = ByteArrayUtils.convertLongToByteArray(this.getTime(),
                TIME_LENGTH);
    }

    /**
     * Converts the source to an array of bytes.
     */
    public void setSourceBytes() {

        this.sourceBytes = ByteArrayUtils.convertIntToByteArray(this.getSource(),
                SOURCE_LENGTH);
    }

    /**
     * Converts the data field to an array of bytes.
     */
    public void setDataFieldBytes() {

        this.dataFieldBytes = this.getDataField().getBytes();
    }

    /**
     * Converts the length attribute to an array of bytes.
     */
    public void setLengthBytes() {

        int size = PACKET_SIZE_WITHOUT_DATAFIELD;

        if (this.getDataField() != null) {
            size += this.getDataField().getBytes().length;
        }

        this.lengthBytes = ByteArrayUtils.convertIntToByteArray(size, LENGTH_LENGTH);
    }

    public byte[] getChecksumBytes() {

        long sum = ByteArrayUtils.sumValuesInArray(this.getTimeBytes());
        sum += ByteArrayUtils.sumValuesInArray(this.getSourceBytes());
        sum += ByteArrayUtils.sumValuesInArray(this.getDataFieldBytes());
        sum += ByteArrayUtils.sumValuesInArray(this.getLengthBytes());
        sum += ByteArrayUtils.sumValuesInArray(this.getCommandBytes());
        sum += ByteArrayUtils.sumValuesInArray(this.getSeqBytes());
        sum += 126L;

        return ByteArrayUtils.convertLongToByteArray(sum, CHECKSUM_LENGTH);
    }

    public byte[] getAccountBytes() {
        return accountBytes;
    }

    public void setAccountBytes(byte[] accountBytes) {
        this.accountBytes = Arrays.copyOfRange(accountBytes, ACCOUNT_START,
                accountBytes.length);
    }

    public byte[] getCommandBytes() {
        return commandBytes;
    }

    public byte[] getSeqBytes() {
        return seqBytes;
    }

    public byte[] getTimeBytes() {
        return timeBytes;
    }

    public byte[] getSourceBytes() {
        return sourceBytes;
    }

    public byte[] getDataFieldBytes() {

        if (dataFieldBytes == null) {
            dataFieldBytes = new byte[EMPTY_ARRAY_LENGTH];
        }

        return dataFieldBytes;
    }

    public byte[] getLengthBytes() {
        return lengthBytes;
    }

}
