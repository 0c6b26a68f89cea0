/*
 * Immutable holder for one PGM command: id, type, on/off value, endpoint, time and session token,
 * plus a fixed instance number.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

public class PgmVisonicCommand {
    private final int id;
    private final String type;
    private final boolean value;
    private final int endpoint;
    /**
     * Initialised here rather than in the constructor, so every object has instance 0 and
     * getInstance always returns 0.
     */
    private final int instance = 0;
    private final int time;
    private final String sessionToken;

    public PgmVisonicCommand(int id, String type, boolean value, int endpoint, int time, String sessionToken) {
        this.id = id;
        this.type = type;
        this.value = value;
        this.endpoint = endpoint;
        this.time = time;
        this.sessionToken = sessionToken;
    }

    public boolean isValue() {
        return value;
    }

    public int getId() {
        return id;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getType() {
        return type;
    }

    public int getEndpoint() {
        return endpoint;
    }

    public int getInstance() {
        return instance;
    }

    public int getTime() {
        return time;
    }
}
