/*
 * Decodes one problem byte from the panel into eight flags. Each accessor tests one bit position
 * of code, from 0 for remote control battery to 7 for SMS. No version check applies, so every
 * position is read as given.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl;

import br.com.zenlalin.sigmaReceptor.util.Utils;

class JflActive32Problem1 {

    private final int code;

    public JflActive32Problem1(int code) {
        this.code = code;
    }

    boolean isRemoteControlBattery() {
        return Utils.getBit(code, 0) == 1;
    }

    boolean isWirelessSensorSurveillance() {
        return Utils.getBit(code, 1) == 1;
    }

    boolean isAuxiliaryOutput() {
        return Utils.getBit(code, 2) == 1;
    }

    boolean isTamper() {
        return Utils.getBit(code, 3) == 1;
    }

    boolean isDhcp() {
        return Utils.getBit(code, 4) == 1;
    }

    boolean isEthernetCable() {
        return Utils.getBit(code, 5) == 1;
    }

    boolean isGsmModule() {
        return Utils.getBit(code, 6) == 1;
    }

    boolean isSms() {
        return Utils.getBit(code, 7) == 1;
    }

}
