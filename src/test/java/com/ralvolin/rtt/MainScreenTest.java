package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.PrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: the main screen lists the stored conversations; a click opens the chat, a swipe dismisses it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void conversationIsOpenedAndSwipedAway() throws Exception {
        ContactModel alice = new ContactModel(null, "p12015550101", 0, "Alice Moreau", "+12015550101", false, true, -1);
        alice.viewOnly = true;
        ConversationModel.addOrUpdate(app(), alice);
        ConversationModel.save(app());
        MainActivity main = startMain();
        DynamicListView list = main.findViewById(R.id.conversation_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.no_conversation).getVisibility());
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(app()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("p12015550101", HttpUtil.gson.fromJson(chat.getStringExtra("contact"), ContactModel.class).key);

        // The first swipe shows the undo row; swiping that away ends the undo window
        list.fling(0);
        waitFor(() -> list.getChildAt(0).findViewById(R.id.undo_button).isShown());
        assertTrue(ConversationModel.existsByKey(app(), "p12015550101"));
        list.fling(0);
        waitFor(() -> !ConversationModel.existsByKey(app(), "p12015550101"));
        assertEquals("[]", PrefUtil.getPreferences(app()).getString("NOW_CONVERSATIONS", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_conversation).getVisibility());

        main.findViewById(R.id.fab).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }
}
