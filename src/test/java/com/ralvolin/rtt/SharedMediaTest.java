/*
 * Fills chats with dated messages and checks SharedMediaActivity, which groups a chat's file
 * messages by month, newest first. stored() builds each message in 2024 and gives it one content
 * whose type follows the file extension, or plain text and no content when the file is null. It
 * then commits the message under the contact. The first test reaches the media screen from a
 * chat's menu, then opens GroupDetailActivity and SharedMediaActivity directly with a group's
 * JSON; the second checks icon tints and search on a group. The h320dp height keeps the last month
 * of the first test below the screen.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ColorUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/** Job 8: the chat's stored media, opened from its menu, grouped by month, newest first. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h320dp")
public class SharedMediaTest {
    private static ChatMessage stored(ContactModel contact, String id, int month, int day, String file) {
        ChatMessage message = new ChatMessage(file == null ? "just text" : "", true, ChatMessage.ChatBubbleType.Received);
        message.messageid = id;
        message.sourcePhone = contact.key;
        // GregorianCalendar months start at 0, so month 1 is February and month 2 is March; the
        // day and year are taken as given.
        message.date = new GregorianCalendar(2024, month, day).getTime();
        if (file != null) {
            ChatMessageContent content = new ChatMessageContent();
            // .png gives Image, .mp4 gives Video, and any other extension gives Document.
            content.contentType = file.endsWith(".png") ? ChatMessageContent.ChatMessageContentType.Image
                    : file.endsWith(".mp4") ? ChatMessageContent.ChatMessageContentType.Video : ChatMessageContent.ChatMessageContentType.Document;
            content.name = file;
            // Each file gets an http address under the local server; the group check below expects
            // a tap to open this exact string.
            content.uri = "http://127.0.0.1:18080/Files/1/" + file;
            content.size = 2048L;
            message.contents.add(content);
        }
        ChatMessageUtil.commit(app(), message, contact);
        return message;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storedMediaIsGroupedByMonth() throws Exception {
        MainActivity main = startMain();
        boolean[] merged = new boolean[1];
        ContactUtil.updateContactReferences(main, contacts -> merged[0] = true);
        // Contacts are merged first so that getContactByKey finds the contact p12015550101.
        waitFor(() -> merged[0]);
        ContactModel alice = ContactUtil.getContactByKey(app(), "p12015550101");
        stored(alice, "m1", 1, 20, "plan.pdf");
        stored(alice, "m2", 2, 3, "budget.xlsx");
        stored(alice, "m3", 2, 28, "minutes.txt");
        stored(alice, "m4", 2, 29, null);
        stored(alice, "m5", 0, 9, "notes.txt"); // January, below the screen

        ContactUtil.launchChat(main, alice);
        // Building from the started intent keeps the controller, which later pauses, stops and
        // destroys the chat.
        ActivityController<ChatActivity> open = Robolectric.buildActivity(ChatActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        ChatActivity chat = open.get();
        // All five messages count here, the text-only one included.
        waitFor(() -> chat.getChatMessageManager().getMessagesMap().size() == 5);
        shadowOf(chat).clickMenuItem(R.id.action_chat_shared_media);
        SharedMediaActivity media = startNext(SharedMediaActivity.class);

        GridView grid = media.findViewById(R.id.shared_media_grid);
        ListAdapter groups = grid.getAdapter();
        // Three months: March holds m2 and m3 (m4 has no file), February holds m1 and January
        // holds m5.
        assertEquals(3, groups.getCount());
        View march = groups.getView(0, null, grid);
        assertEquals("Mar 2024", text(march, R.id.shared_month_year));
        // The count reads None, 1 file or n files.
        assertEquals("2 files", text(march, R.id.shared_file_count));
        ListAdapter marchFiles = ((ListView) march.findViewById(R.id.dynamic_listview)).getAdapter();
        // Within a month newer files come first: minutes.txt of the 28th before budget.xlsx of the
        // 3rd.
        assertEquals("minutes.txt", ((ChatMessage) marchFiles.getItem(0)).getContent().name);
        assertEquals("budget.xlsx", ((ChatMessage) marchFiles.getItem(1)).getContent().name);
        View february = groups.getView(1, null, grid);
        assertEquals("Feb 2024", text(february, R.id.shared_month_year));
        assertEquals("1 file", text(february, R.id.shared_file_count));

        // a search filters every month, also one not shown yet, and counts follow the files shown
        SearchView search = (SearchView) ((Toolbar) media.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_search).getActionView();
        search.setQuery("budget", false);
        assertEquals("1 file", text(groups.getView(0, null, grid), R.id.shared_file_count));
        // January, row 2, was never laid out, yet it reports None as well, so the filter reaches
        // data not on screen.
        assertEquals("None", text(groups.getView(2, null, grid), R.id.shared_file_count));
        // a file swiped away is gone for good, and its month shrinks
        search.setQuery("", false);
        // Clearing the query restores March's two files; the laid-out child row is used because
        // dismiss needs the list on screen.
        waitFor(() -> "2 files".equals(text(grid.getChildAt(0), R.id.shared_file_count)));
        ((DynamicListView) grid.getChildAt(0).findViewById(R.id.dynamic_listview)).dismiss(0); // minutes.txt
        waitFor(() -> "1 file".equals(text(grid.getChildAt(0), R.id.shared_file_count)));
        search.setQuery("minutes", false);
        // Searching the dismissed name finds nothing, so the file was removed, not just hidden.
        assertEquals("None", text(groups.getView(0, null, grid), R.id.shared_file_count));

        // a group's details and media take the group's messages, not the open chat's; a finished chat is no longer open.
        // Its picture and video are not downloaded yet: they are counted and listed, and a tap opens their server address
        ContactModel group = new ContactModel();
        // A group with owner p12015550100 and an empty member list, built in code and passed to
        // each screen as JSON.
        group.key = "p12015550100g1";
        group.ownerKey = "p12015550100";
        group.isgroupchat = true;
        group.avatar = "assets://img/ic_launcher.png";
        group.contacts = new ArrayList<>();
        stored(group, "g1", 3, 1, "beach.png");
        stored(group, "g2", 3, 2, "clip.mp4");
        String json = HttpUtil.gson.toJson(group);
        // A fresh ChatMessageManager reads the store, so this waits until both commits are saved.
        waitFor(() -> new ChatMessageManager(app(), group.key).loadMessages().size() == 2);
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, new Intent(app(), GroupDetailActivity.class).putExtra("groupchat", json)).setup().get();
        // The media count shows 2 while the preview grid holds no item.
        assertEquals("2", ((TextView) detail.findViewById(R.id.group_view_media)).getText().toString());
        assertEquals(0, ((GridView) detail.findViewById(R.id.group_media_preview_grid)).getAdapter().getCount());
        SharedMediaActivity groupMedia = Robolectric.buildActivity(SharedMediaActivity.class, new Intent(app(), SharedMediaActivity.class).putExtra("contact", json)).setup().get();
        GridView groupGrid = groupMedia.findViewById(R.id.shared_media_grid);
        // Both April messages fall in a single month group.
        assertEquals(1, groupGrid.getAdapter().getCount());
        ListView april = groupGrid.getAdapter().getView(0, null, groupGrid).findViewById(R.id.dynamic_listview);
        // Row 1 (beach.png, April 1) is bound before row 0 (clip.mp4, April 2), so the tap must
        // use row 0's own file and not the one bound last.
        april.getAdapter().getView(1, null, april);
        april.getAdapter().getView(0, null, april).findViewById(R.id.shared_media_file_image).performClick();
        assertEquals("http://127.0.0.1:18080/Files/1/clip.mp4", shadowOf(app()).getNextStartedActivity().getDataString());
        chat.finish();
        open.pause().stop().destroy();
        // After finish and destroy, the static chat reference is cleared.
        assertNull(ChatActivity.getChatActivity());
    }

    @Test
    public void documentIconsKeepTheirOwnTintAndASearchReachesTheShownFiles() throws Exception {
        startMain();
        ContactModel group = new ContactModel();
        group.key = "p12015550100g2";
        group.ownerKey = "p12015550100";
        group.isgroupchat = true;
        group.contacts = new ArrayList<>();
        stored(group, "d1", 4, 1, "agenda.txt");
        stored(group, "d2", 4, 2, "report.pdf");
        waitFor(() -> new ChatMessageManager(app(), group.key).loadMessages().size() == 2);
        SharedMediaActivity media = Robolectric.buildActivity(SharedMediaActivity.class,
                new Intent(app(), SharedMediaActivity.class).putExtra("contact", HttpUtil.gson.toJson(group))).setup().get();
        GridView grid = media.findViewById(R.id.shared_media_grid);
        // Waits until the one May group row is laid out.
        waitFor(() -> grid.getChildCount() == 1);
        ListView files = grid.getChildAt(0).findViewById(R.id.dynamic_listview);
        // each document icon is tinted by its own file name, not by the row bound last
        ImageView report = files.getAdapter().getView(0, null, files).findViewById(R.id.shared_media_file_image);
        // Row 0 is report.pdf (May 2) and row 1 is agenda.txt (May 1); binding row 1 after row 0
        // must leave report's tint unchanged.
        files.getAdapter().getView(1, null, files);
        // The two names must map to different colors, or the tint check could not tell them apart.
        assertNotEquals(ColorUtil.nextColor("report.pdf"), ColorUtil.nextColor("agenda.txt"));
        assertEquals(ColorUtil.nextColor("report.pdf"), ((PorterDuffColorFilter) report.getDrawable().getColorFilter()).getColor());
        // the file list on screen learns of a search's result at once
        SearchView search = (SearchView) ((Toolbar) media.findViewById(R.id.toolbar)).getMenu().findItem(R.id.media_search).getActionView();
        search.setQuery("report", false);
        // The count is read right after setQuery, with no wait.
        assertEquals(1, files.getCount());
    }
}
