/*
 * Carries a user token string plus a client id and user index, all final and set only by the
 * package-private constructor.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

public class RefreshGriffonCommand extends GriffonCommand {

    private final String userToken;

    private final int idClient;

    private final int userIndex;

    RefreshGriffonCommand(String userToken, int idClient, int userIndex) {
        // Passes 9 to GriffonCommand; userToken is stored as given, null included.
        super(9);
        this.userToken = userToken;
        this.idClient = idClient;
        this.userIndex = userIndex;
    }

    public String getB() {
        return userToken;
    }

    public int getIdc() {
        return idClient;
    }

    public int getUi() {
        return userIndex;
    }
}
