/*
 * Reads contact ID event data carried after the extended data field. The bytes from index 32
 * onward, where the inherited SIM field ends, are decoded with the platform default charset. They
 * are then cut into account, event, partition and auxiliary text using one of two fixed layouts,
 * and every A in each part is replaced by 0.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.udp.dsc.datafield;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;

public class DataFieldCTIDExtended extends DataFieldExtended {

    public static final int INDEX_CONTACT_ID = 32;
    public static final int CONTACT_ID_18_SIZE = 16;
    public static final int ACCOUNT_SIZE_CONTACT_ID_58 = 10;
    public static final int MINIMUM_ACCOUNT_SIZE = 4;
    public static final int CTID58_EVENT_START = 12;
    public static final int CTID58_EVENT_END = 16;
    public static final int CTID58_PARTITION_START = 16;
    public static final int CTID58_PARTITION_END = 18;
    public static final int CTID58_AUXILIARY_START = 18;
    public static final int CTID58_AUXILIARY_END = 21;
    public static final int CTID18_ACCOUNT_START = 0;
    public static final int CTID18_ACCOUNT_END = 4;
    public static final int CTID18_EVENT_START = 6;
    public static final int CTID18_EVENT_END = 10;
    public static final int CTID18_PARTITION_START = 10;
    public static final int CTID18_PARTITION_END = 12;
    public static final int CTID18_AUXILIARY_START = 12;
    public static final int CTID18_AUXILIARY_END = 15;
    
    private String account;
    private String event;
    private String auxiliary;
    private String partition;

    public DataFieldCTIDExtended(byte[] data) throws UnknownHostException,
            SocketException {
        super(data, false);
        // Parses the constructor's own array, which in reception mode matches the copy kept by
        // DataField.
        parseContactIdData(data);
    }

    private void parseContactIdData(byte[] data) {
        byte[] bytesContactId = Arrays.copyOfRange(data, INDEX_CONTACT_ID, data.length);
        String contactId = new String(bytesContactId);
        // A string longer than 16 characters uses the 58 layout and needs at least 21 characters:
        // account 4-9 passed to truncateAccountLeftSideZeros with minimum 4, event 12-15,
        // partition 16-17, auxiliary 18-20. A string of 16 or fewer uses the 18 layout and needs
        // at least 15: account 0-3, event 6-9, partition 10-11, auxiliary 12-14. Shorter input
        // makes substring throw StringIndexOutOfBoundsException.
        if (contactId.length() > CONTACT_ID_18_SIZE) {
            account = contactId.substring(
                    MINIMUM_ACCOUNT_SIZE,
                    ACCOUNT_SIZE_CONTACT_ID_58);
            account = Utils.truncateAccountLeftSideZeros(account, MINIMUM_ACCOUNT_SIZE);
            event = contactId.substring(CTID58_EVENT_START, CTID58_EVENT_END);
            partition = contactId.substring(CTID58_PARTITION_START,
                    CTID58_PARTITION_END);
            auxiliary = contactId.substring(CTID58_AUXILIARY_START,
                    CTID58_AUXILIARY_END);
            // The replacement runs after truncation, so truncateAccountLeftSideZeros sees the A
            // characters unchanged.
            account = replaceAforZero(account);
            event = replaceAforZero(event);
            partition = replaceAforZero(partition);
            auxiliary = replaceAforZero(auxiliary);
        } else {
            account = contactId.substring(CTID18_ACCOUNT_START, CTID18_ACCOUNT_END);
            event = contactId.substring(CTID18_EVENT_START, CTID18_EVENT_END);
            partition = contactId.substring(CTID18_PARTITION_START,
                    CTID18_PARTITION_END);
            auxiliary = contactId.substring(CTID18_AUXILIARY_START,
                    CTID18_AUXILIARY_END);
            account = replaceAforZero(account);
            event = replaceAforZero(event);
            partition = replaceAforZero(partition);
            auxiliary = replaceAforZero(auxiliary);
        }
        
    }

    public String getAccount() {
        return account;
    }

    public String getEvent() {
        return event;
    }

    public String getAuxiliary() {
        return auxiliary;
    }

    public String getPartition() {
        return partition;
    }
    
    private String replaceAforZero(String text){
        if(text != null) {
            // For example, 1A3 becomes 103; a null input is returned as null.
            return text.replace("A", "0");
        }
        return text;
    }

}
