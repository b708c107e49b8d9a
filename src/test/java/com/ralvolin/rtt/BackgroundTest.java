package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.stubs.device.DeviceStandIns;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.SyncAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 11: an incoming SMS from a contact becomes a chat message; SyncAlarm ticks each minute and starts NowService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private static final String BRUNO = "p12015550102";

    @Test
    public void smsBecomesChatMessageAndAlarmKeepsServiceRunning() throws Exception {
        startMain();
        ProfileUtil.getProfile(app()).sms_notification = true;
        DeviceStandIns.deliverSms("+12015550102", "Lunch at noon?");
        waitFor(() -> !new ChatMessageManager(app(), BRUNO).loadMessages().isEmpty());
        ChatMessage stored = new ChatMessageManager(app(), BRUNO).loadMessages().get(0);
        assertEquals("Lunch at noon?", stored.message);
        assertTrue(stored.isSMS && stored.other);
        boolean listed = false;
        for (ContactModel conversation : ConversationModel.getConversations(app())) {
            listed |= BRUNO.equals(conversation.key);
        }
        assertTrue(listed);
        String shown = null;
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Bruno Keller".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                shown = notification.extras.getString(Notification.EXTRA_TEXT);
            }
        }
        assertEquals("Lunch at noon?", shown);

        // at boot SyncAlarm arms itself a minute ahead and starts NowService; each tick does the same
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, alarms.getScheduledAlarms().size());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);
            assertEquals(SyncAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertEquals(NowService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            alarm.operation.send();
        }
    }
}
