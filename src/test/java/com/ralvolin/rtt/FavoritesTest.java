/*
 * Chooses favorites on the contacts screen opened from the drawer and checks where the choice ends
 * up: the local profile's list, the server's friend list for the own key and the drawer's count.
 * The first test saves one favorite, reopens the screen to find it still ticked and saves a second
 * one next to it. The second test starts with a favorite already in the profile, ticks another and
 * saves while a search hides both, and both must be kept.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvolin.rtt.adapter.ContactAdapter;
import com.ralvolin.rtt.util.ProfileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** Job 4: favorites picked from the drawer are saved in the profile, on the server and in the drawer count. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Test
    public void selectedFavoriteIsSaved() throws Exception {
        MainActivity main = startMain();
        ListView drawer = main.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(2); // the header, contacts, favorites
        ContactActivity favorites = startNext(ContactActivity.class);
        ListView list = favorites.findViewById(R.id.dynamic_listview);
        waitFor(() -> list.getChildCount() == 5);
        // Tapping a row's avatar toggles that contact's selection.
        list.getChildAt(1).findViewById(R.id.image).performClick(); // Bruno Keller
        waitFor(() -> ((ContactAdapter) list.getAdapter()).getContacts().get(1).selected); // once the avatar flipped
        ((Toolbar) favorites.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save_selection, 0);
        // The saved list holds only the ticked contact's key.
        assertEquals(Arrays.asList("p12015550102"), ProfileUtil.getProfile(app()).favorites);
        // Repeats the server call until its response for the own key includes the new favorite.
        waitFor(() -> post("GetProfileFriends", "{\"key\":\"p12015550100\"}").contains("p12015550102"));
        // Gets a fresh view for drawer row 2 from its adapter and reads the count shown there.
        TextView count = drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.drawer_count);
        assertEquals("1", count.getText().toString());

        // reopened, the saved favorite starts ticked, so saving again with Chiara keeps him
        shadowOf(drawer).performItemClick(2);
        ContactActivity again = startNext(ContactActivity.class);
        ListView list2 = again.findViewById(R.id.dynamic_listview);
        waitFor(() -> list2.getChildCount() == 5);
        // The favorite saved above starts ticked on the reopened screen.
        assertTrue(((ContactAdapter) list2.getAdapter()).getContacts().get(1).selected);
        list2.getChildAt(2).findViewById(R.id.image).performClick(); // Chiara Rossi
        waitFor(() -> ((ContactAdapter) list2.getAdapter()).getContacts().get(2).selected);
        ((Toolbar) again.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save_selection, 0);
        // Saving keeps the earlier favorite first and adds the new one after it.
        assertEquals(Arrays.asList("p12015550102", "p12015550103"), ProfileUtil.getProfile(app()).favorites);
    }

    @Test
    public void ticksSurviveSearchAndFavoritesItHidesAreKept() throws Exception {
        MainActivity main = startMain();
        // The favorite is set on the profile object before the screen opens, so the screen starts
        // with it ticked.
        ProfileUtil.getProfile(app()).favorites = new ArrayList<>(Arrays.asList("p12015550102")); // Bruno
        ListView drawer = main.findViewById(R.id.drawer_list);
        shadowOf(drawer).performItemClick(2);
        ContactActivity favorites = startNext(ContactActivity.class);
        ListView list = favorites.findViewById(R.id.dynamic_listview);
        waitFor(() -> list.getChildCount() == 5);
        list.getChildAt(2).findViewById(R.id.image).performClick(); // Chiara Rossi
        waitFor(() -> ((ContactAdapter) list.getAdapter()).getContacts().get(2).selected);

        // a search that shows only Alice, then save: Bruno and the fresh tick on Chiara stay
        Toolbar toolbar = favorites.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery("alice", false);
        // The search has narrowed the list to one row before saving.
        waitFor(() -> list.getAdapter().getCount() == 1);
        toolbar.getMenu().performIdentifierAction(R.id.action_save_selection, 0);
        // Compared as sets, since only membership, not order, is checked.
        assertEquals(new HashSet<>(Arrays.asList("p12015550102", "p12015550103")), new HashSet<>(ProfileUtil.getProfile(app()).favorites));
    }
}
