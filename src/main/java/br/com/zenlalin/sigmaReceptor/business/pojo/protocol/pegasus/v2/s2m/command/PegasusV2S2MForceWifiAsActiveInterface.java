/*
 * Builds command 800B, which forces Wi-Fi as the active interface on the primary or secondary
 * access point. It is sent as a single content byte of 0 or 1.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_N_Z;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

public class PegasusV2S2MForceWifiAsActiveInterface extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "800B";

    private final AccessPoint accessPoint;

    public PegasusV2S2MForceWifiAsActiveInterface(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        // The access point code is the whole content, so SECONDARY serializes as 0B 80 01 01.
        return new byte[] {(byte)accessPoint.getContent()};
    }

    public enum AccessPoint {
        PRIMARY(0, I18N_N_Z.PRIMARY),
        SECONDARY(1, I18N_N_Z.SECONDARY);

        private final int content;
        private String description;

        private AccessPoint(int content, I18N descriptionTag) {
            this.content = content;
            // The description is resolved once, at enum initialization, and toString returns it,
            // so it keeps the text of the language active then.
            this.description = I18NUtils.getString(descriptionTag);
        }

        public int getContent() {
            return content;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
