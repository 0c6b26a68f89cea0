/*
 * Immutable holder for the session token used by a status request.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

public class StatusVisonicCommand {
    private final String sessionToken;

    public StatusVisonicCommand(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
