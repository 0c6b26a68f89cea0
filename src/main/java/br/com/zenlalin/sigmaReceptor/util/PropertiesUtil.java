/*
 * Reads config/app.properties on first request and answers lookups from that cached copy under the
 * class lock.
 */
package br.com.zenlalin.sigmaReceptor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PropertiesUtil {

    public final static String AUTOCOMMIT = "autocommit.gprs";

    static Logger LOGGER = LogManager.getLogger();
    private static Properties properties;

    private PropertiesUtil(){}

    public static synchronized String getProperty(String key) throws IOException {

        // properties is assigned before loading, so once a read fails, later calls skip loading
        // and find no values.
        if (properties == null) {
            readPropertiesFromFile();
        }

        return (String) properties.get(key);

    }

    public static Boolean getPropertyBoolean(String key) {
        try {
            String property = getProperty(key);
            // True only for true in any case; a missing key or a read error gives false.
            return property != null && Boolean.valueOf(property);
        } catch (Exception e) {
            LOGGER.error("Erro lendo propriedades: " + LogUtils.getExceptionMessage(e));
        }
        return false;

    }

    private static void readPropertiesFromFile() throws IOException {
        properties = new Properties();
        properties.load(new FileInputStream("config/app.properties"));
    }

    public static boolean checkPropertieAutoCommitFromFile() {

        try {
            String autocommit = getProperty(AUTOCOMMIT);
            // Inverted: true means turn autocommit off, as for false, while TRUE or a missing key
            // gives false.
            return autocommit != null && !Boolean.valueOf(autocommit);
        } catch (Exception e) {
            LOGGER.error("Erro lendo propriedades: " + LogUtils.getExceptionMessage(e));
        }
        return false;
    }

}
