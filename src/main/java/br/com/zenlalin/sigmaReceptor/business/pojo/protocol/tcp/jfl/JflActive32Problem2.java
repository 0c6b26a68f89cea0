package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

/**
 * Decodes a second problem byte into eight flags, one per bit position. Position 0 is Ethernet and
 * position 7 is AC. Unlike the third and fourth problem bytes, none of these flags depends on the
 * panel version.
 */
class JflActive32Problem2 {

    private final int code;

    public JflActive32Problem2(int code) {
        this.code = code;
    }

    boolean isEthernet() {
        return Utils.getBit(code, 0) == 1;
    }

    boolean isGprs() {
        return Utils.getBit(code, 1) == 1;
    }

    boolean isPhoneLine() {
        return Utils.getBit(code, 2) == 1;
    }

    boolean isZoneShortCircuit() {
        return Utils.getBit(code, 3) == 1;
    }

    boolean isKeyboard() {
        return Utils.getBit(code, 4) == 1;
    }

    boolean isBuzzer() {
        return Utils.getBit(code, 5) == 1;
    }

    boolean isBattery() {
        return Utils.getBit(code, 6) == 1;
    }

    boolean isAc() {
        return Utils.getBit(code, 7) == 1;
    }

}
