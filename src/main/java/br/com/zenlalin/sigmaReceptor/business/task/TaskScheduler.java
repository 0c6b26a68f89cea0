/*
 * Reads socketIdentificationLimit from config/app.properties. When the limit is positive, it
 * starts a Timer that runs CheckSocketTask at once and then every 15 seconds.
 */
package br.com.zenlalin.sigmaReceptor.business.task;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TaskScheduler {

    Logger LOGGER = LogManager.getLogger();

    public void scheduleTasks() throws Exception {
        int timeLimit = getTimeLimit();

        if (timeLimit > 0) {
            Timer timer = new Timer();
            timer.schedule(new CheckSocketTask(timeLimit), 0, 15*1000);
        }
    }

    private int getTimeLimit() throws Exception {
        Properties properties = new Properties();
        final String propertiesFilePath = "config/app.properties";
        // The path is relative to the working directory. A missing file leaves the properties
        // empty, which gives a limit of 0 and no timer.
        File propsFile = new File(propertiesFilePath);
        if (propsFile.exists()) {
            FileInputStream fis =
                    new FileInputStream(propertiesFilePath);
            properties.load(fis);
        }
        String propertyName = "socketIdentificationLimit";
        if (properties.getProperty(propertyName) != null) {
            // The property is in seconds, so 30 becomes 30000 ms. A non-numeric value throws
            // NumberFormatException out of scheduleTasks.
            return Integer.valueOf(properties.getProperty(propertyName)) * 1000;
        }
        
        return 0;
    }

}
