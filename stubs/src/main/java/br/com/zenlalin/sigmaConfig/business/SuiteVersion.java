// Stand-in for the maker's Sigma configuration library: this module's version and the version of the Sigma database
// (DBCONFIG.NU_VERSAO_BANCO); the module runs only on a database of its own version.
package br.com.zenlalin.sigmaConfig.business;

import br.com.zenlalin.DadosBd;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class SuiteVersion {

    private static final String SUITE_VERSION = "1.0.0";

    private SuiteVersion() {
    }

    public static String getSuiteVersion() {
        return SUITE_VERSION;
    }

    public static String getDatabaseVersion() throws SQLException {
        DadosBd bd;
        try {
            bd = SigmaConfiguration.getDataBaseConfiguration();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), e);
        }
        // credentials only when both are given, as DataBaseConnectionPool does
        Properties info = new Properties();
        if (bd.getUserName() != null && !bd.getUserName().isBlank() && bd.getPassword() != null && !bd.getPassword().isBlank()) {
            info.setProperty("user", bd.getUserName());
            info.setProperty("password", bd.getPassword());
        }
        String url = "jdbc:sqlserver://" + bd.getServerName() + ":" + bd.getPortNumber() + ";databaseName=" + bd.getDatabaseName();
        try (Connection con = DriverManager.getConnection(url, info);
                Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT NU_VERSAO_BANCO FROM DBCONFIG")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    public static boolean isModuleVersionCompatibleWithDatabaseVersion() throws SQLException {
        String databaseVersion = getDatabaseVersion();
        return databaseVersion != null && SUITE_VERSION.equals(databaseVersion.trim());
    }
}
