/*
 * Drives the group-chat naming flow through the real screens and reports which names are refused.
 * nameGroup starts the main screen, picks the group chats entry in the drawer, opens the add
 * dialog on ContactActivity and submits the name. An error SweetAlertDialog means refusal, and its
 * text is returned; otherwise the contact screen's title must equal the name and null comes back.
 * Each test compares that result with a string resource, a literal message or null.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** The name asked for a new group chat (drawer -> group chats -> add): which names are refused. */
@RunWith(RobolectricTestRunner.class)
public class GroupNameTest {

    /** Enters the name in the dialog the screen's button opens; returns the error shown, or null. */
    private static String nameGroup(String name) throws Exception {
        MainActivity main = startMain();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Adapter positions count header rows, so the third drawer entry sits at 2 plus the header
        // count, e.g. 3 with one header.
        drawer.performItemClick(null, 2 + drawer.getHeaderViewsCount(), 0);
        ContactActivity contacts = startNext(ContactActivity.class);
        contacts.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getInputEditText().setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // When no error was raised, the latest dialog is still the name dialog, so this type check
        // tells acceptance from refusal.
        if (!(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog)) {
            assertEquals(name, contacts.getSupportActionBar().getTitle());
            return null;
        }
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        return ((TextView) error.findViewById(cn.pedant.SweetAlert.R.id.content_text)).getText().toString();
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        assertEquals(app().getString(R.string.app_group_chat_name_empty), nameGroup(" "));
    }

    @Test
    public void nameLongerThan25IsRefused() throws Exception {
        // The first name is 26 characters long and is refused; dropping its last letter gives 25,
        // which is accepted.
        assertEquals(app().getString(R.string.app_group_chat_name_invalid), nameGroup("Friday Night Football Club"));
        assertNull(nameGroup("Friday Night Football Clu"));
    }

    @Test
    public void nameOfAnExistingChatIsRefused() throws Exception {
        ContactModel group = new ContactModel();
        group.key = "g-book-club";
        group.name = "Book Club";
        group.isgroupchat = true;
        ConversationModel.addOrUpdate(app(), group);
        assertEquals("A group chat named Book Club already exists. ", nameGroup("Book Club"));
    }
}
