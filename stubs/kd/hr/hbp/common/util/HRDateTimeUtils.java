// Stand-in for the HR base layer: date helpers (format, parse, add, truncate, compare).
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    private HRDateTimeUtils() {
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        return text == null ? null : new SimpleDateFormat(pattern).parse(text);
    }

    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, "yyyy-MM-dd");
    }

    /** The date with its time of day dropped; null stays null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, long days) {
        return add(date, Calendar.DAY_OF_MONTH, (int) days);
    }

    /** The day before the given date. */
    public static Date getBeforeDay(Date date) {
        return add(date, Calendar.DAY_OF_MONTH, -1);
    }

    /** True when the first date is on a day before the second. */
    public static boolean dayBefore(Date first, Date second) {
        return truncateDate(first).before(truncateDate(second));
    }

    public static boolean dayAfter(Date first, Date second) {
        return truncateDate(first).after(truncateDate(second));
    }

    public static boolean dayEquals(Date first, Date second) {
        return truncateDate(first).equals(truncateDate(second));
    }

    /** Whole days from the first date to the second. */
    public static long dateDiff(Date first, Date second) {
        return (truncateDate(second).getTime() - truncateDate(first).getTime()) / (24L * 3600 * 1000);
    }
}
