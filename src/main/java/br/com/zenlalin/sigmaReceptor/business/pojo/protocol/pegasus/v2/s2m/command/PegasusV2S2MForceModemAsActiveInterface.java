/*
 * Builds command 8009, which picks the SIM card and APN for forcing the modem as the active
 * interface, using two content bytes.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

public class PegasusV2S2MForceModemAsActiveInterface extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "8009";

    private final int simCardNumber;
    private final int apnNumber;

    public PegasusV2S2MForceModemAsActiveInterface(int simCardNumber, int apnNumber) {
        this.simCardNumber = simCardNumber;
        this.apnNumber = apnNumber;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        // Each number is printed as two decimal digits and then read as hex. SIM 1 with APN 2
        // gives 01 02, and a value of 12 gives 0x12.
        return Utils.hexToByteArray(String.format("%02d%02d", simCardNumber, apnNumber));
    }

}
