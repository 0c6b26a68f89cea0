/*
 * Holds the login pair. The annotated getters make Jackson use the snake_case keys
 * "panel_web_name" and "user_code" instead of the Java property names.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Login {
    private String panelWebName;
    private String userCode;

    public Login(String panelWebName, String userCode) {
        this.panelWebName = panelWebName;
        this.userCode = userCode;
    }

    @JsonProperty("panel_web_name")
    public String getPanelWebName() {
        return panelWebName;
    }

    @JsonProperty("user_code")
    public String getUserCode() {
        return userCode;
    }
}
