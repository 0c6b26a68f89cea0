/*
 * Command for the LOGIN operation whose three values are fixed at construction and returned
 * unchanged by getA, getB and getC; only classes in this package can construct it.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo.mysecurity.griffon;

public class LoginGriffonCommand extends GriffonCommand {

    private final String username;

    private final String password;

    private final String imei;

    LoginGriffonCommand(String username, String password, String imei) {
        super(AppOperation.LOGIN);
        this.username = username;
        this.password = password;
        this.imei = imei;
    }

    public String getA() {
        return username;
    }

    public String getB() {
        return password;
    }

    public String getC() {
        return imei;
    }
}
