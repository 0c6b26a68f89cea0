/*
 * Holds the session token for a zone status request. The field is not final, but no method here
 * changes it after construction.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

public class ZoneStatusCommand {
    private String sessionToken;

    public ZoneStatusCommand(String sessionToken){
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
