package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

/**
 * Decodes a third problem byte in which each flag also depends on the panel version. Positions 0
 * to 3 and 5 count only when version is at least 30. Positions 6 and 7, the Wi-Fi flags, count
 * from version 20. Below the threshold an accessor returns false even when its bit is set.
 */
class JflActive32Problem3 {

    private final int version;

    private final int code;

    public JflActive32Problem3(int version, int code) {
        this.version = version;
        this.code = code;
    }

    boolean isBatteryShortCircuitOrInverted() {
        // With version 29 and bit 0 set this is false, because the version test short-circuits
        // before the bit is read.
        return version >= 30 && Utils.getBit(code, 0) == 1;
    }

    boolean isIpDestination2() {
        return version >= 30 && Utils.getBit(code, 1) == 1;
    }

    boolean isIpDestination1() {
        return version >= 30 && Utils.getBit(code, 2) == 1;
    }

    boolean isDnsServer() {
        return version >= 30 && Utils.getBit(code, 3) == 1;
    }

    boolean isKeyboardAcShortage() {
        return version >= 30 && Utils.getBit(code, 5) == 1;
    }

    boolean isInvalidWifiPassword() {
        // The Wi-Fi flags use the lower threshold, so version 25 with bit 6 set gives true here
        // while isDnsServer stays false.
        return version >= 20 && Utils.getBit(code, 6) == 1;
    }

    boolean isWifiAuthenticationNotSupported() {
        return version >= 20 && Utils.getBit(code, 7) == 1;
    }

}
