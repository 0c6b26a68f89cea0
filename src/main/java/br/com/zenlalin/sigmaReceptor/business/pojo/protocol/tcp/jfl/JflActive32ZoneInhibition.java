/*
 * Maps a zone's hex code to whether the zone may be inhibited. It looks only at the first
 * character of the binary text that Utils.hexToBinary produces.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

enum JflActive32ZoneInhibition {

    PERMISSION_TO_INHIBIT("1"), WITHOUT_PERMISSION_TO_INHIBIT("0");

    private final String bit;

    JflActive32ZoneInhibition(String bit) {
        this.bit = bit;
    }

    public static JflActive32ZoneInhibition valueOfCode(String hexCode) {
        String binary = Utils.hexToBinary(hexCode);
        for (JflActive32ZoneInhibition inhibition : values()) {
            // A leading "1" matches PERMISSION_TO_INHIBIT and a leading "0" matches
            // WITHOUT_PERMISSION_TO_INHIBIT. Any other first character falls through to null.
            if (binary.startsWith(inhibition.bit)) {
                return inhibition;
            }
        }
        return null;
    }

}
