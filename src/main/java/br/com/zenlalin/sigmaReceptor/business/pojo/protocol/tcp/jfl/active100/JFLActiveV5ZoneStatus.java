/*
 * Lists the nine zone states used by the V5 panel decoding, each keyed by a numeric code from 0 to
 * 8. valueOfCode checks the constants one by one and returns null for any code outside that range.
 * These numbers differ from JflActive32ZoneStatus: here 3 is NO_COMMUNICATION and 4 is
 * SHORT_CIRCUIT.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

public enum JFLActiveV5ZoneStatus {

    DISARMED(0), 
    INHIBITED(1), 
    TRIGGERING(2), 
    NO_COMMUNICATION(3), 
    SHORT_CIRCUIT(4), 
    OPEN_TAMPER(5), 
    LOW_BATTERY(6), 
    OPENED(7), 
    CLOSED(8);

    private int code;

    JFLActiveV5ZoneStatus(int code) {
        this.code = code;
    }

    public static JFLActiveV5ZoneStatus valueOfCode(int hex) {
        for (JFLActiveV5ZoneStatus status : values()) {
            if (hex == status.code) {
                return status;
            }
        }
        return null;
    }

}
