/* Replacement for the shared AR/AP module's date helpers: a date at the start or end of its day,
 * comparison, and a date some days earlier. */
package kd.fi.arapcommon.util;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The date at the start of its day (00:00:00.000) when start is true, else at its end (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, start ? 0 : 999);
        return calendar.getTime();
    }

    public static int compareTo(Date left, Date right) {
        return left.compareTo(right);
    }

    /** The date the given number of days before. */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
