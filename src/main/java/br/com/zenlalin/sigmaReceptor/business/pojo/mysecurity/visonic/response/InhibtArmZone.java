/*
 * Holds a zone number and a set flag. Jackson maps them through the annotated fields to the JSON
 * keys "zone" and "set", and the constructor fills both.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class InhibtArmZone {
    @JsonProperty("zone")
    private int zone;
    @JsonProperty("set")
    private boolean set;

    public InhibtArmZone(int zone, boolean set) {
        this.zone = zone;
        this.set = set;
    }

    public int getZone() {
        return zone;
    }

    public boolean isSet() {
        return set;
    }
}
