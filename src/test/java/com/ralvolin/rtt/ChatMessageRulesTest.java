/*
 * Drives the chat screen through its compose field, record button, context menu and the history
 * update that received messages go through, then checks the adapter's rows and the message store
 * behind them. Each test first calls openChat, which registers one contact profile on the test
 * server, opens that contact's chat from the main screen and keeps the adapter, the store and the
 * starting row count. Every count assertion is relative to before, so history already in the chat
 * does not change the expected numbers. The helpers use the fields openChat sets, so openChat must
 * run first in each test.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;

import com.ralvolin.rtt.adapter.ChatMessageAdapter;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessage.ChatBubbleType;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** How the chat screen merges own drafts, sends, deletes and received messages (adapter and store). */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageRulesTest {
    private static final String ALICE = "p12015550101";

    private ChatActivity chat;
    private ChatMessageAdapter adapter;
    private ChatMessageManager store;
    /**
     * Row count right after the chat opened; each test expects before plus the rows it added.
     */
    private int before;

    /** The chat with Alice, a registered contact, opened from the main screen. */
    private void openChat() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + ALICE + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        MainActivity main = startMain();
        // The main screen's contact references are refreshed before launchChat is given the
        // contact that addedContact returns for the ALICE key.
        ContactUtil.updateContactReferences(main, null);
        ContactUtil.launchChat(main, addedContact(ALICE));
        chat = startNext(ChatActivity.class);
        // Runs the queued main-thread work from the chat's startup, so the adapter and the store
        // are read only after it has run.
        shadowOf(Looper.getMainLooper()).idle();
        adapter = chat.getChatMessageAdapter();
        store = chat.getChatMessageManager();
        before = adapter.getCount();
    }

    /**
     * Replaces the whole text in one step, so the tests can drive the compose field's change
     * handling without key events; an empty string clears the field.
     */
    private void type(String text) {
        ((EditText) chat.findViewById(R.id.text_message)).setText(text);
    }

    private void send() {
        // A single ACTION_DOWN at the origin on the record button is the send gesture here; no
        // ACTION_UP follows, and the tests show that this alone completes the draft.
        chat.findViewById(R.id.record_button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    private ChatMessage last() {
        // Assumes at least one row; on an empty adapter the index would be -1.
        return adapter.getItem(adapter.getCount() - 1);
    }

    /** A message from Alice as NowService hands it on. */
    private void receive(String id, String text) {
        // Built the way a received message arrives: Received bubble type, the peer as source and
        // the own key as target, then passed into the same history update the chat uses.
        ChatMessage message = new ChatMessage(text, true, ChatBubbleType.Received);
        message.messageid = id;
        message.sourcePhone = ALICE;
        message.targetPhone = "p12015550100";
        ChatMessageUtil.updateChatHistory(chat, ALICE, message, chat);
    }

    private void contextMenu(int item, int position) {
        // RoboMenuItem carries no menu info, so getMenuInfo is overridden to hand the chat an
        // AdapterContextMenuInfo whose position picks the row; the view is null and the id 0.
        chat.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        });
    }

    @Test
    public void typingGrowsOneDraftThatSendCompletes() throws Exception {
        openChat();
        type("Hel");
        // The id of the first keystroke's draft, used below to show that later edits and the send
        // keep the same message.
        String id = last().messageid;
        type("Hello");
        // Typing "Hello" after "Hel" updates the one draft row instead of adding a second one, so
        // the count is still before + 1.
        assertEquals(before + 1, adapter.getCount());
        assertEquals(ChatBubbleType.InProgress, last().bubbleType);
        assertEquals("Hello", last().message);
        send();
        // Sending turns that draft into a Completed row in place and keeps its id, and only then
        // is the id checked in the store's map.
        assertEquals(before + 1, adapter.getCount());
        assertEquals(ChatBubbleType.Completed, last().bubbleType);
        assertEquals(id, last().messageid);
        assertTrue(store.getMessagesMap().containsKey(id));
        type("Next");
        // Typing after a send starts a new draft with its own id, so there are now two rows past
        // before.
        assertEquals(before + 2, adapter.getCount());
        assertNotEquals(id, last().messageid);
    }

    @Test
    public void clearedDraftIsDroppedAndRecordedAsDeleted() throws Exception {
        openChat();
        type("Oops");
        String id = last().messageid;
        // Clearing the field removes the draft from the adapter and leaves the map without it,
        // while the deleted list records its id.
        type("");
        assertEquals(before, adapter.getCount());
        assertNull(adapter.getMessageById(id));
        assertFalse(store.getMessagesMap().containsKey(id));
        assertTrue(store.getDeletedMessages().contains(id));
    }

    @Test
    public void receivedMessageIsReplacedByIdAndRemovedByPeersDelete() throws Exception {
        openChat();
        receive("r1", "Hi");
        receive("r2", "Are you there?");
        // A second message with id r1 replaces the first one, so the count stays at before + 2.
        receive("r1", "Hi Olivia");
        assertEquals(before + 2, adapter.getCount());
        // The replaced r1 keeps its place at index before instead of moving behind r2, which stays
        // last.
        assertEquals("Hi Olivia", adapter.getItem(before).message);
        assertEquals("r2", last().messageid);
        // Empty text under a known id acts as the peer's delete: the row goes and r1 is added to
        // the deleted list.
        receive("r1", "");
        assertEquals(before + 1, adapter.getCount());
        assertTrue(store.getDeletedMessages().contains("r1"));
        // Empty text under an id that was never seen changes nothing and creates no entry in the
        // map.
        receive("unknown", "");
        assertEquals(before + 1, adapter.getCount());
        assertFalse(store.getMessagesMap().containsKey("unknown"));
    }

    @Test
    public void withoutRealTimeThePreviewLeavesOutTheDraft() throws Exception {
        openChat();
        // Selects the real-time mode item from the toolbar menu, switching the mode before
        // anything is typed.
        chat.onOptionsItemSelected(((Toolbar) chat.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_chat_real_time_mode));
        type("Ciao");
        receive("r1", "Hi there");
        chat.onBackPressed();
        // After going back, the contact's preview text is the received message, not the draft
        // "Ciao".
        assertEquals("Hi there", chat.getContact().extraText);
    }

    @Test
    public void contextMenuDeletesOrEditsOwnMessage() throws Exception {
        openChat();
        type("Bye");
        send();
        String bye = last().messageid;
        type("See you");
        send();
        String later = last().messageid;
        type("Ciao");
        // Rows past before are now "Bye", "See you" and the "Ciao" draft; deleting position before
        // removes "Bye" and leaves two rows.
        contextMenu(R.id.chatmenu_delete, before);
        assertEquals(before + 2, adapter.getCount());
        assertTrue(store.getDeletedMessages().contains(bye));
        // The open draft is still the last row and still InProgress after the delete.
        assertEquals(ChatBubbleType.InProgress, last().bubbleType);
        // With "Bye" gone, position before now holds "See you", so edit targets that message.
        contextMenu(R.id.chatmenu_edit, before);
        assertEquals("See you", ((EditText) chat.findViewById(R.id.text_message)).getText().toString());
        assertEquals(before + 2, adapter.getCount());
        // After the edit the count stays at before + 2 and the last row is the "See you" message
        // again InProgress under its old id, still present in the store's map.
        assertEquals(later, last().messageid);
        assertEquals(ChatBubbleType.InProgress, last().bubbleType);
        assertTrue(store.getMessagesMap().containsKey(later));
    }
}
