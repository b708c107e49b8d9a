/*
 * Broadcast receiver that re-arms itself one minute ahead each time it fires and starts
 * NowService, so the service is started again about once a minute.
 */
package com.ralvolin.rtt.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralvolin.rtt.NowService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SyncAlarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // cal copies now's fields with the minute plus one. Calendar is lenient, so the overflow
        // carries: 10:59:30 becomes 11:00:30.
        Calendar now = new GregorianCalendar();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.DAY_OF_YEAR, now.get(Calendar.DAY_OF_YEAR));
        cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE) + 1);
        cal.set(Calendar.SECOND, now.get(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, now.get(Calendar.MILLISECOND));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SyncAlarm.class);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_ONE_SHOT);
        // Cancels any pending alarm for this same intent before setting the new one.
        am.cancel(pi);

        // From KitKat, set may be deferred by the system, so setExact keeps the one-minute
        // spacing; RTC alarms do not wake a sleeping device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC, cal.getTimeInMillis(), pi);
        } else {
            am.set(AlarmManager.RTC, cal.getTimeInMillis(), pi);
        }

        NowService.startService(context);
    }

}
