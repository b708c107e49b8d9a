/*
 * Stores a group owned by another member with this phone among its members, opens its detail
 * screen, then applies a leave update that makes this phone the owner. As the new owner the test
 * removes one member through the member dialog and checks the update that member receives and the
 * local result. The order matters: the group must be stored before the leave update arrives, and
 * the owner-only menu item has to appear before the member dialog is opened.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralvolin.rtt.adapter.GroupContactManagerAdapter;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactInfo.ContactState;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.HttpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Job 9: a member's leave is applied by the app, and the new owner removes a member in GroupDetailActivity. */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailTest {
    private static final String OWN = "p12015550100";
    private static final String ALICE = "p12015550101";
    private static final String BRUNO = "p12015550102";
    private static final String CHIARA = "p12015550103";

    /**
     * True when any of the group's member entries has this key.
     */
    private static boolean hasMember(ContactModel group, String key) {
        for (ContactInfo info : group.contacts) {
            if (key.equals(info.key)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void ownerRemovesMemberAndAppAppliesMembersUpdate() throws Exception {
        server();
        post("AddOrUpdateProfile", "{\"key\":\"" + ALICE + "\",\"name\":\"Alice Moreau\",\"phone\":\"12015550101\"}");
        post("AddOrUpdateProfile", "{\"key\":\"" + BRUNO + "\",\"name\":\"Bruno Keller\",\"phone\":\"12015550102\"}");
        PsbPeer bruno = new PsbPeer(BRUNO);
        bruno.subscribe("NowGroupChatUpdateMessage" + BRUNO);
        // Contact references are refreshed before addedContact is called for the two registered
        // contacts.
        ContactUtil.updateContactReferences(startMain(), null);
        addedContact(BRUNO);
        addedContact(ALICE);

        // a group Alice made with this phone among its members (GroupChatTest covers making one)
        ContactModel group = new ContactModel();
        // The group key is the first owner's key with "g1" after it.
        group.key = ALICE + "g1";
        group.name = "Trip";
        group.isgroupchat = true;
        group.added = true;
        group.ownerKey = ALICE;
        group.ownerName = "Alice Moreau";
        group.createDate = new Date();
        group.avatar = "assets://img/ic_launcher.png";
        group.contacts = new ArrayList<>();
        group.contacts.add(new ContactInfo("Alice Moreau", ALICE, ContactState.None, "", "", ALICE));
        group.contacts.add(new ContactInfo("Bruno Keller", BRUNO, ContactState.None, "", "", ALICE));
        group.contacts.add(new ContactInfo("Chiara Rossi", CHIARA, ContactState.None, "", "", ALICE));
        group.contacts.add(new ContactInfo("Olivia Owner", OWN, ContactState.None, "", "", ALICE));
        // Stored locally so that the leave update published below finds the group.
        GroupChatModel.addOrUpdate(app(), group);
        // The screen gets the whole group as JSON in the "groupchat" extra, written with
        // HttpUtil.gson.
        Intent intent = new Intent(app(), GroupDetailActivity.class).putExtra("groupchat", HttpUtil.gson.toJson(group));
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();
        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_group_add_contact).isVisible()); // only the owner

        // Alice leaves and hands the group to this phone: her app sends the update to the members
        String leave = "{\"name\":\"Trip\",\"ownerKey\":\"" + OWN + "\",\"ownerName\":\"Olivia Owner\",\"key\":\"" + group.key
                + "\",\"contactKeys\":[{\"name\":\"Alice Moreau\",\"key\":\"" + ALICE + "\",\"state\":\"Leave\"},"
                + "{\"name\":\"Bruno Keller\",\"key\":\"" + BRUNO + "\",\"state\":\"None\"},"
                + "{\"name\":\"Chiara Rossi\",\"key\":\"" + CHIARA + "\",\"state\":\"None\"},"
                + "{\"name\":\"Olivia Owner\",\"key\":\"" + OWN + "\",\"state\":\"Owner\"}],"
                + "\"avatar\":\"assets://img/ic_launcher.png\",\"targetPhone\":\"" + OWN + "\","
                + "\"source\":{\"name\":\"Alice Moreau\",\"key\":\"" + ALICE + "\"}}";
        // Published to the own key's update topic: the former owner is marked Leave, this phone
        // Owner, and ownerKey now names this phone.
        PsbPeer.publish("NowGroupChatUpdateMessage" + OWN, JsonParser.parseString(leave).getAsJsonObject());
        // Waits until the stored group no longer lists the member who left.
        waitFor(() -> !hasMember(GroupChatModel.get(app(), group.key), ALICE));
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_group_add_contact).isVisible()); // the screen shows the new owner

        // the new owner removes Bruno, whom Alice added; a tick left on a shared contact stays out
        ContactUtil.getContactByKey(app(), ALICE).selected = true;
        detail.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.action_group_add_contact));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof MaterialDialog);
        MaterialDialog members = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = members.getCustomView().findViewById(R.id.dynamic_listview);
        // Waits for the member list in the dialog's custom view to show Bruno's row.
        waitFor(() -> GroupChatTest.row(list, R.id.contact_title, "Bruno Keller") != null);
        // Members start ticked, so clicking the avatar unticks this member, as the wait below
        // checks.
        GroupChatTest.row(list, R.id.contact_title, "Bruno Keller").findViewById(R.id.contact_image).performClick();
        ContactModel brunoRow = ((GroupContactManagerAdapter) list.getAdapter()).getContacts().stream()
                .filter(c -> BRUNO.equals(c.key)).findFirst().get();
        waitFor(() -> !brunoRow.selected);
        members.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The removed member still receives the update on the update topic for his key.
        waitFor(() -> bruno.find("key", group.key) != null);
        JsonObject removal = bruno.find("key", group.key);
        List<String> sent = new ArrayList<>();
        for (JsonElement info : removal.getAsJsonArray("contactKeys")) {
            sent.add(info.getAsJsonObject().get("key").getAsString() + " " + info.getAsJsonObject().get("state").getAsString());
        }
        // The update lists the removed member as Remove, the others as None, this phone included,
        // and leaves out the ticked member who left.
        assertEquals(Arrays.asList(BRUNO + " Remove", CHIARA + " None", OWN + " None"), sent);
        waitFor(() -> !hasMember(GroupChatModel.get(app(), group.key), BRUNO));
        // Two members remain on screen: Chiara and this phone.
        waitFor(() -> "2".equals(((TextView) detail.findViewById(R.id.group_member_count)).getText().toString()));
        bruno.close();
    }
}
