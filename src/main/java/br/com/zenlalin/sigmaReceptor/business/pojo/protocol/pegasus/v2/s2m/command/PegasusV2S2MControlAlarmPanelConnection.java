/*
 * Builds the data area for command 8005, which sets how the device connects to the alarm panel.
 * The content is a mode byte, a flag byte for line cutoff detection in manual mode, and a two-byte
 * duration in minutes, low byte first.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.constantes.I18N;
import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.sigmaReceptor.util.Utils;
import br.com.zenlalin.util.I18NUtils;

import org.apache.commons.lang3.StringUtils;

public class PegasusV2S2MControlAlarmPanelConnection extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "8005";

    private final ConnectionMode connectionMode;
    private final boolean lineCutoffDetectionInManualMode;
    private final int durationInMinutes;

    public PegasusV2S2MControlAlarmPanelConnection(ConnectionMode connectionMode,
                                                   boolean lineCutoffDetectionInManualMode,
                                                   int durationInMinutes) {
        this.connectionMode = connectionMode;
        this.lineCutoffDetectionInManualMode = lineCutoffDetectionInManualMode;
        this.durationInMinutes = durationInMinutes;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        StringBuilder sb = new StringBuilder();
        // The mode number is written as decimal digits and then read as hex. For the codes 0, 2
        // and 3 both readings give the same byte.
        sb.append(StringUtils.leftPad(String.valueOf(connectionMode.getContent()), 2, '0'));
        sb.append(lineCutoffDetectionInManualMode ? "01" : "00");
        sb.append(formatDurationMinutesInLsbMsb());
        return Utils.hexToByteArray(sb.toString());
    }

    private String formatDurationMinutesInLsbMsb() {
        // The decimal digits of the duration are padded to four and swapped in pairs. For 15
        // minutes, "0015" becomes "1500", that is, bytes 0x15 0x00.
        String durationHex = StringUtils.leftPad(String.valueOf(durationInMinutes), 4, '0');
        return String.format("%s%s", durationHex.substring(2, 4), durationHex.substring(0, 2));
    }

    public enum ConnectionMode {
        AUTOMATIC(0, I18N_A_M.AUTOMATIC_MALE),
        MANUAL_TELEPHONE_LINE(2, I18N_A_M.MANUAL_TELEPHONE_LINE),
        MANUAL_VIRTUAL_LINE(3, I18N_A_M.MANUAL_VIRTUAL_LINE);

        private final int content;
        private final String description;

        private ConnectionMode(int content, I18N descriptionTag) {
            this.content = content;
            // The description is resolved once, when the enum is initialized, so it keeps the
            // language that was active at that moment.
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
