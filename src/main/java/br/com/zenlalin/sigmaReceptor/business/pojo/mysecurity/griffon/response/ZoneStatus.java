/*
 * Binds one zone of a partition: its index, name, status, 24-hour type, bypass flag, occurrence
 * string and type, all read as given.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoneStatus {

    private int zoneIndex;

    private String zoneName;

    private int status;

    private int zoneType24Hour;

    private int isBypass;

    private String occurred;

    private int type;

    public int getZoneIndex() {
        return zoneIndex;
    }

    public String getZoneName() {
        return zoneName;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The JSON key carries an underscore, zoneType_24Hour, which the annotation maps onto the
     * camel-case field; the setter lets the value be changed after parsing.
     */
    @JsonProperty(value = "zoneType_24Hour")
    public int getZoneType24Hour() {
        return zoneType24Hour;
    }

    public void setZoneType24Hour(int zoneType24Hour) {
        this.zoneType24Hour = zoneType24Hour;
    }

    /**
     * isBypass is an int, not a boolean, so callers compare numbers.
     */
    public int getIsBypass() {
        return isBypass;
    }

    public String getOccurred() {
        return occurred;
    }

    public int getType() {
        return type;
    }
}
