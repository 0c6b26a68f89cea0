/*
 * Root of the parsed JSON: a single GriffonMobile object under the GriffonMobile key.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GriffonResponse {

    /**
     * The annotation sits on the field itself, so Jackson writes the field directly without a
     * setter.
     */
    @JsonProperty(value = "GriffonMobile")
    private GriffonMobile griffonMobile;

    public GriffonMobile getGriffonMobile() {
        return griffonMobile;
    }
}
