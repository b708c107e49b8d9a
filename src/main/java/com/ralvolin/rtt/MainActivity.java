/*
 * Sets up the main screen and connects it to the app's helpers. onCreate registers this instance
 * with five other classes, then builds the drawer and the swipe-to-dismiss conversation list, and
 * only after that either asks for phone verification or loads the profile, since loadProfile draws
 * into views those setup steps create. refreshConversationList, setNoConversationState and
 * updateGroupChatCount post their work through runOnUiThread, so they can be called from other
 * threads. Drawer rows come from getDrawerItems, and clicks are mapped back to rows by removing
 * the header from the position. A global layout listener records the keyboard height, which
 * getKeyboardHeight returns.
 */
package com.ralvolin.rtt;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.undo.SimpleSwipeUndoAdapter;
import com.ralvolin.rtt.adapter.ContactAdapter;
import com.ralvolin.rtt.adapter.ProfileDrawerAdapter;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactSelection;
import com.ralvolin.rtt.model.ContactSelection.ContactSelectionType;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileDrawerItem;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.MessageReceiver;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: the conversation list, the profile drawer and the FAB to the contacts. A first start
 * without a phone number goes to PhoneVerificationActivity, which calls loadProfile when done.
 */
public class MainActivity extends AppCompatActivity {
    // Drawer rows by position, the header not counted
    private static final int DRAWER_CONTACTS = 0;
    private static final int DRAWER_FAVORITES = 1;
    private static final int DRAWER_GROUP_CHATS = 2;
    /**
     * This is 4, not 3, because position 3 is the empty ProfileDrawerItem added in getDrawerItems.
     * No case matches 3, so a click on that row only closes the drawer.
     */
    private static final int DRAWER_SETTINGS = 4;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ProfileDrawerAdapter mDrawerAdapter;
    private View mDrawerHeader;
    private DynamicListView mConversationList;
    private ContactAdapter mConversationAdapter;
    private TextView mNoConversation;
    /**
     * This is the last positive keyboard height in pixels seen by the layout listener. It stays 0
     * until the keyboard has been shown once, and it is not reset when the keyboard hides.
     */
    private int mKeyboardHeight = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // These registrations come before setupConversationList and loadProfile, both of which
        // call into ConversationModel and the other helpers.
        ChatActivity.setMainActivity(this);
        ContactActivity.setMainActivity(this);
        ConversationModel.setMainActivity(this);
        PhoneVerificationActivity.setMainActivity(this);
        MessageReceiver.setMainActivity(this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(toggle);
        // syncState runs after the listener is added, so the toolbar icon matches the drawer's
        // current state.
        toggle.syncState();
        // The order matters: updateHeaderView needs mDrawerHeader and updateDrawerList needs
        // mDrawerAdapter, both created by setupDrawer. refreshConversationList needs
        // mConversationAdapter from setupConversationList. All of these are used by loadProfile
        // further down.
        setupDrawer();
        setupConversationList();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContactUtil.launchContacts(MainActivity.this);
            }
        });

        // The visible frame shrinks by the soft keyboard's height while it is shown
        final View root = mDrawerLayout;
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                // This is the height hidden below the visible frame. For example, a 1920 px root
                // with the frame ending at 1100 gives 820. Zero or less is ignored, so the last
                // known height survives the keyboard closing.
                int height = root.getRootView().getHeight() - visible.bottom;
                if (height > 0) {
                    mKeyboardHeight = height;
                }
            }
        });

        ProfileModel profile = ProfileUtil.getProfile(this);
        // A null or blank phone skips loadProfile here, so neither the database, PSBUtil nor
        // NowService is started on this path.
        if (StringUtil.isNullOrWhiteSpace(profile.phone)) {
            startActivity(new Intent(this, PhoneVerificationActivity.class));
        } else {
            loadProfile();
        }

        // This runs on every create, whichever branch was taken above, using the intent that
        // launched the activity.
        ChatMessageUtil.loadChatMessage(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent instead of the one that first
        // started the activity.
        setIntent(intent);
        ChatMessageUtil.loadChatMessage(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The conversation data is refreshed each time the screen comes back to the front.
        ConversationModel.refresh();
    }

    /**
     * Opens the chat database for the profile's key, registers the profile on the server when it
     * is new there, starts NowService and shows the profile in the drawer.
     */
    public void loadProfile() {
        ProfileModel profile = ProfileUtil.getProfile(this);
        // The database is opened first, before the server setup and the profile request that
        // follow.
        ChatMessageUtil.initializeDB(this);
        // The server address and the tokens of this key, before the first request
        PSBUtil.setup(this);
        ProfileUtil.createProfileIfNotExists(this, new ProfileUtil.ProfileCallback() {
            @Override
            public void execute(ProfileModel result) {
                updateHeaderView(result);
                updateDrawerList(result);
            }
        });
        NowService.startService(this);
        // The header and drawer are drawn at once from the local profile. The callback above
        // redraws them with its own result whenever createProfileIfNotExists delivers it.
        updateHeaderView(profile);
        updateDrawerList(profile);
        refreshConversationList();
    }

    private void setupDrawer() {
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerHeader = getLayoutInflater().inflate(R.layout.profile_drawer_header, mDrawerList, false);
        // The header is added as not selectable, but it still takes position 0 in the list, which
        // is why the click handler subtracts the header count.
        mDrawerList.addHeaderView(mDrawerHeader, null, false);
        mDrawerAdapter = new ProfileDrawerAdapter(this, getDrawerItems(ProfileUtil.getProfile(this)));
        mDrawerList.setAdapter(mDrawerAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawers();
                // For example, with one header, tapping Favorites gives position 2, and 2 - 1 = 1
                // = DRAWER_FAVORITES.
                onDrawerItemClick(position - mDrawerList.getHeaderViewsCount());
            }
        });
    }

    private void onDrawerItemClick(int item) {
        ProfileModel profile = ProfileUtil.getProfile(this);
        // One selection is built for every click; the Contacts and Settings cases never use it.
        ContactSelection selection = new ContactSelection();
        selection.resIconId = R.drawable.ic_done_white_24dp;
        selection.canLaunchChat = false;
        switch (item) {
            case DRAWER_CONTACTS:
                ContactUtil.launchContacts(this);
                break;
            case DRAWER_FAVORITES:
                selection.title = getString(R.string.app_drawer_favorites);
                selection.type = ContactSelectionType.Favorite;
                // This may be null, since getDrawerItems allows for a null favorites list.
                selection.contactKeys = profile.favorites;
                ContactUtil.launchContacts(this, selection);
                break;
            case DRAWER_GROUP_CHATS:
                selection.title = getString(R.string.app_drawer_group_chats);
                selection.type = ContactSelectionType.GroupChat;
                selection.needActionButton = true;
                ContactUtil.launchContacts(this, selection);
                break;
            case DRAWER_SETTINGS:
                startActivity(new Intent(this, SettingActivity.class));
                break;
        }
    }

    private List<ProfileDrawerItem> getDrawerItems(ProfileModel profile) {
        List<ProfileDrawerItem> items = new ArrayList<>();
        items.add(new ProfileDrawerItem(getString(R.string.app_drawer_contacts), R.drawable.ic_person_grey600_24dp, 0, false));
        items.add(new ProfileDrawerItem(getString(R.string.app_drawer_favorites), R.drawable.ic_star_grey600_24dp,
                profile.favorites == null ? 0 : profile.favorites.size(), true));
        items.add(new ProfileDrawerItem(getString(R.string.app_drawer_group_chats), R.drawable.ic_people_grey600_24dp,
                GroupChatModel.getGroups(this).size(), true));
        // This blank item takes position 3, which is why DRAWER_SETTINGS is 4.
        items.add(new ProfileDrawerItem());
        items.add(new ProfileDrawerItem(getString(R.string.app_drawer_settings), R.drawable.ic_settings_grey600_24dp, 0, false));
        return items;
    }

    /**
     * mDrawerHeader must exist, so this only works after setupDrawer has run.
     */
    public void updateHeaderView(ProfileModel profile) {
        ((TextView) mDrawerHeader.findViewById(R.id.header_name)).setText(profile.name);
        ((TextView) mDrawerHeader.findViewById(R.id.header_phone)).setText(profile.phone);
        ImageView avatar = (ImageView) mDrawerHeader.findViewById(R.id.header_avatar);
        // A blank avatar shows the built-in placeholder. Otherwise the image goes through
        // ContactUtil.getSecuredAvatar before display.
        if (StringUtil.isNullOrWhiteSpace(profile.avatar)) {
            avatar.setImageResource(R.drawable.blank_profile);
        } else {
            ImageUtil.displayRoundImage(avatar, ContactUtil.getSecuredAvatar(this, profile.avatar), null);
        }
    }

    public void updateDrawerList(ProfileModel profile) {
        // The whole item list is rebuilt, so both counts are read again from the profile and from
        // GroupChatModel.
        mDrawerAdapter.refresh(getDrawerItems(profile));
    }

    /**
     * Called from PSB subscription threads too (group chats made or changed by others).
     */
    public void updateGroupChatCount() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The profile is read inside the runnable, so the counts reflect the moment it
                // runs on the UI thread.
                updateDrawerList(ProfileUtil.getProfile(MainActivity.this));
            }
        });
    }

    private void setupConversationList() {
        mConversationList = (DynamicListView) findViewById(R.id.conversation_list);
        mNoConversation = (TextView) findViewById(R.id.no_conversation);
        mConversationAdapter = new ContactAdapter(this, ConversationModel.getConversations(this));
        // A swiped row shows its undo view first; the conversation goes once the dismissal ends
        SimpleSwipeUndoAdapter swipeUndoAdapter = new SimpleSwipeUndoAdapter(mConversationAdapter, this, new OnDismissCallback() {
            @Override
            public void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions) {
                ProfileModel profile = ProfileUtil.getProfile(MainActivity.this);
                // Each conversation is read from the adapter before mConversationAdapter.onDismiss
                // removes the rows, so every position still points at its own row. The reverse
                // sort means earlier removals would not shift later indices.
                for (int position : reverseSortedPositions) {
                    ContactModel conversation = (ContactModel) mConversationAdapter.getItem(position);
                    ConversationModel.remove(conversation);
                    // Stored messages are deleted only when the profile's delete_message flag is
                    // set. Otherwise the conversation leaves the list but its messages stay.
                    if (profile.delete_message) {
                        ChatMessageUtil.deleteContactMessages(MainActivity.this, conversation.key);
                    }
                }
                mConversationAdapter.onDismiss(listView, reverseSortedPositions);
                // Saved once for the whole batch, after the adapter has dropped every dismissed
                // row.
                ConversationModel.save(MainActivity.this);
            }
        });
        swipeUndoAdapter.setAbsListView(mConversationList);
        // The list is given the swipe-undo wrapper rather than mConversationAdapter, and
        // enableSimpleSwipeUndo turns swiping on for it.
        mConversationList.setAdapter(swipeUndoAdapter);
        mConversationList.enableSimpleSwipeUndo();
        ContactUtil.setContactClickEvent(this, mConversationList);
    }

    public void refreshConversationList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Conversations are reloaded from ConversationModel and redrawn, on the UI thread
                // whichever thread calls this.
                mConversationAdapter.addAllData(ConversationModel.getConversations(MainActivity.this));
                mConversationAdapter.notifyDataSetChanged();
            }
        });
    }

    public void setNoConversationState(final boolean noConversation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two views always switch together: the empty message and the list are never
                // shown at the same time.
                mNoConversation.setVisibility(noConversation ? View.VISIBLE : View.GONE);
                mConversationList.setVisibility(noConversation ? View.GONE : View.VISIBLE);
            }
        });
    }

    public int getKeyboardHeight() {
        // This returns 0 until the keyboard has appeared once. EmojiDrawer.setKeyboardHeight
        // ignores 0 and keeps its layout height.
        return mKeyboardHeight;
    }
}
