/*
 * Hands out JDBC connections to SQL Server from one lazily built, process-wide HikariCP pool and
 * tracks whether the database is reachable. getConnection picks a locked or unlocked path from a
 * system property. Both paths build the pool on first use from the stored database configuration,
 * may turn autocommit off, and set dbOk from the outcome of the borrow. isDbOk borrows and closes
 * one connection to refresh that flag. SystemPropertiesUtils must be loaded first, since pool
 * size, timeout and the locking choice are read from it.
 */
package br.com.zenlalin.sigmaReceptor.persistence.util;

import br.com.zenlalin.DadosBd;
import br.com.zenlalin.sigmaConfig.business.SigmaConfiguration;
import br.com.zenlalin.sigmaReceptor.util.LogUtils;
import br.com.zenlalin.sigmaReceptor.util.PropertiesUtil;
import br.com.zenlalin.sigmaReceptor.util.SystemPropertiesUtils;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataBaseConnectionPool {

    // hikari connection pool
    private static DataSource dataSource;
    static Logger LOGGER = LogManager.getLogger();
    /**
     * True after a successful borrow and false after one that threw SQLException, which includes
     * failing to build the pool.
     */
    private static boolean dbOk = true;

    public static Connection getConnection() throws SQLException {
        if (SystemPropertiesUtils.isConnectionPoolSynchronized())
            return getConnectionSynchronized();
        return getConnectionNotSynchronized();
    }

    /**
     * The class lock covers both lazy pool creation and the borrow, so concurrent callers queue
     * here while one of them waits out the pool timeout.
     */
    private synchronized static Connection getConnectionSynchronized() throws SQLException {
        try {
            if (dataSource == null) {
                dataSource = createDataSource();
            }
            Connection connection = dataSource.getConnection();

            // autocommit.gprs set to anything other than true turns autocommit off; without the
            // key the driver default stays.
            if (PropertiesUtil.checkPropertieAutoCommitFromFile())
                connection.setAutoCommit(false);

            dbOk = true;
            return connection;

        } catch (SQLException e1) {
            LOGGER.error(": " + LogUtils.getExceptionMessage(e1));
            dbOk = false;
            throw e1;
        } catch (PropertyVetoException e1) {
            LOGGER.error(": " + LogUtils.getExceptionMessage(e1));
            throw new SQLException(e1);
        }
    }

    private static Connection getConnectionNotSynchronized() throws SQLException {
        try {
            if (dataSource == null) {
                dataSource = createDataSource();
            }
            Connection connection = dataSource.getConnection();

            if (PropertiesUtil.checkPropertieAutoCommitFromFile())
                connection.setAutoCommit(false);

            dbOk = true;
            return connection;

        } catch (SQLException e1) {
            dbOk = false;
            LOGGER.error(": " + LogUtils.getExceptionMessage(e1));
            throw e1;
        } catch (PropertyVetoException e1) {
            LOGGER.error(": " + LogUtils.getExceptionMessage(e1));
            throw new SQLException(e1);
        }
    }

    private static DataSource createDataSource() throws SQLException, PropertyVetoException {

        try {
            final DadosBd sigmaConfig = SigmaConfiguration.getDataBaseConfiguration();
            final String url = "jdbc:sqlserver://" + sigmaConfig.getServerName() + ":" + sigmaConfig.getPortNumber() + ";databaseName=" + sigmaConfig.getDatabaseName();
            return getHikariConfig(url, sigmaConfig.getUserName(), sigmaConfig.getPassword(), "com.microsoft.sqlserver.jdbc.SQLServerDriver");

        } catch (final Exception ex) {
            LOGGER.error("DBPOOL06: " + ex.getMessage());
            throw new SQLException("DBPOOL06: Não foi possível ler o arquivo de configuração:" + ex.getMessage());
        }
    }

    private static DataSource getHikariConfig(final String url, final String username, final String password,
                                              final String driverClassName) {
        final HikariConfig hc = new HikariConfig();

        // Credentials are set only when both are non-blank; otherwise login relies on the URL
        // alone.
        if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
            hc.setUsername(username);
            hc.setPassword(password);
        }

        hc.setJdbcUrl(url);
        hc.setIdleTimeout(TimeUnit.MINUTES.toMillis(5));
        hc.setMaxLifetime(TimeUnit.MINUTES.toMillis(10));
        hc.setDriverClassName(driverClassName);
        hc.setMaximumPoolSize(SystemPropertiesUtils.getConnectionMaxPoolSize());
        // The property is in seconds, so the default 20 becomes 20000 ms, after which a borrow
        // throws SQLException.
        hc.setConnectionTimeout(TimeUnit.SECONDS.toMillis(SystemPropertiesUtils.getConnectionTimeout()));
        hc.setMinimumIdle(5);
        return new HikariDataSource(hc);
    }

    public static boolean isDbOk() {

        // opening a test connection refreshes dbOk, e.g. when getting a connection from the pool times out
        try (Connection con = getConnectionNotSynchronized()) {
        } catch (Exception e) {
            LOGGER.error("Error getting test connection for checking database connection pool");
        }
        return dbOk;
    }

}
