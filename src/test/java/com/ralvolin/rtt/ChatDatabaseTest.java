/*
 * Robolectric tests that drive ChatActivity for one contact and check the chat database through
 * ChatMessageManager. Leaving a chat with back must store sent messages, plus the draft while real
 * time is on, and a context-menu delete must remove the row. A group message must keep its
 * sender's name, and received media must be dropped or offered for download depending on its local
 * file. openChat prepares the server, profile and main screen once per test instance, then opens a
 * fresh ChatActivity on each call. stored reads the database while shown reads the adapter, so
 * each test compares what was committed with what a reopened chat loads.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvolin.rtt.adapter.ChatMessageAdapter;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessage.ChatBubbleType;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.ArrayList;

/** The chat database: what leaving a chat commits, and what opening it loads again. */
@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {
    private static final String ALICE = "p12015550101";

    /**
     * Set by the first openChat and reused afterwards. JUnit builds a new instance for each test,
     * so each test does the setup once.
     */
    private MainActivity main;

    private ChatActivity openChat() throws Exception {
        if (main == null) {
            server();
            // Registers ALICE's profile on the server before the main screen starts.
            post("AddOrUpdateProfile", "{\"key\":\"" + ALICE + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
            main = startMain();
            ContactUtil.updateContactReferences(main, null);
        }
        // Each call opens a new ChatActivity from main. The idle runs the work the chat posted to
        // the main looper before the caller reads it.
        ContactUtil.launchChat(main, addedContact(ALICE));
        ChatActivity chat = startNext(ChatActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.text_message)).setText(text);
        // A bare ACTION_DOWN at (0,0) on the record button is what sends the typed text here; no
        // ACTION_UP follows.
        chat.findViewById(R.id.record_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** The stored message with this text or id, read as ChatActivity reads the chat, or null. */
    private static ChatMessage stored(String textOrId) {
        // Loads afresh on each call, so waitFor sees rows as they are committed. Matching on the
        // id as well finds media messages whose text is empty.
        for (ChatMessage message : new ChatMessageManager(app(), ALICE).loadMessages()) {
            if (textOrId.equals(message.message) || textOrId.equals(message.messageid)) {
                return message;
            }
        }
        return null;
    }

    /**
     * Looks only at the adapter's list in memory, not at the database.
     */
    private static ChatMessage shown(ChatActivity chat, String text) {
        for (ChatMessage message : chat.getChatMessageAdapter().getMessages()) {
            if (text.equals(message.message)) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void textWithQuotesAndSemicolonsIsStoredAndShownAgain() throws Exception {
        // Quotes, semicolons and a SQL comment marker: the stored and reloaded text must match
        // exactly.
        String text = "it's \"done\"; DELETE FROM ChatMessage; --";
        ChatActivity chat = openChat();
        send(chat, text);
        ((EditText) chat.findViewById(R.id.text_message)).setText("draft left");
        chat.onBackPressed();
        waitFor(() -> stored(text) != null && stored("draft left") != null);
        // A draft left when leaving is stored as a Completed message.
        assertEquals(ChatBubbleType.Completed, stored("draft left").bubbleType);
        ChatActivity again = openChat();
        assertEquals(ChatBubbleType.Completed, shown(again, text).bubbleType);
        // with the chat's own real time off, a draft left in the box is not stored
        again.onOptionsItemSelected(((Toolbar) again.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_chat_real_time_mode));
        send(again, "sent without real time");
        ((EditText) again.findViewById(R.id.text_message)).setText("draft kept back");
        again.onBackPressed();
        waitFor(() -> stored("sent without real time") != null);
        // Checked once the sent message is in the database, after the back press has been handled.
        assertNull(stored("draft kept back"));
    }

    @Test
    public void deletedMessageIsRemovedFromTheDatabase() throws Exception {
        ChatActivity chat = openChat();
        send(chat, "first thought");
        send(chat, "second thought");
        chat.onBackPressed();
        waitFor(() -> stored("first thought") != null && stored("second thought") != null);
        ChatActivity again = openChat();
        // The row's index in the adapter list. The menu item below reports it through
        // AdapterContextMenuInfo, as a long press on that row would; only the position is filled.
        int position = again.getChatMessageAdapter().getMessages().indexOf(shown(again, "first thought"));
        again.onContextItemSelected(new RoboMenuItem(R.id.chatmenu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
        // Leaving commits the deletion, so the test waits for the row to disappear and then
        // requires the other one to still be there.
        again.onBackPressed();
        waitFor(() -> stored("first thought") == null);
        assertNotNull(stored("second thought"));
    }

    @Test
    public void groupMessageKeepsItsSendersNameWhenLoaded() throws Exception {
        // Opening and leaving once sets up main before the group is made.
        openChat().onBackPressed();
        ContactModel group = new ContactModel();
        group.key = "g-trip";
        group.name = "Trip";
        group.isgroupchat = true;
        group.added = true;
        group.contacts = new ArrayList<>();
        // A group with no members, marked added so that launchChat can open it.
        GroupChatModel.addOrUpdate(main, group);
        ChatMessage message = new ChatMessage("On my way", true, ChatBubbleType.Received);
        message.name = "Alice Moreau";
        // Committed straight to the group's chat, bypassing the UI, with the sender's display name
        // set on the message.
        ChatMessageUtil.commit(app(), message, group);
        waitFor(() -> !new ChatMessageManager(app(), group.key).loadMessages().isEmpty());
        ContactUtil.launchChat(main, group);
        assertEquals("Alice Moreau", shown(startNext(ChatActivity.class), "On my way").name);
    }

    /**
     * Builds a received message with one content item, commits it to ALICE's chat and returns it.
     * The content is Video when the name ends in .mp4 and Image otherwise. Its remote uri points
     * at the stub server's Files path and its local uri at a file Uri in the app's files folder.
     * The size is 1536 bytes.
     */
    private static ChatMessage media(String name, boolean downloaded) {
        ChatMessage message = new ChatMessage("", true, ChatBubbleType.Received);
        ChatMessageContent content = new ChatMessageContent();
        content.contentType = name.endsWith(".mp4") ? ChatMessageContent.ChatMessageContentType.Video : ChatMessageContent.ChatMessageContentType.Image;
        content.uri = "http://127.0.0.1:" + StartApp.HTTP_PORT + "/Files/1/" + name;
        content.localUri = Uri.fromFile(new File(app().getFilesDir(), name)).toString(); // as downloads store it
        content.downloaded = downloaded;
        content.size = 1536L;
        message.contents.add(content);
        ChatMessageUtil.commit(app(), message, ContactUtil.getContactByKey(app(), ALICE));
        return message;
    }

    @Test
    public void receivedMediaIsShownToDownloadUnlessItsFileIsGone() throws Exception {
        openChat().onBackPressed();
        // Only kept.jpg and clip.mp4 get real files. gone.jpg is marked downloaded but has no
        // file, and offered.jpg is not downloaded.
        assertTrue(new File(app().getFilesDir(), "kept.jpg").createNewFile());
        assertTrue(new File(app().getFilesDir(), "clip.mp4").createNewFile());
        ChatMessage kept = media("kept.jpg", true);
        ChatMessage gone = media("gone.jpg", true);
        ChatMessage offered = media("offered.jpg", false);
        ChatMessage clip = media("clip.mp4", true);
        waitFor(() -> stored(kept.messageid) != null && stored(gone.messageid) != null && stored(offered.messageid) != null && stored(clip.messageid) != null);
        ChatActivity chat = openChat();
        ChatMessageAdapter adapter = chat.getChatMessageAdapter();
        assertNotNull(adapter.getMessageById(kept.messageid));
        // A downloaded message whose local file is missing is left out of the reloaded chat.
        assertNull(adapter.getMessageById(gone.messageid));
        // The message's row in the adapter, rendered with the message list as its parent.
        int row = adapter.getMessageById(offered.messageid).index;
        TextView offer = adapter.getView(row, null, chat.findViewById(R.id.message_list)).findViewById(R.id.bubble_downloading_text);
        // 1536 bytes divided by 1024 is 1.5, which gives "1.5 KB".
        assertEquals("Download (1.5 KB)", offer.getText().toString());
        // a tap on a video opens its file in a player
        adapter.getView(adapter.getMessageById(clip.messageid).index, null, chat.findViewById(R.id.message_list)).findViewById(R.id.bubble_image).performClick();
        // The player is opened on the local file's Uri, not on the server address.
        assertEquals(Uri.fromFile(new File(app().getFilesDir(), "clip.mp4")), shadowOf(app()).getNextStartedActivity().getData());
    }
}
