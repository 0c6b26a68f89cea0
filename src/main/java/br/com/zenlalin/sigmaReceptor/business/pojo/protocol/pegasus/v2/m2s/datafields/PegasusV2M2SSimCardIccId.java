/*
 * Renders a SIM card ICCID area: byte 0 gives the card number and the following bytes hold the
 * ICCID, and both are passed to the localized message.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.m2s.datafields;

import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.PegasusV2DataAreaType;
import br.com.zenlalin.util.I18NUtils;

import org.apache.commons.lang3.ArrayUtils;

/** SimCard ICCID */
public class PegasusV2M2SSimCardIccId extends PegasusV2M2SDataArea {
    public PegasusV2M2SSimCardIccId(byte[] content) {
        super(content);
    }

    @Override
    public PegasusV2DataAreaType getType() {
        return PegasusV2DataAreaType.MESSAGE;
    }

    @Override
    public String toString() {
        int simCardNumKey = Integer.parseInt(String.format("%02X", getContent()[0]), 16);
        int from = 1;
        int to = 14;
        // ArrayUtils.subarray takes indexes 1 to 13 because the end index is exclusive. It clamps
        // to a shorter array, so short content yields fewer digits rather than an exception.
        byte[] simCardIccIdArray = ArrayUtils.subarray(getContent(), from, to);
        StringBuilder simCardIccId = new StringBuilder();
        for (byte b : simCardIccIdArray) {
            // Each byte is printed as its unsigned decimal value with at least two digits, for
            // example 0x12 gives "18".
            simCardIccId.append(String.format("%02d", Integer.parseInt(String.format("%02X", b), 16)));
        }
        return I18NUtils.getString(I18N_N_Z.SIMCARD_ICCID, simCardNumKey, simCardIccId.toString());
    }
}
