/*
 * Checks several app helpers under Robolectric: the content type and extension taken from a file
 * name, group chats stored and replaced by key and counted in MainActivity's drawer, the file name
 * a picked content URI gets when its provider gives none, a chat message written as JSON, and a
 * toast plus a system notification that vibrates with the notification preference off. Only the
 * group chat test starts MainActivity through TestHost; the others call the helpers on the
 * application itself.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageContent.ChatMessageContentType;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactModelManager;
import com.ralvolin.rtt.model.ContentFileInfo;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.UriUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** What kind of content a picked file is, and the stored group chats behind the drawer's count. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * No file is written at this cache path, so only the name and what getContentType finds at the
     * path decide the type.
     */
    private static ChatMessageContentType typeOf(String name) {
        return ChatMessageContent.getContentType(app(), Uri.fromFile(new File(app().getCacheDir(), name)));
    }

    /**
     * Only key, name and isgroupchat are set; that is all the group chat store is given here.
     */
    private static ContactModel group(String key, String name) {
        ContactModel group = new ContactModel();
        group.key = key;
        group.name = name;
        group.isgroupchat = true;
        return group;
    }

    @Test
    public void contentTypeFollowsTheFileExtension() {
        // The upper-case extension is still expected to count as an image.
        assertEquals(ChatMessageContentType.Image, typeOf("Beach.JPG"));
        assertEquals(ChatMessageContentType.Audio, typeOf("talk.mp3"));
        assertEquals(ChatMessageContentType.Document, typeOf("minutes.pdf"));
        assertEquals(ChatMessageContentType.Other, typeOf("backup.xyz"));
        // a video whose file shows no video track
        assertEquals(ChatMessageContentType.Audio, typeOf("voice.mp4"));
        // The extension comes back lower-cased, and this file lies outside the cache directory.
        assertEquals("jpg", UriUtil.getContentExtension(app(), Uri.fromFile(new File("Beach.JPG"))));
    }

    @Test
    public void groupChatsAreStoredAtOnceAndCountedInTheDrawer() throws Exception {
        MainActivity main = startMain();
        GroupChatModel.addOrUpdate(main, group("g-trip", "Trip"));
        GroupChatModel.addOrUpdate(main, group("g-band", "Band"));
        // Same key as the first call with a new name, so the entry should be replaced rather than
        // added: two entries remain, and the renamed one stays first.
        GroupChatModel.addOrUpdate(main, group("g-trip", "Trip 2025"));
        // Reads the store under its own name instead of through GroupChatModel, to see what was
        // stored right away.
        ArrayList<ContactModel> stored = new ContactModelManager("NOW_GROUP_CHATS").getContacts(main);
        assertEquals(2, stored.size());
        assertEquals("Trip 2025", stored.get(0).name);
        GroupChatModel.remove(main, GroupChatModel.get(main, "g-band"));
        main.updateGroupChatCount();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The group chats row is expected third after the list headers; passing a null convertView
        // makes the adapter build a fresh row that shows the current count.
        TextView count = drawer.getAdapter().getView(drawer.getHeaderViewsCount() + 2, null, drawer).findViewById(R.id.drawer_count);
        assertEquals("1", count.getText().toString());
        // exists matches by name, so the new name is found and the replaced one is not.
        assertTrue(GroupChatModel.exists(main, "Trip 2025"));
        assertFalse(GroupChatModel.exists(main, "Trip"));
    }

    @Test
    public void pickedFileWithoutADisplayNameIsNamedFromItsAddress() {
        // The provider answers every query with one row whose display name is null and whose size
        // is 42.
        ShadowContentResolver.registerProviderInternal("picked", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor row = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                row.addRow(new Object[] {null, 42});
                return row;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // With no display name, the file is named from the URI's last path segment, "7".
        assertEquals("7", ContentFileInfo.getFileInfo(app(), Uri.parse("content://picked/doc/7")).filename);
    }

    @Test
    public void messageWithQuotesAndSeveralContentsIsWrittenAsJson() throws Exception {
        // Quotes and a newline must be escaped in the JSON for the text to read back unchanged.
        ChatMessage message = new ChatMessage("She said \"on my way\"\nsee you", false, ChatMessage.ChatBubbleType.Completed);
        for (String name : new String[] {"beach.jpg", "minutes.pdf"}) {
            ChatMessageContent content = new ChatMessageContent();
            content.name = name;
            message.contents.add(content);
        }
        JSONObject json = new JSONObject(message.toJson());
        assertEquals(message.message, json.getString("message"));
        // Index 1 checks that the contents keep the order they were added in.
        assertEquals("minutes.pdf", json.getJSONArray("contents").getJSONObject(1).getString("name"));
    }

    @Test
    public void toastIsShownAndSystemAlertIgnoresTheNotificationSwitch() {
        NotificationUtil.toast(app(), "Profile saved");
        assertEquals("Profile saved", ShadowToast.getTextOfLatestToast());
        // commit writes synchronously, so the switch is off before notificationBar reads it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("prefNotification", false).commit();
        NotificationUtil.notificationBar(app(), "System Notification", "A message went to your old number", null,
                NotificationUtil.SYSTEM_NOTIFICATION_ID, true);
        // A 1000 ms vibration shows the system alert still went out with notifications switched
        // off.
        assertEquals(1000, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
    }
}
