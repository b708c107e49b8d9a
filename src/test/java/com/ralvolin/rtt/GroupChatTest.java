/*
 * Creates a group chat from the drawer and checks that both chosen members receive the start
 * message, that the group is stored with its members and the owner, and that only one chat screen
 * opens for it. The flow is: name the group in a dialog, tick two contacts by their avatars, save
 * and confirm. A second round starts naming another group to check that the pick list then drops
 * group chats and starts with no ticks. The row helper is shared with GroupDetailTest.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.util.ContactUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Job 5: a group chat created from the drawer reaches its members. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    static final String ALICE = "p12015550101";
    static final String BRUNO = "p12015550102";

    /** The row of the list showing the name in its textId view, or null. */
    static View row(ViewGroup list, int textId, String name) {
        // Only laid-out children are searched, so a row scrolled out of view is not found; the
        // first match is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(textId);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void createdGroupIsStoredAndStartMessageReachesMember() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + ALICE + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        PsbPeer alice = new PsbPeer(ALICE);
        // Each member subscribes to the topic "NowStartGroupChatMessage" plus its own key before
        // the group is made.
        alice.subscribe("NowStartGroupChatMessage" + ALICE);
        post("AddOrUpdateProfile", "{\"key\":\"" + BRUNO + "\",\"name\":\"Bruno Keller\",\"phone\":\"12015550102\"}");
        PsbPeer bruno = new PsbPeer(BRUNO);
        bruno.subscribe("NowStartGroupChatMessage" + BRUNO);
        MainActivity main = startMain();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // The item index is counted past the drawer's header views.
        shadowOf(drawer).performItemClick(drawer.getHeaderViewsCount() + 2);
        ContactActivity contacts = startNext(ContactActivity.class);

        ListView list = contacts.findViewById(R.id.dynamic_listview);
        ContactModel alicePhone = addedContact(ALICE);
        ContactModel brunoPhone = addedContact(BRUNO);

        // The action button asks for the group's name in a MaterialDialog.
        contacts.findViewById(R.id.fab).performClick();
        MaterialDialog name = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        name.getInputEditText().setText("Trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the rows are bound again, now for selection, on the next layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        row(list, R.id.text, "Alice Moreau").findViewById(R.id.image).performClick();
        row(list, R.id.text, "Bruno Keller").findViewById(R.id.image).performClick();
        // Waits on the same contact objects addedContact returned, which the screen marks as
        // selected.
        waitFor(() -> alicePhone.selected && brunoPhone.selected);

        Toolbar toolbar = contacts.findViewById(R.id.toolbar);
        contacts.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_save_selection));
        // Confirms the save in the SweetAlert dialog that follows.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        waitFor(() -> alice.find("name", "Trip") != null && bruno.find("name", "Trip") != null);
        JsonObject start = alice.find("name", "Trip");
        // Each member gets a copy addressed to itself, with the own key as owner.
        assertEquals(ALICE, start.get("targetPhone").getAsString());
        assertEquals("p12015550100", start.get("ownerKey").getAsString());
        // The group is read back from local storage by the key that came in the message.
        ContactModel group = GroupChatModel.get(app(), start.get("key").getAsString());
        assertEquals("Trip", group.name);
        // Three members: the two contacts picked and this phone.
        assertEquals(3, group.contacts.size());
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals(group.key, startNext(ChatActivity.class).getContact().key);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After a second of idle time no further activity has started, so one chat opened for the
        // group.
        assertNull(shadowOf(app()).getNextStartedActivity()); // one chat, not one per member

        // the next group's pick starts with nothing ticked and lists contacts only, no group chats
        shadowOf(drawer).performItemClick(drawer.getHeaderViewsCount() + 2);
        ContactActivity next = startNext(ContactActivity.class);
        ListView nextList = next.findViewById(R.id.dynamic_listview);
        // Before the next group is named, the plain list does show the group chat.
        waitFor(() -> row(nextList, R.id.text, "Trip") != null);
        next.findViewById(R.id.fab).performClick();
        MaterialDialog nextName = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        nextName.getInputEditText().setText("Dinner");
        nextName.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Once the second name is confirmed, the group row is gone and both earlier ticks are
        // cleared.
        assertNull(row(nextList, R.id.text, "Trip"));
        assertFalse(alicePhone.selected || brunoPhone.selected);
        alice.close();
        bruno.close();
    }
}
