/*
 * Immutable holder for a partition, an integer action and a session token. The package-private
 * constructor takes the action before the session token, which is not the order the fields are
 * declared in.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

public class PartitionVisonicCommand {
    private final String partition;
    private final String sessionToken;
    private final int action;

    PartitionVisonicCommand(String partition, int action, String sessionToken) {
        this.partition = partition;
        this.action = action;
        this.sessionToken = sessionToken;
    }

    public String getPartition() {
        return partition;
    }

    public int getAction() {
        return action;
    }

    public String getSessionToken() {
        return sessionToken;
    }
}
