/*
 * Read-only view of a PGM's status: identity, type, location and description text, alarm, alert
 * and trouble lists, bypass availability and an array of Values. The class has no ignore-unknown
 * annotation, so under Jackson's default settings an unexpected JSON key fails deserialization.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PgmStatus {
    private int id;
    private String type;
    private String subtype;
    private String location;
    private String description;
    private String alarms[];
    private String alerts[];
    private String troubles[];
    /**
     * The underscore in the field and getter names makes the derived property name
     * "bypass_availability" without an annotation.
     */
    private boolean bypass_availability;
    /**
     * Each element of the JSON "values" array becomes one Values object.
     */
    @JsonProperty("values")
    private Values[] values;

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getLocation() {
        return location;
    }

    public String getDescription() {
        return description;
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

    public boolean isBypass_availability() {
        return bypass_availability;
    }

    public Values[] getValues() {
        return values;
    }
}
