/*
 * Formats dates as text and measures the gap between two dates in seconds; each formatter is built
 * per call, so none is shared between threads.
 */
package br.com.zenlalin.sigmaReceptor.util;

import br.com.zenlalin.constantes.I18N_A_M;
import br.com.zenlalin.util.I18NUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String dateToString(Date date, String format) {

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static String nowToString() {

        SimpleDateFormat sdf = new SimpleDateFormat(I18NUtils.getString(I18N_A_M.DATE_TIME_FORMAT));
        return sdf.format(System.currentTimeMillis());
    }

    public static long differenceInSeconds(Date d1, Date d2) {
        Long diff = d1.getTime() - d2.getTime();

        if (diff < 0)
            diff = diff * -1;

        // Absolute gap truncated to whole seconds: 2500 ms in either order gives 2.
        long seconds = diff / 1000;

        return seconds;
    }
}
