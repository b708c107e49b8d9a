package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;

import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageContent.ChatMessageContentType;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactModelManager;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.util.UriUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

/** What kind of content a picked file is, and the stored group chats behind the drawer's count. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    private static ChatMessageContentType typeOf(String name) {
        return ChatMessageContent.getContentType(app(), Uri.fromFile(new File(app().getCacheDir(), name)));
    }

    private static ContactModel group(String key, String name) {
        ContactModel group = new ContactModel();
        group.key = key;
        group.name = name;
        group.isgroupchat = true;
        return group;
    }

    @Test
    public void contentTypeFollowsTheFileExtension() {
        assertEquals(ChatMessageContentType.Image, typeOf("Beach.JPG"));
        assertEquals(ChatMessageContentType.Audio, typeOf("talk.mp3"));
        assertEquals(ChatMessageContentType.Document, typeOf("minutes.pdf"));
        assertEquals(ChatMessageContentType.Other, typeOf("backup.xyz"));
        // a video whose file shows no video track
        assertEquals(ChatMessageContentType.Audio, typeOf("voice.mp4"));
        assertEquals("jpg", UriUtil.getContentExtension(app(), Uri.fromFile(new File("Beach.JPG"))));
    }

    @Test
    public void groupChatsAreStoredAtOnceAndCountedInTheDrawer() throws Exception {
        MainActivity main = startMain();
        GroupChatModel.addOrUpdate(main, group("g-trip", "Trip"));
        GroupChatModel.addOrUpdate(main, group("g-band", "Band"));
        GroupChatModel.addOrUpdate(main, group("g-trip", "Trip 2025"));
        ArrayList<ContactModel> stored = new ContactModelManager("NOW_GROUP_CHATS").getContacts(main);
        assertEquals(2, stored.size());
        assertEquals("Trip 2025", stored.get(0).name);
        GroupChatModel.remove(main, GroupChatModel.get(main, "g-band"));
        main.updateGroupChatCount();
        ListView drawer = main.findViewById(R.id.drawer_list);
        TextView count = drawer.getAdapter().getView(drawer.getHeaderViewsCount() + 2, null, drawer).findViewById(R.id.drawer_count);
        assertEquals("1", count.getText().toString());
        assertTrue(GroupChatModel.exists(main, "Trip 2025"));
        assertFalse(GroupChatModel.exists(main, "Trip"));
    }
}
