/*
 * Binds MsgStatus, a numeric ResponseCode and its ResponseText, both read through capitalized JSON
 * keys.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MsgStatus {

    private int responseCode;

    private String responseText;

    /**
     * A missing ResponseCode reads as 0, which cannot be told apart from a real 0.
     */
    @JsonProperty(value = "ResponseCode")
    public int getResponseCode() {
        return responseCode;
    }

    @JsonProperty(value = "ResponseText")
    public String getResponseText() {
        return responseText;
    }
}
