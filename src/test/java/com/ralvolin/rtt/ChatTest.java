/*
 * Runs whole chat flows against the test server and a PsbPeer listening on a recipient's topic.
 * Text typed in the compose field is published to the peer's "NowSendMessage" topic as it changes;
 * a reply published to the own topic has to appear in the open chat and later be stored as a
 * message from the other side. The first test also opens a second chat over the first and checks
 * that the app still counts as visible between the two screens. The other tests check that the
 * crop request for a chat background matches the screen's shape, and that a leftward drag on the
 * emoji pager's page 5 leaves the pager on that page.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.ralvolin.rtt.components.EmojiDrawer;
import com.ralvolin.rtt.components.EmojiViewPager;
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

    /**
     * Linear scan of the adapter's rows for exact text; calling equals on text means a row with
     * null text is simply not a match.
     */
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
        // The peer subscribes to the topic named "NowSendMessage" plus its own key before the main
        // screen or the chat is started.
        peer.subscribe("NowSendMessage" + PEER);
        MainActivity main = startMain();
        ContactUtil.updateContactReferences(main, null);
        ContactUtil.launchChat(main, addedContact(PEER));
        // Built from the next started intent instead of through startNext, so the test keeps the
        // controller and can pause, stop and destroy this chat later.
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ChatActivity chat = open.get();

        EditText compose = chat.findViewById(R.id.text_message);
        compose.setText("Hel");
        // Both versions of the text are expected at the peer below, the partial "Hel" as well as
        // the full text.
        compose.setText("Hello Alice");
        waitFor(() -> peer.find("message", "Hello Alice") != null);
        JsonObject typed = peer.find("message", "Hello Alice");
        // The full text still arrives as InProgress, since nothing is sent with the record button
        // here, and its source is the own key.
        assertEquals("InProgress", typed.get("bubbleType").getAsString());
        assertEquals(OWN, typed.get("sourcePhone").getAsString());
        assertNotNull(peer.find("message", "Hel"));

        // The reply starts as a copy of the received payload so every other field matches, then
        // gets new text and id and has source and target swapped to go from the peer to this
        // phone.
        JsonObject reply = typed.deepCopy();
        reply.addProperty("message", "Hi there");
        reply.addProperty("messageid", "reply-1");
        reply.addProperty("sourcePhone", PEER);
        reply.addProperty("targetPhone", OWN);
        // Published to the topic of the own key, the topic this phone's messages arrive on.
        PsbPeer.publish("NowSendMessage" + OWN, reply);
        waitFor(() -> shows(chat, "Hi there"));

        // this chat opens Bruno's and stops behind it: the chat on screen stays visible (its messages don't ring)
        ContactUtil.launchChat(chat, addedContact(BRUNO));
        // Pause, start the next chat, then stop and destroy follows Android's order when one
        // activity covers another; the visibility flag is checked after that whole handover.
        open.pause();
        ChatActivity second = startNext(ChatActivity.class);
        open.stop().destroy();
        assertTrue(MainApplication.getIsActivityVisible());

        second.onBackPressed();
        waitFor(() -> {
            // A fresh ChatMessageManager for the peer's key reads the stored messages, so this
            // shows the reply was saved and marked as from the other side, not only shown.
            for (ChatMessage stored : new ChatMessageManager(app(), PEER).loadMessages()) {
                if ("reply-1".equals(stored.messageid) && stored.other) {
                    return true;
                }
            }
            return false;
        });
        peer.close();
    }

    @Test
    public void backgroundIsCroppedToTheScreensShape() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + PEER + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        MainActivity main = startMain();
        ContactUtil.updateContactReferences(main, null);
        ContactUtil.launchChat(main, addedContact(PEER));
        ChatActivity chat = startNext(ChatActivity.class);

        // Choosing the background item starts an image pick for a result; that result is answered
        // below with a content URI.
        shadowOf(chat).clickMenuItem(R.id.action_change_chat_background);
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The activity started after the pick result is the crop request, whose aspect extras are
        // compared with the screen.
        Intent crop = shadowOf(chat).getNextStartedActivity();
        DisplayMetrics screen = chat.getResources().getDisplayMetrics();
        int x = crop.getIntExtra("aspect_x", 0), y = crop.getIntExtra("aspect_y", 0);
        // Compares x/y with width/height by cross-multiplying in long, with no division or
        // rounding; for example 3:5 on a 480 by 800 screen passes because 3 × 800 equals 5 × 480.
        assertTrue(x + ":" + y, x > 0 && (long) x * screen.heightPixels == (long) y * screen.widthPixels);
    }

    @Test
    public void leftDragOnLastEmojiPageEnds() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        EmojiDrawer drawer = new EmojiDrawer(screen);
        screen.setContentView(drawer); // attached, so the pager makes its pages
        drawer.setVisibility(View.VISIBLE);
        // An exact 480 by 600 measure and layout give the pager a real width, so the drag below
        // has pixels to move through.
        drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        drawer.layout(0, 0, 480, 600);
        EmojiViewPager pager = (EmojiViewPager) drawer.getChildAt(0);
        // Jumps to page 5 without animation, so no scroll is in progress when the drag starts.
        pager.setCurrentItem(5, false);
        // A one-element array, because the anonymous listener can only change a variable captured
        // from the method through its contents.
        int[] state = {ViewPager.SCROLL_STATE_IDLE};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int newState) {
                state[0] = newState;
            }
        });
        // A leftward drag at y = 200 from x = 400 to 250, 150 pixels in three moves, then the
        // finger lifted.
        int[][] swipe = {{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 380}, {MotionEvent.ACTION_MOVE, 330}, {MotionEvent.ACTION_MOVE, 250}, {MotionEvent.ACTION_UP, 250}};
        for (int i = 0; i < swipe.length; i++) {
            // Each event is stamped 20 ms after the previous one, which gives the drag a speed.
            pager.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, swipe[i][0], swipe[i][1], 200, 0));
        }
        // The last scroll state seen must be idle and the page must still be 5, so the drag did
        // not carry the pager to another page.
        assertEquals(ViewPager.SCROLL_STATE_IDLE, state[0]);
        assertEquals(5, pager.getCurrentItem());
    }
}
