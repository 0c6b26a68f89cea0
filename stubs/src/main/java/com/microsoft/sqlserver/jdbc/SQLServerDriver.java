// Stand-in for Microsoft's SQL Server JDBC driver: jdbc:sqlserver://HOST:PORT;databaseName=NAME opens the H2 file
// database <dir>/NAME in MSSQLServer mode, where <dir> is the system property sigma.dataDir (default "data", relative
// to the working directory); host and port are not used, AUTO_SERVER lets a second process open the same file.
// A database without tables gets classpath sql/schema.sql. Only two T-SQL forms H2 lacks are adapted: the bare table
// hint "alias (NOLOCK)", and "INSERT ...; SELECT IDENT_CURRENT('T')" or "INSERT ...; SELECT SCOPE_IDENTITY()" sent as
// one statement, whose second result is the new identity, as on SQL Server.
package com.microsoft.sqlserver.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * connect turns a matching URL into an H2 connection, builds the schema at most once per empty
 * database under a shared lock, and wraps the result in a proxy that rewrites SQL text; statements
 * from createStatement are wrapped in the same way, while prepareStatement results are not, except
 * the INSERT-plus-identity case, whose proxy answers execute, getMoreResults and getResultSet
 * itself.
 */
public class SQLServerDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:sqlserver://[^;]*;(?:[^;]*;)*?databaseName=(\\w+)(?:;.*)?",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_NOLOCK = Pattern.compile("\\b(?!WITH\\b)(\\w+)\\s*\\(\\s*NOLOCK\\s*\\)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern INSERT_IDENT_CURRENT = Pattern.compile(
            "\\s*(INSERT\\s.*?);\\s*SELECT\\s+(?:IDENT_CURRENT\\s*\\(\\s*'\\w+'\\s*\\)|SCOPE_IDENTITY\\s*\\(\\s*\\))\\s*;?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Object SCHEMA_LOCK = new Object();

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches())
            return null;
        String h2Url = "jdbc:h2:file:" + Paths.get(System.getProperty("sigma.dataDir", "data"), m.group(1)).toAbsolutePath()
                + ";MODE=MSSQLServer;IGNORECASE=TRUE;AUTO_SERVER=TRUE;LOCK_TIMEOUT=10000";
        String user = info.getProperty("user");
        Properties h2Info = new Properties();
        h2Info.setProperty("user", user == null || user.isBlank() ? "sa" : user);
        h2Info.setProperty("password", info.getProperty("password", ""));
        Connection con = new org.h2.Driver().connect(h2Url, h2Info);
        createSchemaIfEmpty(con);
        return (Connection) adapting(con, Connection.class);
    }

    private static void createSchemaIfEmpty(Connection con) throws SQLException {
        synchronized (SCHEMA_LOCK) {
            try (Statement st = con.createStatement()) {
                int tables;
                try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
                    rs.next();
                    tables = rs.getInt(1);
                }
                if (tables == 0)
                    st.execute("RUNSCRIPT FROM 'classpath:/sql/schema.sql' CHARSET 'UTF-8'");
            }
        }
    }

    // Connection or Statement whose SQL text goes through the two adaptations
    private static Object adapting(Object target, Class<?> type) {
        return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
                Matcher insert = INSERT_IDENT_CURRENT.matcher((String) args[0]);
                if (name.startsWith("prepare") && insert.matches()) {
                    PreparedStatement ps = ((Connection) target).prepareStatement(insert.group(1), Statement.RETURN_GENERATED_KEYS);
                    return identityReturning(ps, method.getReturnType());
                }
                args[0] = BARE_NOLOCK.matcher((String) args[0]).replaceAll("$1 WITH (NOLOCK)");
            }
            Object result = invoke(target, method, args);
            return name.equals("createStatement") ? adapting(result, Statement.class) : result;
        });
    }

    // results of the INSERT: first its update count, then (getMoreResults) the new identity as a result set
    private static Object identityReturning(PreparedStatement target, Class<?> type) {
        int[] current = { -1 };
        int[] updateCount = { -1 };
        return Proxy.newProxyInstance(SQLServerDriver.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "execute":
            case "executeUpdate":
                if (args != null)
                    break;
                updateCount[0] = target.executeUpdate();
                current[0] = 0;
                return method.getName().equals("execute") ? (Object) Boolean.FALSE : (Object) updateCount[0];
            case "getUpdateCount":
                return current[0] == 0 ? updateCount[0] : -1;
            case "getMoreResults":
                return ++current[0] == 1;
            case "getResultSet":
                return current[0] == 1 ? target.getGeneratedKeys() : null;
            default:
            }
            return invoke(target, method, args);
        });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        if (!method.getDeclaringClass().isInstance(target))
            throw new SQLFeatureNotSupportedException(method.getName());
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        // No property descriptions in this stub, unlike Microsoft's driver, which lists its
        // connection properties.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // A fixed version 1.0 here, where the real driver reports its own release numbers.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // False in this stub; Microsoft's driver reports true.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // Throws here, while Microsoft's driver returns its java.util.logging parent logger.
        throw new SQLFeatureNotSupportedException();
    }
}
