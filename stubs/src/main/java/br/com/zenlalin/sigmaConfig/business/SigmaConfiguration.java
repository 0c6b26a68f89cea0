// Stand-in for the maker's Sigma configuration library: written from its callers in this program. The database
// settings come from config/database.properties; no licence key ships with this project.
package br.com.zenlalin.sigmaConfig.business;

import br.com.zenlalin.DadosBd;
import br.com.zenlalin.ProxyConfiguration;
import br.com.zenlalin.sigmaConfig.business.pojo.Iofnavche3;
import br.com.zenlalin.sigmaConfig.exception.LeituraChaveException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SigmaConfiguration {

    private static final String DATABASE_SETTINGS = "config/database.properties";

    private SigmaConfiguration() {
    }

    // "DBPOOL01" is the code ReceptorsUI shows as "settings file not found"
    public static DadosBd getDataBaseConfiguration() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(DATABASE_SETTINGS)) {
            p.load(in);
        } catch (IOException e) {
            throw new IOException("DBPOOL01: " + e.getMessage(), e);
        }
        if (p.getProperty("databaseName") == null)
            throw new IOException("DBPOOL01: " + DATABASE_SETTINGS + ": databaseName is missing");
        return new DadosBd(p.getProperty("serverName", "localhost").trim(), Integer.parseInt(p.getProperty("portNumber", "1433").trim()),
                p.getProperty("databaseName").trim(), p.getProperty("userName"), p.getProperty("password"));
    }

    /**
     * Always throws in this stub, whereas the library's method, by its Iofnavche3 return type,
     * hands back the licence data when it can read a key.
     */
    public static Iofnavche3 getIofnavche() throws LeituraChaveException {
        throw new LeituraChaveException("No Sigma licence key is available");
    }

    // BN_SENHA_PROXY holds the password's UTF-8 bytes
    public static ProxyConfiguration getProxyConfiguration(Connection con) throws SQLException {
        try (Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT FG_PROXY, NM_HOST_PROXY, NU_PORTA_PROXY, NM_USERNAME_PROXY, BN_SENHA_PROXY FROM DBCONFIG")) {
            if (!rs.next())
                return null;
            byte[] password = rs.getBytes("BN_SENHA_PROXY");
            return new ProxyConfiguration(rs.getBoolean("FG_PROXY"), rs.getString("NM_HOST_PROXY"), rs.getInt("NU_PORTA_PROXY"),
                    rs.getString("NM_USERNAME_PROXY"), password == null ? null : new String(password, StandardCharsets.UTF_8));
        }
    }
}
