/*
 * Carries the header values and data field of one DSC Fibro packet, filled by a subclass while it
 * parses. The command identifier and its upper nibble can only be set from this package or a
 * subclass, since their setters are protected.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc;

import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield.DataField;

/**
 * Value object for the DSC Fibro receptor packets.<br/>
 * Defines properties and static constants that will help on the account
 * extraction and event extraction.
 */
public class DscFibroPacket {

    public final static byte STX = 0x7E;

    public final static int MILISECONDS_IN_A_SECOND = 1000;

    private String account;
    private int packetSize;
    private int commandIdentifier;
    private int commandUpperNibble;
    private long sequenceNumber;
    /**
     * Held in seconds, because setTime divides its argument by 1000.
     */
    private long time;
    private int source;
    private int checksum;
    private DataField dataField;
    /**
     * Not read from the packet bytes; the processor copies it from the receptor after parsing.
     */
    private Long companyId;

    public DataField getDataField() {
        return dataField;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    public int getCommandIdentifier() {
        return commandIdentifier;
    }

    protected void setCommandIdentifier(int commandIdentifier) {
        this.commandIdentifier = commandIdentifier;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getTime() {
        return time;
    }

    /**
     * Integer division by MILISECONDS_IN_A_SECOND drops the remainder, so 5999 becomes 5. The
     * parser passes the value read from the packet straight here, so that value is divided too.
     */
    public void setTime(long time) {
        this.time = time / MILISECONDS_IN_A_SECOND;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getChecksum() {
        return checksum;
    }

    public void setChecksum(int checksum) {
        this.checksum = checksum;
    }

    public void setDataField(DataField dataField) {
        this.dataField = dataField;
    }

    public int getCommandUpperNibble() {
        return commandUpperNibble;
    }

    protected void setCommandUpperNibble(int commandUpperNibble) {
        this.commandUpperNibble = commandUpperNibble;
    }

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }
    

}
