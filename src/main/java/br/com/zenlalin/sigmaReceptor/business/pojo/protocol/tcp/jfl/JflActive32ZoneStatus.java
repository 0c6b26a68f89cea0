/*
 * Maps a zone's hex code to one of nine zone states, each carrying a message key. The lookup drops
 * the first four characters of the binary form and parses the rest as the state code.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public enum JflActive32ZoneStatus {

    DISARMED(0), 
    INHIBITED(1), 
    TRIGGERING(2), 
    SHORT_CIRCUIT(3, "SHORT_CIRCUIT_IN_ZONE"), 
    OPEN_TAMPER(4), 
    LOW_BATTERY(5), 
    NO_COMMUNICATION(6), 
    OPEN(7, "OPEN_FEMALE"), 
    CLOSED(8, "CLOSED_FEMALE");

    private final int code;
    private final String message;

    JflActive32ZoneStatus(int code) {
        this.code = code;
        // Without an explicit message the key is the constant's own name, so INHIBITED yields
        // "INHIBITED".
        this.message = this.name();
    }

    JflActive32ZoneStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static JflActive32ZoneStatus valueOfCode(String hexCode) {
        String binary = Utils.hexToBinary(hexCode);
        // For binary "10000010", substring(4) is "0010", which becomes hex and then 2, so the
        // result is TRIGGERING. Values above 127 make Byte.parseByte throw NumberFormatException.
        // Codes 9 to 127 return null.
        byte codeToCheckFor = Byte.parseByte(Utils.binaryToHex(binary.substring(4)), 16);
        for (JflActive32ZoneStatus status : values()) {
            if (codeToCheckFor == status.code) {
                return status;
            }
        }
        return null;
    }

}
