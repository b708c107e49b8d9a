/*
 * Two Robolectric tests around chat media and playback. The first sends a file from a chat: the
 * first choice in the attach popup starts a chooser, and its result carries a cache file. A
 * PsbPeer subscribed as ALICE then sees the completed message and fetches the bytes from its uri.
 * The same JSON published back shows that the download waits for Wi-Fi and then lands in the
 * Documents storage folder. The second test holds AudioUtil's private lock to delay its release
 * thread, and checks that a player set in the meantime is neither replaced nor released.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.ralvolin.rtt.adapter.DialogPopupAdapter;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.util.AudioUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.UriUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Job 7: a file sent from the chat is uploaded; one received with a message is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    private static final String ALICE = "p12015550101";

    @Test
    public void fileIsUploadedFromChatAndReceivedOneDownloaded() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + ALICE + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        // Subscribed before the chat opens, so every message sent to ALICE is recorded for find.
        PsbPeer peer = new PsbPeer(ALICE);
        peer.subscribe("NowSendMessage" + ALICE);
        MainActivity main = startMain();
        ContactUtil.updateContactReferences(main, null);
        ContactUtil.launchChat(main, addedContact(ALICE));
        ChatActivity chat = startNext(ChatActivity.class);

        // attach -> "send file" -> the picker answers with a file; a caption typed first stays a draft
        ((EditText) chat.findViewById(R.id.text_message)).setText("caption");
        chat.findViewById(R.id.attach_image_button).performClick();
        GridView choices = findPopup(chat.getWindow().getDecorView());
        choices.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        byte[] bytes = "minutes of the meeting".getBytes(StandardCharsets.UTF_8);
        File file = new File(app().getCacheDir(), "notes.txt");
        Files.write(file.toPath(), bytes);
        // Hands the chooser's result back to the chat with the file's Uri, as a picker would.
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

        // Alice gets the message and downloads the same bytes from its content address
        waitFor(() -> peer.find("bubbleType", "Completed") != null);
        JsonObject sent = peer.find("bubbleType", "Completed");
        // The caption travels as its own message, with an id different from the file message's.
        assertNotEquals(peer.find("message", "caption").get("messageid"), sent.get("messageid"));
        JsonObject content = sent.getAsJsonArray("contents").get(0).getAsJsonObject();
        assertEquals("notes.txt", content.get("name").getAsString());
        // Fetched over HTTP from the content's uri, this must return exactly the bytes written to
        // the cache file.
        assertArrayEquals(bytes, new URL(content.get("uri").getAsString()).openStream().readAllBytes());

        // and sends it back: over mobile data ("Wi-Fi only" is set) it is not downloaded; sent again
        // over Wi-Fi, it is downloaded into the storage folder and shown
        sent.addProperty("messageid", "back-1");
        sent.addProperty("sourcePhone", ALICE);
        sent.addProperty("targetPhone", "p12015550100");
        PsbPeer.publish("NowSendMessagep12015550100", sent);
        // After three messages the third one, index 2, is the copy sent back, still not downloaded
        // over mobile data.
        waitFor(() -> chat.getChatMessageAdapter().getMessages().size() == 3);
        assertFalse(chat.getChatMessageAdapter().getMessages().get(2).getContent().downloaded);
        // Switches the active network to a connected Wi-Fi network before the second copy is sent.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Another id, because the first copy is already in the chat.
        sent.addProperty("messageid", "back-2");
        PsbPeer.publish("NowSendMessagep12015550100", sent);
        waitFor(() -> chat.getChatMessageAdapter().getMessages().size() == 4);
        ChatMessage shown = chat.getChatMessageAdapter().getMessages().get(3);
        // Expected under Now/Documents on external storage, keeping the sent name;
        // getNowStorageDirectory creates the folder if it is missing.
        File downloaded = new File(UriUtil.getNowStorageDirectory("Documents"), "notes.txt");
        assertEquals(Uri.fromFile(downloaded).toString(), shown.getContent().localUri);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        peer.close();
    }

    @Test
    public void playerSetRightAfterReleaseIsKept() throws Exception {
        MediaPlayer left = new MediaPlayer();
        MediaPlayer next = new MediaPlayer();
        // Makes left the current player.
        AudioUtil.setCurrentMedia(left, null, null);
        // the release thread is held back, as when it starts late: the chat left, another one plays
        Field lock = AudioUtil.class.getDeclaredField("lockObject");
        lock.setAccessible(true);
        synchronized (lock.get(null)) {
            AudioUtil.release();
            AudioUtil.setCurrentMedia(next, null, null);
        }
        // Once the synchronized block ends, the release thread runs and must end left, while next
        // stays current and is not ended.
        waitFor(() -> shadowOf(left).getState() == ShadowMediaPlayer.State.END);
        assertSame(next, AudioUtil.getCurrentMedia());
        assertNotEquals(ShadowMediaPlayer.State.END, shadowOf(next).getState());
    }

    /**
     * Depth-first search for the first GridView whose adapter is a DialogPopupAdapter, or null
     * when there is none. The instanceof check in the loop condition means a view without children
     * gives null.
     */
    private static GridView findPopup(View view) {
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof DialogPopupAdapter) {
            return (GridView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = findPopup(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
