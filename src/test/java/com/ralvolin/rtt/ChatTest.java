package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.util.ContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 6: a chat with a registered contact, typed in real time and answered, through PSBUtil. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private static final String OWN = "p12015550100";
    private static final String PEER = "p12015550101";
    private static final String BRUNO = "p12015550102";

    private static boolean shows(ChatActivity chat, String text) {
        for (ChatMessage message : chat.getChatMessageAdapter().getMessages()) {
            if (text.equals(message.message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void typedTextReachesPeerAndReplyIsShownAndStored() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + PEER + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        post("AddOrUpdateProfile", "{\"key\":\"" + BRUNO + "\",\"name\":\"Bruno Keller\",\"phone\":\"12015550102\"}");
        PsbPeer peer = new PsbPeer(PEER);
        peer.subscribe("NowSendMessage" + PEER);
        MainActivity main = startMain();
        ContactUtil.updateContactReferences(main, null);
        ContactUtil.launchChat(main, addedContact(PEER));
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ChatActivity chat = open.get();

        EditText compose = chat.findViewById(R.id.text_message);
        compose.setText("Hel");
        compose.setText("Hello Alice");
        waitFor(() -> peer.find("message", "Hello Alice") != null);
        JsonObject typed = peer.find("message", "Hello Alice");
        assertEquals("InProgress", typed.get("bubbleType").getAsString());
        assertEquals(OWN, typed.get("sourcePhone").getAsString());
        assertNotNull(peer.find("message", "Hel"));

        JsonObject reply = typed.deepCopy();
        reply.addProperty("message", "Hi there");
        reply.addProperty("messageid", "reply-1");
        reply.addProperty("sourcePhone", PEER);
        reply.addProperty("targetPhone", OWN);
        PsbPeer.publish("NowSendMessage" + OWN, reply);
        waitFor(() -> shows(chat, "Hi there"));

        // this chat opens Bruno's and stops behind it: the chat on screen stays visible (its messages don't ring)
        ContactUtil.launchChat(chat, addedContact(BRUNO));
        open.pause();
        ChatActivity second = startNext(ChatActivity.class);
        open.stop().destroy();
        assertTrue(MainApplication.getIsActivityVisible());

        second.onBackPressed();
        waitFor(() -> {
            for (ChatMessage stored : new ChatMessageManager(app(), PEER).loadMessages()) {
                if ("reply-1".equals(stored.messageid) && stored.other) {
                    return true;
                }
            }
            return false;
        });
        peer.close();
    }
}
