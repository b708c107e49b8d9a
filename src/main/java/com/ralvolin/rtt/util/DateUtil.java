/*
 * Holds shared date formats and builds chat time labels. It parses ISO strings with or without
 * milliseconds and picks a time, weekday or date label by how long ago a date was.
 */
package com.ralvolin.rtt.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public final class DateUtil {
    public static final DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy"),
            timeFormat = new SimpleDateFormat("hh:mm aa"),
            dayFormat = new SimpleDateFormat("EE hh:mm aa"),
            isoFormat =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            isoSecondsFormat =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            monthYearFormat = new SimpleDateFormat("LLL yyyy"),
            monthDayYearFormat = new SimpleDateFormat("LLL dd, yyyy hh:mm aa");

    /**
     * Strips one leading and one trailing quote, then tries the millisecond pattern and falls back
     * to whole seconds. Null or unparseable input gives null, and both patterns parse in the
     * default time zone.
     */
    public static Date getIsoDate(String isoDate) {
        Date result = null;
        if (isoDate != null) {
            // remove leading and ending "
            if (isoDate.startsWith("\""))
                isoDate = isoDate.substring(1);

            if (isoDate.endsWith("\""))
                isoDate = isoDate.substring(0, isoDate.length() - 1);

            try {
                result = isoFormat.parse(isoDate);
            } catch (ParseException pe) {
                try
                {
                    result = isoSecondsFormat.parse(isoDate);
                }
                catch (ParseException innerPe)
                {
                    innerPe.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * With checkTime, the local wall-clock time is formatted, then parsed back with the formatter
     * set to UTC, which shifts the date by the zone offset. The label is the time for the same
     * day, weekday plus time for 1 to 6 days, and the date otherwise.
     */
    public static String getDateText(Date date, boolean checkTime) {
        if (checkTime) {
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                String dateStr = dateTimeFormat.format(date);
                dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = dateTimeFormat.parse(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Date now = new Date();
        long diffInMills = now.getTime() - date.getTime();
        long seconds = TimeUnit.SECONDS.convert(diffInMills, TimeUnit.MILLISECONDS);
        // Counts whole 24-hour periods. 23:00 yesterday seen at 08:00 gives 0 here, and the
        // weekday check below turns it into 1. Saturday against Sunday gives abs(0 - 6) = 6, which
        // still gets the weekday label. A date a day or more in the future gives a negative count
        // and the full date.
        long dayPassed = seconds / 86400;

        if (dayPassed == 0) {
            int nowDay = now.getDay();
            int dateDay = date.getDay();

            if (nowDay != dateDay) {
                dayPassed = Math.abs(nowDay - dateDay);
            }
        }

        return (dayPassed == 0 ? timeFormat.format(date) :
                (dayPassed > 0 && dayPassed < 7 ? dayFormat.format(date) :
                        dateFormat.format(date)));
    }

    public static String getDateText(Date date) {
        return getDateText(date, false);
    }
}
