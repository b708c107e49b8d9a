package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.stubs.device.DeviceStandIns;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.MessageReceiver;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.SyncAlarm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 11: an incoming SMS from a contact becomes a chat message; SyncAlarm ticks each minute and starts NowService. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Chat keys as the app stores them: the test expects an SMS from +12015550102 to land under
     * BRUNO.
     */
    private static final String ALICE = "p12015550101";
    private static final String BRUNO = "p12015550102";

    @Test
    public void smsBecomesChatMessageAndAlarmKeepsServiceRunning() throws Exception {
        startMain();
        // Set on the loaded profile before delivery, because the test later requires a
        // notification for this SMS.
        ProfileUtil.getProfile(app()).sms_notification = true;
        DeviceStandIns.deliverSms("+12015550102", "Lunch at noon?");
        // The message is stored asynchronously, so the sender's chat is polled until it is
        // non-empty before its first entry is read.
        waitFor(() -> !new ChatMessageManager(app(), BRUNO).loadMessages().isEmpty());
        ChatMessage stored = new ChatMessageManager(app(), BRUNO).loadMessages().get(0);
        assertEquals("Lunch at noon?", stored.message);
        // An incoming SMS must carry both flags.
        assertTrue(stored.isSMS && stored.other);
        // The flag is ORed over every conversation, so a match anywhere in the list counts,
        // whatever the order.
        boolean listed = false;
        for (ContactModel conversation : ConversationModel.getConversations(app())) {
            listed |= BRUNO.equals(conversation.key);
        }
        assertTrue(listed);
        String shown = null;
        // Keeps the text of the last posted notification titled with the contact's display name;
        // it stays null when none matches, which fails the assertion below.
        for (Notification notification : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("Bruno Keller".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                shown = notification.extras.getString(Notification.EXTRA_TEXT);
            }
        }
        assertEquals("Lunch at noon?", shown);

        // at boot SyncAlarm arms itself a minute ahead and starts NowService; each tick does the same
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Forgets the services started by startMain, so getNextStartedService below sees only what
        // the boot and alarm path started.
        shadowOf(app()).clearStartedServices();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Round 0 checks what the boot broadcast did and round 1 checks what firing the first
        // alarm did. Each round idles the main looper so the receiver runs first.
        for (int tick = 0; tick < 2; tick++) {
            shadowOf(Looper.getMainLooper()).idle();
            // There must be exactly one pending alarm after each tick.
            assertEquals(1, alarms.getScheduledAlarms().size());
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            // The next tick is due 60 000 ms after now, with 1000 ms of slack. For example, at now
            // = 100 000 any trigger from 159 000 to 161 000 passes.
            assertEquals(System.currentTimeMillis() + 60_000, alarm.getTriggerAtMs(), 1000);
            // The alarm's PendingIntent targets SyncAlarm itself, so firing it reruns the same
            // receiver and keeps the cycle going.
            assertEquals(SyncAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            assertEquals(NowService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
            // Fires the PendingIntent as the alarm manager would. The next round's idle delivers
            // it.
            alarm.operation.send();
        }
    }

    /** The phone's MMS store: inbox messages from Alice, each with one text part ("MMS <id>"). */
    public static class MmsStore extends ContentProvider {
        /**
         * Static, so the provider instance Robolectric creates and the test read and write the
         * same list.
         */
        static final List<Integer> inbox = new ArrayList<>();

        public boolean onCreate() { return true; }

        /**
         * Answers three kinds of query by path. No segment lists the inbox ids. A first segment
         * other than "part" returns one address row. "part" returns one text part for the message
         * id found in the selection.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.isEmpty()) {
                MatrixCursor messages = new MatrixCursor(new String[] {"_id"});
                inbox.forEach(id -> messages.addRow(new Object[] {id}));
                return messages;
            }
            // Any such lookup answers with the same number, so every MMS in the store appears to
            // come from ALICE's number.
            if (!path.get(0).equals("part")) {
                MatrixCursor addresses = new MatrixCursor(new String[] {"address"});
                addresses.addRow(new Object[] {"+12015550101"});
                return addresses;
            }
            // the text of a part is read at column 13 when the part has no stream
            String mid = selection.replaceAll("mid = (\\d+).*", "$1");
            // There are 14 columns so that index 13 exists. Column 0 is named "_id", column 1
            // "ct", and the rest "c2" to "c13".
            String[] columns = new String[14];
            for (int i = 0; i < columns.length; i++) {
                columns[i] = i == 0 ? "_id" : i == 1 ? "ct" : "c" + i;
            }
            // Only columns 0, 1 and 13 are filled and the rest stay null. For mid "1" the row is
            // ("1", "text/plain", null, …, "MMS 1").
            Object[] part = new Object[14];
            part[0] = mid;
            part[1] = "text/plain";
            part[13] = "MMS " + mid;
            MatrixCursor parts = new MatrixCursor(columns);
            parts.addRow(part);
            return parts;
        }

        /**
         * Writes are not kept: insert returns null, and delete and update report zero rows.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** An MMS notice from this number; the receiver reads the store after a wait, without holding the main thread. */
    private static void deliverMms(String from) {
        // Wall-clock start time, used to prove the broadcast and the idle do not block.
        long start = System.currentTimeMillis();
        app().sendBroadcast(new Intent(MessageReceiver.MMS_RECEIVED)
                .putExtra("data", (from + "/TYPE=PLMN").getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
        // Handling the notice on the main looper must take under 8000 ms of real time.
        assertTrue(System.currentTimeMillis() - start < 8000);
        // Moves the main looper's clock 8 seconds ahead, so any delayed work the receiver posted
        // runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
    }

    @Test
    public void mmsIsAddedToItsSendersChatOnly() throws Exception {
        startMain();
        ProfileUtil.getProfile(app()).sms_notification = true;
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        MmsStore.inbox.add(1);
        deliverMms("+12015550101");
        waitFor(() -> !new ChatMessageManager(app(), ALICE).loadMessages().isEmpty());
        assertEquals("MMS 1", new ChatMessageManager(app(), ALICE).loadMessages().get(0).message);

        // Chiara's MMS is not in the store yet: none of Alice's is added to her chat
        MmsStore.inbox.add(2);
        deliverMms("+12015550103");
        // The SMS gives this third chat something to wait for. Once it has arrived, a size of 1
        // shows that no MMS text from the store went into this chat.
        DeviceStandIns.deliverSms("+12015550103", "Sent you a picture");
        ChatMessageManager chiara = new ChatMessageManager(app(), "p12015550103");
        waitFor(() -> chiara.loadMessages().stream().anyMatch(m -> "Sent you a picture".equals(m.message)));
        assertEquals(1, chiara.loadMessages().size());
    }

    @Test
    public void boundClientsRefreshMessageSubscribesANewNumber() throws Exception {
        startMain();
        // Creates the service directly so that onBind can be called on this instance.
        NowService service = Robolectric.buildService(NowService.class).create().get();
        // The number is added only after the service exists, so only the refresh message below can
        // subscribe it.
        ProfileUtil.getProfile(app()).phones.add("p12015550188");
        // Wraps the binder from onBind in a Messenger and sends the refresh request through it.
        new Messenger(service.onBind(new Intent(app(), NowService.class))).send(Message.obtain(null, NowService.NOW_UPDATE_SUBSCRIPTION));

        ChatMessage message = new ChatMessage("On the new number", false, ChatMessage.ChatBubbleType.Completed);
        message.sourcePhone = BRUNO;
        message.targetPhone = "p12015550188";
        // Published on the new number's channel. The message reaches BRUNO's chat only if the
        // service subscribed to that channel after the refresh.
        PsbPeer.publish("NowSendMessage" + "p12015550188", HttpUtil.gson.toJsonTree(message).getAsJsonObject());
        waitFor(() -> {
            for (ChatMessage stored : new ChatMessageManager(app(), BRUNO).loadMessages()) {
                // Matches on the id of the published message, not its text.
                if (message.messageid.equals(stored.messageid)) {
                    return true;
                }
            }
            return false;
        });
    }
}
