package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Read-only view of one zone's status from JSON: number, location, type and subtype, the
 * preenroll, soak and bypass flags, alarm, alert and trouble lists, bypass availability and the
 * partitions the zone belongs to. Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZoneStatus {
    private int zone;
    private String location;
    private String type;
    private String subtype;
    private boolean preenroll;
    private boolean soak;
    private boolean bypass;
    private String alarms[];
    private String alerts[];
    private String troubles[];
    /**
     * The annotation is needed because the camelCase field name would not match the snake_case
     * JSON key.
     */
    @JsonProperty("bypass_availability")
    private boolean bypassAvailability;
    /**
     * Partitions arrive as strings, not as numbers.
     */
    @JsonProperty("partitions")
    private String partitions[];

    public int getZone() {
        return zone;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public boolean isPreenroll() {
        return preenroll;
    }

    public boolean isSoak() {
        return soak;
    }

    public boolean isBypass() {
        return bypass;
    }

    public String[] getAlarms() {
        return alarms;
    }

    public String[] getAlerts() {
        return alerts;
    }

    public String[] getTroubles() {
        return troubles;
    }

    public boolean isBypassAvailability() {
        return bypassAvailability;
    }

    public String[] getPartitions() {
        return partitions;
    }
}
