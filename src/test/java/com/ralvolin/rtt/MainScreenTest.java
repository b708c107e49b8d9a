/*
 * Checks the main screen end to end against the local server. A stored conversation appears in the
 * list, a tap starts ChatActivity with the contact as JSON, and two flings remove it from the
 * store. Images shared into the app must reach a peer: PsbPeer listens on the contact's send
 * topic, and sent() turns what it heard into file contents, so each shared file is matched by its
 * text, not its name.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.google.gson.JsonObject;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.PrefUtil;
import com.ralvolin.rtt.util.UriUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Job 2: the main screen lists the stored conversations; a click opens the chat, a swipe dismisses it; shared images are sent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** The contents of the files the peer was sent, read from their server addresses. */
    private static List<String> sent(PsbPeer peer) throws Exception {
        // Each message's first content holds the uri; only http addresses are fetched and read as
        // UTF-8 text, and other schemes are skipped. Because waitFor polls it, every call
        // refetches all files.
        List<String> files = new ArrayList<>();
        for (JsonObject message : peer.received) {
            String uri = message.getAsJsonArray("contents").get(0).getAsJsonObject().get("uri").getAsString();
            if (uri.startsWith("http")) {
                files.add(new String(new URL(uri).openStream().readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    @Test
    public void conversationIsOpenedAndSwipedAway() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"p12015550101\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        ContactModel alice = new ContactModel(null, "p12015550101", 0, "Alice Moreau", "+12015550101", false, true, -1);
        alice.viewOnly = true;
        ConversationModel.addOrUpdate(app(), alice);
        // The conversation is saved before startMain so the screen has one row to show when it is
        // created.
        ConversationModel.save(app());
        MainActivity main = startMain();
        DynamicListView list = main.findViewById(R.id.conversation_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_conversation).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The intent carries the contact as a JSON string, decoded with the same Gson instance so
        // the keys can be compared.
        assertEquals("p12015550101", HttpUtil.gson.fromJson(chat.getStringExtra("contact"), ContactModel.class).key);

        // The first swipe shows the undo row; swiping that away ends the undo window
        list.fling(0);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.undo_button).isShown());
        assertTrue(ConversationModel.existsByKey(app(), "p12015550101"));
        list.fling(0);
        waitFor(() -> !ConversationModel.existsByKey(app(), "p12015550101"));
        // Deleting the last conversation leaves the stored list as an empty JSON array and shows
        // the empty-state view.
        assertEquals("[]", PrefUtil.getPreferences(app()).getString("NOW_CONVERSATIONS", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_conversation).getVisibility());

        main.findViewById(R.id.fab).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

        // images shared to the app, a file and a MediaStore image, reach the contact picked for them
        PsbPeer peer = new PsbPeer("p12015550101");
        // The peer listens on the topic named NowSendMessage plus the contact's key, where the
        // shared files are expected to arrive.
        peer.subscribe("NowSendMessagep12015550101");
        File file = new File(app().getCacheDir(), "beach.png");
        Files.write(file.toPath(), "beach".getBytes(StandardCharsets.UTF_8));
        ContentValues image = new ContentValues();
        image.put(MediaStore.MediaColumns.DISPLAY_NAME, "sunset.jpg");
        Uri media = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // The content Uri is resolved to its file path and the file is written there, creating
        // parent folders first, so the app finds bytes for it.
        File stored = new File(UriUtil.getPath(app(), media));
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), "sunset".getBytes(StandardCharsets.UTF_8));
        // One ACTION_SEND_MULTIPLE carries a file Uri and a content Uri; the main screen then
        // moves to the contact picker, and launching the chat from it starts the send.
        main.onNewIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(Uri.fromFile(file), media))));
        ContactUtil.launchChat(startNext(ContactActivity.class), addedContact("p12015550101"));
        startNext(ChatActivity.class);
        // containsAll leaves the order of arrival unchecked.
        waitFor(() -> sent(peer).containsAll(List.of("beach", "sunset")));
        // and one from another app's provider, which has no file column
        Uri provided = Uri.parse("content://com.example.files/shared/dune.png");
        // The supplier makes this content Uri yield the bytes of dune without any file path, and a
        // single ACTION_SEND with EXTRA_STREAM shares it.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(provided, () -> new ByteArrayInputStream("dune".getBytes(StandardCharsets.UTF_8)));
        main.onNewIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, provided));
        ContactUtil.launchChat(startNext(ContactActivity.class), addedContact("p12015550101"));
        startNext(ChatActivity.class);
        waitFor(() -> sent(peer).contains("dune"));
        peer.close();
    }
}
