/*
 * Loads config/app.properties into a static Properties at startup, sets the JVM default time zone
 * from it, and exposes typed getters with fallbacks for the connection pool, messages, ICCID
 * requests and log level. loadSystemProperties must run before any getter, since properties stays
 * null until then.
 */
package br.com.zenlalin.sigmaReceptor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemPropertiesUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    private static Properties properties;

    public static void loadSystemProperties() {
        try {
            if (new File("config/app.properties").exists()) {
                final Properties props = new Properties();
                props.load(new FileInputStream("config/app.properties"));

                String timezone = props.getProperty("user.timezone");
                if (timezone != null) {
                    // An unknown zone id makes TimeZone.getTimeZone return GMT.
                    TimeZone.setDefault(TimeZone.getTimeZone(timezone));
                }
                properties = props;
                // Every key and value in the file is written at info level.
                logProperties();
            }
        } catch (FileNotFoundException e) {
            LOGGER.error(": " + e.getMessage());
        } catch (IOException e) {
            LOGGER.error(": " + e.getMessage());
        } finally {
            // A missing or unreadable file still leaves an empty set, so each getter returns its
            // default.
            if (properties == null)
                properties = new Properties();
        }
    }

    public static void logProperties() {
        LOGGER.info("Loaded properties: ");
        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            LOGGER.info(property.getKey() + ": " + property.getValue());
        }
    }

    public static Properties getProperties() {
        return properties;
    }

    public static boolean isMessagesEnabled() {
        // Messages stay enabled unless disableMessages is exactly true, case-sensitive.
        return getProperties().getProperty("disableMessages") == null || !getProperties().getProperty("disableMessages").equals("true");
    }

    public static int getConnectionMaxPoolSize() {
        String maxPoolSize = getProperties().getProperty("gprsMaximumPoolSize");
        // isNumeric accepts digits only, so -5, 10.5 or an empty value fall back to 200.
        if (maxPoolSize == null || !StringUtils.isNumeric(maxPoolSize))
            return 200;

        return Integer.valueOf(maxPoolSize);
    }
    public static long getConnectionTimeout() {
        String timeout = getProperties().getProperty("gprsConnectionTimeout");
        // The value is in seconds and follows the same digits-only rule, with a default of 20.
        if (timeout == null || !StringUtils.isNumeric(timeout))
            return 20;

        return Long.valueOf(timeout);
    }

    public static boolean isConnectionPoolSynchronized() {
        String isSincronized = getProperties().getProperty("gprsIsConnectionPoolSynchronized");
        // Missing or unrecognized text defaults to true, which selects the locked connection path.
        if (isSincronized == null || BooleanUtils.toBooleanObject(isSincronized) == null)
            return true;

        return Boolean.valueOf(isSincronized);
    }

    public static boolean isRequestIntelbrasICCID() {
        String isRequestIntelbrasICCID = getProperties().getProperty("requestIntelbrasICCID");
        // Missing or unrecognized text defaults to false.
        if (isRequestIntelbrasICCID == null || BooleanUtils.toBooleanObject(isRequestIntelbrasICCID) == null)
            return false;

        return Boolean.valueOf(isRequestIntelbrasICCID);
    }


    public static Level getLogLevel(final Level actualLevel) {
        final String logLevel = getProperties().getProperty("logLevel");
        // Level.toLevel returns DEBUG for an unrecognized name, while a blank or missing value
        // keeps the level passed in.
        if (StringUtils.isNotBlank(logLevel))
            return Level.toLevel(logLevel);

        return actualLevel;
    }

}
