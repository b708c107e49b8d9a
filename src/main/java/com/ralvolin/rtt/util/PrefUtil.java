/*
 * Static helpers for settings and runtime checks. App values live in a private preferences file
 * that is opened lazily and cached, with a get-or-create helper for missing keys. Two user toggles
 * are read from the default preferences instead. The rest checks whether a service is running,
 * passes on whether an activity is visible and reads the installed version name.
 */
package com.ralvolin.rtt.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ralvolin.rtt.MainApplication;

public class PrefUtil
{
    //All App preference values go into NOW_PREF_NAME SharedPreferences file...

    private final static String NOW_PREF_NAME       = "NowAppPref";

    /**
     * Cached after the first call, so the context passed on later calls is ignored.
     */
    private static SharedPreferences preferences = null;

    public static SharedPreferences getPreferences(Context context)
    {
        if(preferences == null)
        {
            preferences = context.getSharedPreferences(NOW_PREF_NAME, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    public static boolean isServiceRunning(Context context, Class<?> classType)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Matches services by fully qualified class name; newer Android versions limit this list
        // to the caller's own services.
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(classType.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isNotificationEnabled(Context context)
    {
        // Both toggles default to true when unset and live in the default preferences, not in
        // NowAppPref.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefNotification", true);
    }

    public static boolean shouldPlayNotificationSound(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefPlayNotificationTone", true);
    }

    public static boolean getActivityVisible()
    {
        return MainApplication.getIsActivityVisible();
    }

    /**
     * Returns the stored string, or stores and returns callback's result when the key is missing.
     * A null result writes null, which leaves the key absent, so the callback runs again on the
     * next call.
     */
    public static String getOrAdd(Context context, String key, PrefCallback<String> callback)
    {
        SharedPreferences pref = getPreferences(context);

        String value = pref.getString(key, null);

        if(value == null)
        {
            SharedPreferences.Editor edit = pref.edit();

            value = callback.execute();

            edit.putString(key, value);

            // commit writes synchronously before the value is returned.
            edit.commit();
        }

        return value;
    }

    public static String getAppVersion(Context context)
    {
        // Stays "0" if the package lookup throws.
        String version = "0";

        try{
            PackageManager manager = context.getPackageManager();

            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);

            version = info.versionName;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return version;
    }

    /**
     * Supplies the value to store when getOrAdd finds the key missing.
     */
    public interface PrefCallback<T>
    {
        T execute();
    }
}
