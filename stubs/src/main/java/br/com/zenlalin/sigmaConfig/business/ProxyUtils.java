// Stand-in for the maker's Sigma configuration library: internet check by an HTTP GET of the URL set by key
// networkCheckUrl of config/app.properties (default http://localhost/), directly or through the proxy.
package br.com.zenlalin.sigmaConfig.business;

import br.com.zenlalin.ProxyConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

public class ProxyUtils {

    private static final int TIMEOUT_MILLIS = 10000;

    private ProxyUtils() {
    }

    // HTTP status code, or -1 when no answer came
    public static int verifyHttpProxyConnection(ProxyConfiguration proxy) {
        return request(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort())), proxy.getUsername(), proxy.getPassword());
    }

    public static boolean verifyHttpConnection() {
        return request(Proxy.NO_PROXY, null, null) != -1;
    }

    private static int request(Proxy proxy, String username, String password) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) URI.create(getCheckUrl()).toURL().openConnection(proxy);
            con.setConnectTimeout(TIMEOUT_MILLIS);
            con.setReadTimeout(TIMEOUT_MILLIS);
            if (username != null && !username.isEmpty()) {
                String credentials = username + ":" + (password == null ? "" : password);
                con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            return con.getResponseCode();
        } catch (IOException | IllegalArgumentException e) {
            return -1;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    private static String getCheckUrl() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("config/app.properties")) {
            p.load(in);
        } catch (IOException e) {
            // no settings file: the default URL
        }
        return p.getProperty("networkCheckUrl", "http://localhost/");
    }
}
