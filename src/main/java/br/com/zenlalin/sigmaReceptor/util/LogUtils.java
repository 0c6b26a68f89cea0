/*
 * Logging helpers that flatten an exception or error into one string with its stack trace, dump
 * byte buffers as hex at debug level, and forward messages to a separate logger named SYSLOG-TCP.
 * Forwarded messages are tagged with a master company id that is read from configuration once and
 * cached in a static field.
 */
package br.com.zenlalin.sigmaReceptor.util;

import br.com.zenlalin.sigmaConfig.business.SigmaConfiguration;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogUtils {

    private final static Logger LOGGER = LogManager.getLogger();
    private final static Logger LOGGER_PAPER_TRAIIL = LogManager.getLogger("SYSLOG-TCP");
    /**
     * -1 means not loaded yet, and it stays -1 when reading fails, so the next call tries again.
     */
    private static int masterCompanyId = -1;

    private LogUtils() {

    }

    private static int getMasterCompanyId() {
        try {
            if (masterCompanyId == -1) {

                    masterCompanyId = SigmaConfiguration.getIofnavche().getNumCliente();
            }
        } catch (Exception ex) {

            LOGGER.error(ex);
        }
        return masterCompanyId;
    }

    public static String getExceptionMessage(Exception e) {
        String exception = e.getClass().getName() + ": ";

        if (e.getMessage() != null)
            exception += e.getMessage();

        // Only the cause's message is added, not its type; the full chain still appears in the
        // printed stack trace.
        if (e.getCause() != null)
            exception += " - causa: " + e.getCause().getMessage();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        exception += " \r\n\tStack Trace: " + sw.toString();

        return exception;
    }

    public static String getErrorMessage(Error e) {
        String exception = e.getClass().getName() + ": ";

        if (e.getMessage() != null)
            exception += e.getMessage();

        if (e.getCause() != null)
            exception += " - causa: " + e.getCause().getMessage();

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        exception += " \r\n\tStack Trace: " + sw.toString();

        return exception;
    }

    public static void main(final String[] args) {

        LOGGER.info("funcionou");
    }

    public static void logBytesInHexa(String header, byte[] bytes) {

        String log = header;

        log += ByteArrayUtils.convertBytesToHexString(bytes);

        // The hex string is built before this call even when debug output is off.
        LOGGER.debug(log);

    }

    public static void logInPapertrail(String exceptionMessage) {

        // Empty messages and any containing the lowercase word deadlock are not forwarded.
        if (shouldBeSentToPaperTrail(exceptionMessage)) {
            LOGGER_PAPER_TRAIIL.error("MASTER COMPANY ID: " + getMasterCompanyId() + " - " + exceptionMessage);

        }

    }

    private static boolean shouldBeSentToPaperTrail(final String exceptionMessage) {
        return StringUtils.isNotEmpty(exceptionMessage) && !exceptionMessage.contains("deadlock");
    }
}
