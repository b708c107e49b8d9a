/*
 * Sets up app-wide services when the process starts, and tracks which activity is in front so
 * other code can ask whether the app is visible. onCreate registers this object for activity
 * lifecycle callbacks, initializes the image loader, puts a crash logger ahead of any existing
 * uncaught-exception handler, loads SQLCipher's native libraries and then opens the chat database.
 * The callbacks keep three static fields in step: the class name of the last resumed activity,
 * that instance, and a per-class visibility map. Create, start and resume mark a class visible;
 * pause, stop and destroy mark it hidden.
 */
package com.ralvolin.rtt;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.FileUtil;
import com.ralvolin.rtt.util.NotificationUtil;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

public class MainApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by getLocalClassName. A class that has never been seen has no entry, and
     * getIsActivityVisible treats that as not visible.
     */
    private static HashMap<String, Boolean> activityVisiblies = new HashMap<>();
    private static String currentActivity = null;
    private static Activity resumedActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);
        ImageLoader.getInstance().init(config);

        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                FileUtil.log(e);
                // Passes the crash on to the handler installed before this one, so the usual crash
                // handling still runs after the log is written.
                if (prev != null) {
                    prev.uncaughtException(thread, e);
                }
            }
        });
        // SQLCipher's native libraries must be loaded before any encrypted database is opened, so
        // this comes before initializeDB, whose failures are swallowed.
        SQLiteDatabase.loadLibs(this);
        try {
            ChatMessageUtil.initializeDB(this);
        } catch (Exception ignored) {
        }
    }

    private static void changeVisible(Activity activity, boolean visible) {
        // Entries are keyed by class name, so only the instance resumed last may hide its class:
        // an older instance of the same activity stopping behind it leaves the flag alone.
        if (visible || activity == resumedActivity)
            activityVisiblies.put(activity.getLocalClassName(), visible);
    }

    public static boolean getIsActivityVisible() {
        // The containsKey check keeps the Boolean unboxing away from a missing entry.
        // currentActivity is not cleared on pause, so once the front activity pauses, this returns
        // false through that activity's map entry.
        return currentActivity != null && activityVisiblies.containsKey(currentActivity) && activityVisiblies.get(currentActivity);
    }

    public static String getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        changeVisible(activity, true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        changeVisible(activity, true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity.getLocalClassName();
        resumedActivity = activity;
        changeVisible(activity, true);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String localActivityName = activity.getLocalClassName();
        if (currentActivity != null && localActivityName.equalsIgnoreCase(currentActivity)) {
            currentActivity = localActivityName;
        }
        changeVisible(activity, false);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stop runs the same path as pause, so the class is marked hidden again here.
        onActivityPaused(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        NotificationUtil.clearVibratesIds();
        // Vibrate ids are cleared whenever any activity is destroyed, and then the class is marked
        // hidden as in pause.
        onActivityPaused(activity);
    }
}
