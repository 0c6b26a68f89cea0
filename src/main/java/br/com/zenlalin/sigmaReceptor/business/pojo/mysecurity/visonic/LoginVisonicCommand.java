/*
 * Immutable holder for a panel web name and a user code. Its constructor is package-private, so
 * only classes in this package can create one.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.visonic;

public class LoginVisonicCommand {
    private final String panelWebName;
    private final String userCode;

    LoginVisonicCommand(String panelWebName, String userCode) {
        this.panelWebName = panelWebName;
        this.userCode = userCode;
    }

    public String getPanelWebName() {
        return panelWebName;
    }

    public String getUserCode() {
        return userCode;
    }
}
