/*
 * Holds process-wide receptor settings in static fields: a loaded TOConfig plus defaults for
 * receptor type, port and the GPRS authentication-failure limit. The keep-alive getters read
 * through to that TOConfig, so setConfig must run before them or they throw NullPointerException.
 */
package br.com.zenlalin.sigmaReceptor.business.pojo;

public class Config {

    private static TOConfig config;
    private static Integer defaultReceptorType = 6;
    private static Integer defaultPort = 20;
    
    /**
     * Has no setter, so it stays at 500 for the life of the process.
     */
    private static Integer maxGPRSAutenticationFailures = 500; 

    public static String getKeepAliveFailureEvent() {
        return config.getKeepAliveFailureEvent();
    }

    public static String getKeepAliveRestoreEvent() {
        return config.getKeepAliveRestoreEvent();
    }

    /**
     * Any flag value above zero counts as enabled; zero or a negative value counts as disabled.
     */
    public static boolean isKeepAliveRestoreEnabled() {
        return config.getFlRestoreKeepAlive() > 0;
    }

    public static boolean isKeepAliveEnabled() {
        return config.getFlKeepAlive() > 0;
    }

    public static Integer getDefaultPort() {
        return defaultPort;
    }

    public static void setDefaultPort(Integer defaultPort) {
        Config.defaultPort = defaultPort;
    }

    public static Integer getDefaultReceptorType() {
        return defaultReceptorType;
    }

    public static void setDefaultReceptorType(Integer defaultReceptorType) {
        Config.defaultReceptorType = defaultReceptorType;
    }

    public static TOConfig getConfig() {
        return config;
    }

    public static void setConfig(TOConfig config) {
        Config.config = config;
    }

    public static Integer getMaxGPRSAutenticationFailures() {
        return maxGPRSAutenticationFailures;
    }

    
}
