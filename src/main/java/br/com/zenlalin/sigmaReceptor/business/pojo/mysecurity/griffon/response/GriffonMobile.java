/*
 * Binds the GriffonMobile wrapper, which holds the parsed AppResponse and an int AppOperation.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GriffonMobile {

    private AppResponse appResponse;
    private int appOperation;

    /**
     * Capitalized keys are mapped through the getter annotations; a missing AppResponse key leaves
     * this null.
     */
    @JsonProperty(value = "AppResponse")
    public AppResponse getAppResponse() {
        return appResponse;
    }

    @JsonProperty(value = "AppOperation")
    public int getAppOperation() {
        return appOperation;
    }
}
