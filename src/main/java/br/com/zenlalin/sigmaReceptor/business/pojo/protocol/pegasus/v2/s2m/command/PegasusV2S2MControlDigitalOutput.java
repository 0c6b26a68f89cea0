/*
 * Builds the data area for command 8007, which switches a numbered digital output on or off for a
 * number of seconds. The content is the output byte, the state byte, and then a two-byte duration,
 * low byte first.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2.s2m.command;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.StringUtils;

public class PegasusV2S2MControlDigitalOutput extends PegasusV2S2MDataArea {

    public static final String IDENTIFIER = "8007";

    private final int numberOfDigitalOutput;
    private final State state;
    private final int commandDurationInSeconds;

    public PegasusV2S2MControlDigitalOutput(int numberOfDigitalOutput,
                                            State state,
                                            int commandDurationInSeconds) {
        this.numberOfDigitalOutput = numberOfDigitalOutput;
        this.state = state;
        this.commandDurationInSeconds = commandDurationInSeconds;
    }

    @Override
    protected byte[] getIdentifier() {
        return Utils.hexToByteArray(IDENTIFIER);
    }

    @Override
    protected byte[] getContent() {
        StringBuilder sb = new StringBuilder();
        // The output number is written in hex, so output 10 becomes byte 0x0A.
        sb.append(StringUtils.leftPad(Integer.toHexString(numberOfDigitalOutput), 2, '0'));
        // Any state other than ON, null included, is sent as 00.
        sb.append(State.ON.equals(state) ? "01" : "00");
        sb.append(formatDurationSecondsInLsbMsb());
        return Utils.hexToByteArray(sb.toString());
    }

    private String formatDurationSecondsInLsbMsb() {
        // The duration uses its decimal digits. 120 seconds gives "0120", which is swapped to
        // "2001", that is, bytes 0x20 0x01.
        String durationHex = StringUtils.leftPad(String.valueOf(commandDurationInSeconds), 4, '0');
        return String.format("%s%s", durationHex.substring(2, 4), durationHex.substring(0, 2));
    }

    public enum State {
        ON, OFF
    }

}
