/*
 * Encodes a zone inhibit request as ID 0x52 followed by the caller's zone bytes unchanged,
 * rendered as hex text. The layout of those bytes is set by the caller.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.tcp.jfl.active100;

import br.com.zenlalin.sigmaReceptor.util.Utils;

import org.apache.commons.lang3.ArrayUtils;

public class JflActive100InhibitZonesCommand extends JflActive100AbstractCommand {

    public static final byte ID = 0x52;

    private final byte[] inhibitedZones;

    public JflActive100InhibitZonesCommand(byte[] inhibitedZones) {
        this.inhibitedZones = inhibitedZones;
    }

    @Override
    public String toString() {
        // ArrayUtils.addAll returns a new array, so the stored inhibitedZones array is not
        // modified.
        return Utils.toHexString(ArrayUtils.addAll(new byte[]{ID}, inhibitedZones));
    }

}
