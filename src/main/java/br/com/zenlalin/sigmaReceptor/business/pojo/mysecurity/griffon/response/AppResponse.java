/*
 * Binding target for the AppResponse object: annotated getters map capitalized JSON keys onto the
 * private fields, and the nested MsgStatus, SystemStatus and Cfs objects are bound in turn.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown keys are ignored; absent keys leave ints at 0 and references at null, so callers must
 * null-check the nested objects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppResponse {

    private String createRef;

    private String msgVer;

    private int idClient;

    private int userIndex;

    private MsgStatus msgStatus;

    private String userToken;

    private SystemStatus systemStatus;

    private Cfs cfs;

    @JsonProperty(value = "CreateRef")
    public String getCreateRef() {
        return createRef;
    }

    @JsonProperty(value = "MsgVer")
    public String getMsgVer() {
        return msgVer;
    }

    /**
     * With no rename, this property and the userIndex and userToken properties bind the
     * lower-camel keys idClient, userIndex and userToken.
     */
    public int getIdClient() {
        return idClient;
    }

    public int getUserIndex() {
        return userIndex;
    }

    /**
     * This is the only setter, so userIndex can be overwritten after parsing.
     */
    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }

    @JsonProperty(value = "MsgStatus")
    public MsgStatus getMsgStatus() {
        return msgStatus;
    }

    public String getUserToken() {
        return userToken;
    }

    @JsonProperty(value = "SystemStatus")
    public SystemStatus getSystemStatus() {
        return systemStatus;
    }

    @JsonProperty(value = "CFS")
    public Cfs getCfs() {
        return cfs;
    }
}
