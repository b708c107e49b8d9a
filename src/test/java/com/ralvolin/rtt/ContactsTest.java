/*
 * Registers one phone contact's profile on the test server, opens the contacts screen from the
 * main screen's action button, and checks the merged list. The registered contact, last by name on
 * the phone, must come first, with the server profile's info, the online marker shown and the
 * invite button hidden. The next row, not registered, keeps its invite button.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the contacts screen merges the phone's contacts with their server profiles, added ones first. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    @Test
    public void registeredContactIsShownAddedAndFirst() throws Exception {
        server();
        // Emma, last by name on the phone, has the app
        post("AddOrUpdateProfile", "{\"key\":\"p12015550105\",\"phone\":\"+12015550105\",\"name\":\"Emma L\",\"info\":\"On the app\"}");
        // The main screen's floating action button opens the contacts screen picked up by
        // startNext.
        startMain().findViewById(R.id.fab).performClick();
        ContactActivity contacts = startNext(ContactActivity.class);
        ListView list = contacts.findViewById(R.id.dynamic_listview);
        // Waits for both the full list of five rows and the registered contact at the top.
        waitFor(() -> list.getChildCount() == 5 && "Emma Lindqvist".equals(text(list.getChildAt(0), R.id.text)));
        // The row's name is the phone's contact name, not the profile's shorter one, while the
        // second line comes from the profile's info field.
        assertEquals("On the app", text(list.getChildAt(0), R.id.extraText));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.contact_invite_button).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.online).getVisibility());
        assertEquals("Alice Moreau", text(list.getChildAt(1), R.id.text));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.contact_invite_button).getVisibility());
    }

    private static String text(View row, int id) {
        // Throws if the row has no view with this id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
