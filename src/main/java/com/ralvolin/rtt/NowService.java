/*
 * Background service that keeps PSBUtil subscriptions refreshed and arranges its own restart when
 * its task is removed. onCreate initializes PSBUtil. Bound clients get a Messenger whose handler
 * refreshes subscriptions when it receives NOW_UPDATE_SUBSCRIPTION. The static startService
 * launches the service only when PrefUtil reports that it is not running and the stored profile
 * has a key.
 */
package com.ralvolin.rtt;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.PrefUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;

public class NowService extends Service {
    /**
     * Created along with the field below, on the thread that builds the service, and handled on
     * that thread's Looper. Message codes other than NOW_UPDATE_SUBSCRIPTION are ignored.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NOW_UPDATE_SUBSCRIPTION:
                    PSBUtil.refreshSubscriptions(NowService.this);
                    break;
            }
        }
    }

    private final Messenger mMessenger = new Messenger(new MessageHandler());

    public final static String NOW_SERVICE_NAME = "NowService";
    public final static int NOW_UPDATE_SUBSCRIPTION = 1001;

    /**
     * Returns the messenger that delivers messages to this service's handler
     */
    public final Messenger getMessenger() {
        return mMessenger;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        Log.i(NOW_SERVICE_NAME, "Starting Now Service...");
        PSBUtil.initialize(this);
    }

    public static void startService(Context parent) {
        boolean isServiceRunning = PrefUtil.isServiceRunning(parent, NowService.class);
        // Any exception from loading the profile or starting the service is swallowed, and the
        // service is then simply not started.
        try {
            ProfileModel profileModel = ProfileUtil.getProfile(parent);
            // Starts only when no instance is running and StringUtil does not count the key as
            // null or whitespace. Phone verification stores "p" plus the number as this key.
            if (!isServiceRunning && !StringUtil.isNullOrWhiteSpace(profileModel.key)) {
                Log.d("NowServiceRunning", "" + isServiceRunning);
                Intent intent = new Intent(parent, NowService.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parent.startService(intent);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
        restartServiceIntent.setPackage(getPackageName());
        // Request code 1 with FLAG_ONE_SHOT: the pending intent fires once and restarts this same
        // service class, limited to this package.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        // From KitKat on, set() may be batched and delayed, so setExact keeps the restart close to
        // 1000 ms of elapsed realtime. ELAPSED_REALTIME does not wake a sleeping device; the alarm
        // fires when the device next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmService.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        } else {
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method ignores anyway.
        return START_STICKY;
    }
}
