/*
 * Checks which DateUtil format getDateText picks for a date, and how a message and a last-seen
 * time are shown. Each expected string is built with the same public formatter the code should
 * choose, so the tests don't depend on locale or the current time of day. The last test moves the
 * default time zone for its duration and restores it afterwards.
 */
package com.ralvolin.rtt;

import static org.junit.Assert.*;

import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.util.DateUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/** The date shown on a bubble, a conversation and the last-seen line. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilTest {
    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;

    @Test
    public void todayShowsTimeThisWeekTheDayAndOlderOrLaterTheDate() {
        Date now = new Date();
        Calendar lastNight = Calendar.getInstance();
        lastNight.set(Calendar.HOUR_OF_DAY, 0);
        lastNight.set(Calendar.MINUTE, 0);
        // Midnight today minus one minute is yesterday evening, still within the week, so the day
        // format is expected.
        lastNight.add(Calendar.MINUTE, -1);
        // Eight days back is beyond the week and gets the full date.
        Date weekAgo = new Date(now.getTime() - 8 * DAY);
        // Dates in the future also get the full date, not the time.
        Date later = new Date(now.getTime() + 2 * DAY);
        assertEquals(DateUtil.timeFormat.format(now), DateUtil.getDateText(now));
        assertEquals(DateUtil.dayFormat.format(lastNight.getTime()), DateUtil.getDateText(lastNight.getTime()));
        assertEquals(DateUtil.dateFormat.format(weekAgo), DateUtil.getDateText(weekAgo));
        assertEquals(DateUtil.dateFormat.format(later), DateUtil.getDateText(later));
    }

    @Test
    public void smsBubbleSaysSo() {
        ChatMessage sms = new ChatMessage("hi", false, ChatMessage.ChatBubbleType.TextMessage);
        sms.isSMS = true;
        // A message marked as SMS shows its time with " via SMS" after it.
        assertEquals(DateUtil.timeFormat.format(sms.date) + " via SMS", sms.getDateText());
    }

    @Test
    public void lastSeenTimeFromServerIsReadAsUtc() {
        TimeZone zone = TimeZone.getDefault();
        // A fixed GMT+02:00 zone makes the offset known: with the UTC flag, a time reads as 2
        // hours later, so 10:00 is shown as 12:00.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        try {
            // Three days back keeps both sides in the day-of-week range.
            Date seen = new Date(new Date().getTime() - 3 * DAY);
            assertEquals(DateUtil.getDateText(new Date(seen.getTime() + 2 * 3600000L)), DateUtil.getDateText(seen, true));
        } finally {
            // Restores the zone even if the assertion fails, so later tests run in the original
            // zone.
            TimeZone.setDefault(zone);
        }
    }
}
