// Stand-in for the maker's ProxyConfiguration (HTTP proxy settings of the Sigma suite): written from its callers.
package br.com.zenlalin;

public class ProxyConfiguration {

    private final boolean fgProxy;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxyConfiguration(boolean fgProxy, String host, int port, String username, String password) {
        this.fgProxy = fgProxy;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public boolean isFgProxy() {
        return fgProxy;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
