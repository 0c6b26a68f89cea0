/*
 * Carries what event generation needs: Pegasus records keyed by integer code, looked up for each
 * code a data area reports, and the threshold that a GSM signal reading is compared against.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.protocol.pegasus.v2;

import br.com.zenlalin.sigmaReceptor.business.pojo.Pegasus;

import java.util.Map;

public class PegasusEventGenerationInfo {

    /**
     * Keyed by code; the entry keyed 9 is read for signal-level events.
     */
    private Map<Integer, Pegasus> map;

    private int minimumSignalLevel;

    public PegasusEventGenerationInfo(Map<Integer, Pegasus> map, int minimumSignalLevel) {
        this.map = map;
        this.minimumSignalLevel = minimumSignalLevel;
    }

    public Map<Integer, Pegasus> getMap() {
        return map;
    }

    public void setMap(Map<Integer, Pegasus> map) {
        this.map = map;
    }

    public int getMinimumSignalLevel() {
        return minimumSignalLevel;
    }

    public void setMinimumSignalLevel(int minimumSignalLevel) {
        this.minimumSignalLevel = minimumSignalLevel;
    }

}
