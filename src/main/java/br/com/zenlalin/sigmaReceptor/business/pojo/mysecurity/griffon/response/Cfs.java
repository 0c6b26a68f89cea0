/*
 * Binds the CFS object of an AppResponse, which holds two ints named fo and failStatus.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Cfs {

    private int fo;
    private int failStatus;

    /**
     * The explicit names equal the default ones; an absent key leaves the value at 0.
     */
    @JsonProperty(value = "fo")
    public int getFo() {
        return fo;
    }

    @JsonProperty(value = "failStatus")
    public int getFailStatus() {
        return failStatus;
    }
}
