/*
 * Binds one trouble entry: a long id and a date-time.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Trouble {

    private long troubleId;

    /**
     * Kept as the raw JSON string; nothing here parses it into a date.
     */
    private String datetime;

    public long getTroubleId() {
        return troubleId;
    }

    public String getDatetime() {
        return datetime;
    }
}
