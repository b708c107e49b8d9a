/*
 * Looks up the manage-space activity named in the application info, loads that class as an
 * Activity and creates it through Robolectric. The test passes only if the screen is already
 * finishing after onCreate.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.app;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: the screen the system opens for "Manage space" finishes at once. */
@RunWith(RobolectricTestRunner.class)
public class ManageSpaceTest {
    @Test
    public void finishesAtOnce() throws Exception {
        String name = app().getPackageManager().getApplicationInfo(app().getPackageName(), 0).manageSpaceActivityName;
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, new Intent().setClassName(app(), name)).create().get();
        assertTrue(screen.isFinishing());
    }
}
