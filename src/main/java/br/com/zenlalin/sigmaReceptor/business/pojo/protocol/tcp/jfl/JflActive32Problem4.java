package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

/**
 * Decodes a fourth problem byte into eight flags, one per bit position. Only isSsidNotFound at
 * position 0 depends on the version and needs version 20 or higher. Positions 1 to 7 are read as
 * given.
 */
class JflActive32Problem4 {

    private final int version;

    private final int code;

    public JflActive32Problem4(int version, int code) {
        this.version = version;
        this.code = code;
    }

    boolean isSsidNotFound() {
        // With version 10 this is false whatever bit 0 holds.
        return version >= 20 && Utils.getBit(code, 0) == 1;
    }

    boolean isIpConflict() {
        return Utils.getBit(code, 1) == 1;
    }

    boolean isEmail() {
        return Utils.getBit(code, 2) == 1;
    }

    boolean isDdns() {
        return Utils.getBit(code, 3) == 1;
    }

    boolean isNotification() {
        return Utils.getBit(code, 4) == 1;
    }

    boolean isEthernetModule() {
        return Utils.getBit(code, 5) == 1;
    }

    boolean isOperatorSignalLevel() {
        return Utils.getBit(code, 6) == 1;
    }

    boolean isCellChip() {
        return Utils.getBit(code, 7) == 1;
    }

}
