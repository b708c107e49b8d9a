/*
 * Shows one group chat, passed in as Gson JSON under the "groupchat" intent extra: its avatar,
 * name, creator, members, and a count of shared media with up to three image previews. The owner
 * can change the avatar, rename the group and add or remove members, and the leave action is
 * offered to everyone. Each action edits the one mGroupChat object and sends it through
 * PSBUtil.updateGroupChat, updating GroupChatModel and ConversationModel before the send or in its
 * callback. A static field exposes the live screen through getActivity, so other code can push new
 * group data through updateGroupChatInfo. Going back or up refreshes the contact, main and chat
 * screens that their static getters return.
 */
package com.ralvolin.rtt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvolin.rtt.adapter.ContactAdapter;
import com.ralvolin.rtt.adapter.GroupContactManagerAdapter;
import com.ralvolin.rtt.adapter.GroupMediaPreviewAdapter;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;
import com.ralvolin.rtt.util.UriUtil;
import com.miterix.psb.PSBCallback;
import com.miterix.psb.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * mGroupChat is held for the screen's whole life, and every handler reads and changes it in place;
 * only updateGroupChatInfo swaps in a new object, and handlers made earlier read the field again
 * when they run.
 */
public class GroupDetailActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, finish, onBackPressed and the Up handler, so
     * getActivity returns null once the screen starts closing.
     */
    private static GroupDetailActivity activity;
    /**
     * Request code for the gallery pick started by the owner's avatar tap, matched again in
     * onActivityResult.
     */
    private static final int FILE_SELECT_CODE = 1478;
    private ImageView mGroupAvatar;
    private TextView mGroupCreateBy;
    private TextView mGroupTitle;
    private TextView mGroupViewMedia;
    private TextView mGroupMemberCount;
    private DynamicListView mGroupMemberList;
    private ProgressBar mProgress;
    /**
     * The signed-in user; comparing profile.key with mGroupChat.ownerKey decides every owner-only
     * feature here.
     */
    private ProfileModel profile;
    /**
     * Replaced wholesale by updateGroupChatInfo; its contacts list is also reassigned by
     * leaveGroup and the add and remove dialog.
     */
    private ContactModel mGroupChat;
    private ContactAdapter mContactAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();
        // The toolbar shows a fixed label, and the group's own name goes into mGroupTitle instead.
        String title = getString(R.string.app_group_chat_title);

        if (intent != null){
            String json = intent.getStringExtra("groupchat");

            if (!StringUtil.isNullOrWhiteSpace(json)){
                // The same Gson encoding is used to pass the group on to SharedMediaActivity.
                mGroupChat = HttpUtil.gson.fromJson(json, ContactModel.class);
            }
        }

        // Published here so other screens can reach this instance through getActivity.
        activity = this;

        // Read before loadGroupInfo, whose creator line and setup both compare profile.key with
        // the owner key.
        profile = ProfileUtil.getProfile(this);

        // Finds the owner's entry and resets its state to None. This changes the shared
        // ContactInfo inside mGroupChat.contacts, not a copy.
        for (ContactInfo info : mGroupChat.contacts){
            if (info.key.equals(mGroupChat.ownerKey)){
                info.state = ContactInfo.ContactState.None;
                break;
            }
        }

        getSupportActionBar().setTitle(title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mGroupAvatar = (ImageView) findViewById(R.id.group_avatar);
        mGroupCreateBy = (TextView) findViewById(R.id.group_create_by);

        mGroupTitle = (TextView) findViewById(R.id.group_title);
        mGroupViewMedia = (TextView) findViewById(R.id.group_view_media);
        mGroupMemberCount = (TextView) findViewById(R.id.group_member_count);
        mGroupMemberList = (DynamicListView) findViewById(R.id.dynamic_listview);
        mProgress = (ProgressBar) findViewById(R.id.contact_progress_bar);

        // This runs inside onCreate on the main thread, so runOnUiThread in loadGroupInfo runs the
        // header and setup work at once, not later.
        loadGroupInfo();
    }

    /**
     * clearCache is true only when called from updateGroupChatInfo. It drops the cached image for
     * the avatar address, so the view loads it again instead of showing the old bitmap.
     */
    private void loadGroupInfo(final boolean clearCache){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The cache entry removed below is keyed by this converted value, not by the raw
                // mGroupChat.avatar.
                String avatar = ContactUtil.getSecuredAvatar(GroupDetailActivity.this, mGroupChat.avatar);

                if (clearCache){
                    ImageUtil.removeFromCache(avatar);
                }

                ImageUtil.displayRoundImage(mGroupAvatar, avatar, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {}

                    @Override
                    public void onLoadingCancelled(String s, View view) {}

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {}

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // The fallback is the bundled launcher icon loaded with no listener, so a
                        // failed fallback cannot start another retry.
                        ImageUtil.displayRoundImage(mGroupAvatar, "assets://img/ic_launcher.png",null);
                    }
                });

                mGroupTitle.setText(mGroupChat.name);
                // Shows the "me" text when this phone's user owns the group, otherwise the stored
                // owner name.
                mGroupCreateBy.setText(StringHelper.format(getString(R.string.app_group_chat_created_by),
                        profile.key.equals(mGroupChat.ownerKey) ? getString(R.string.app_group_chat_detail_me_text): mGroupChat.ownerName));

                // Every loadGroupInfo call runs setup again, so an update from updateGroupChatInfo
                // rebuilds the member list, re-binds the avatar click and reloads the media
                // previews.
                setup();
            }
        });
    }

    private void loadGroupInfo(){
        loadGroupInfo(false);
    }

    /**
     * The count covers every ContactInfo, the current user included, while the list leaves the
     * current user out; four contacts show "4" above three rows.
     */
    private void setupGroupList(){
        mGroupMemberCount.setText(Integer.toString(mGroupChat.contacts.size()));

        if (mProgress != null){
            mProgress.setVisibility(View.VISIBLE);
        }

        // The result list passed to the callback is not used. Members are built inside the
        // callback from ContactUtil lookups, and the spinner is hidden only there.
        ContactUtil.updateContactReferences(this, new ContactUtil.ContactCallback() {
            @Override
            public void execute(ArrayList<ContactModel> result) {
                Context context = GroupDetailActivity.this;

                // A new adapter is made on each call, so after an add or remove the list reflects
                // the current mGroupChat.contacts.
                mContactAdapter = new ContactAdapter(context, getGroupChatMembers());
                mGroupMemberList.setAdapter(mContactAdapter);

                ContactUtil.setContactClickEvent(GroupDetailActivity.this, mGroupMemberList);

                if (mProgress != null){
                    mProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The spinner shown here is hidden only by the callback in setupGroupList.
     */
    private void setup(){
        if (mProgress != null){
            mProgress.setVisibility(View.VISIBLE);
        }

        // Takes the background from the parent, which must be a LinearLayout or the cast throws
        // ClassCastException.
        mGroupMemberList.setBackgroundColor(((LinearLayout) mGroupMemberList.getParent()).getDrawingCacheBackgroundColor());

        setupGroupList();

        mGroupAvatar.setClickable(true);

        ImageUtil.setHighlight(mGroupAvatar);

        mGroupAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the owner picks a new image, and the pick comes back through
                // onActivityResult with FILE_SELECT_CODE. Other members just open the current
                // avatar in the gallery.
                if (profile.key.equals(mGroupChat.ownerKey)) {
                    Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, FILE_SELECT_CODE);
                }
                else{
                    UriUtil.launchImageInGallery(GroupDetailActivity.this, Uri.parse(mGroupChat.avatar));
                }
            }
        });

        // Reuses the open chat's message manager when it is this group's, to avoid a second load.
        // Otherwise it loads this group's messages from storage.
        ChatActivity chatActivity = ChatActivity.getChatActivity();
        ChatMessageManager chatMessageManager = null;

        // The open chat is reused only when its contact key matches this group's key.
        if (chatActivity != null && mGroupChat.key.equals(chatActivity.getContact().key)){
            chatMessageManager = chatActivity.getChatMessageManager();
        }
        else {
            chatMessageManager = new ChatMessageManager(this, mGroupChat.key);
            chatMessageManager.loadMessages();
        }

        HashMap<String, ChatMessage> messageMap = chatMessageManager.getMessagesMap();
        ArrayList<Uri> uris = new ArrayList<>();
        int count = 0;

        // Counts every message that is not a plain text Message, but previews at most three images
        // or stickers that are on the phone. HashMap order is unspecified, so which three appear is
        // not chronological.
        // For example, 5 images and 2 other files give a count of 7 and 3 previews.
        for (Map.Entry<String, ChatMessage> entry : messageMap.entrySet()) {
            ChatMessage message = entry.getValue();

            if (message.getMessageType() != ChatMessage.ChatMessageType.Message) {
                count++;
                ChatMessageContent.ChatMessageContentType contentType = message.getContent().contentType;

                if (uris.size() < 3 && message.getContent().localUri != null && (contentType == ChatMessageContent.ChatMessageContentType.Image || contentType == ChatMessageContent.ChatMessageContentType.Sticker)) {
                    uris.add(Uri.parse(message.getContent().localUri));
                }
            }
        }

        // With no media messages, no click handler is set here, so the count cannot open
        // SharedMediaActivity.
        if (count > 0){
            mGroupViewMedia.setText(Integer.toString(count));
            mGroupViewMedia.setClickable(true);
            mGroupViewMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GroupDetailActivity.this, SharedMediaActivity.class);
                    intent.putExtra("contact", HttpUtil.gson.toJson(mGroupChat));
                    startActivity(intent);
                }
            });
        }

        GridView gridView = (GridView) findViewById(R.id.group_media_preview_grid);
        // The adapter holds at most the three URIs gathered above. A tap opens that image through
        // the item's Uri.
        final GroupMediaPreviewAdapter adapter = new GroupMediaPreviewAdapter(this, uris);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri uri = (Uri) adapter.getItem(position);

                UriUtil.launchImageInGallery(GroupDetailActivity.this, uri);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only a successful pick is handled, so a cancelled gallery pick leaves the avatar as it
        // was.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case FILE_SELECT_CODE:

                    Uri uri = result.getData();
                    final String uriString = uri.toString();

                    ChatActivity chatActivity = ChatActivity.getChatActivity();
                    // The new image is shown here and in any open chat before the upload starts,
                    // so the change shows at once.
                    ImageUtil.displayRoundImage(mGroupAvatar, uriString, null);

                    if (chatActivity != null){
                        chatActivity.updateAvatar(uriString);
                    }

                    // The local URI and its length are stored first, so the new avatar stays on
                    // this phone even before the upload reports back.
                    mGroupChat.avatar = uriString;
                    mGroupChat.avatarSize = UriUtil.getUriLength(this, uri);

                    GroupChatModel.addOrUpdate(this, mGroupChat);
                    ConversationModel.addOrUpdate(this, mGroupChat);
                    ConversationModel.save(this);
                    ConversationModel.refresh();

                    final GroupDetailActivity activity = this;

                    // The upload result is the avatar's remote address. It is placed in mGroupChat
                    // with groupAvatarChanged set only while the update is sent. The callback then
                    // puts the local URI back and clears the flag before saving, so the avatar
                    // goes from uriString to output and back to uriString.
                    HttpUtil.uploadFile(this, uri, mGroupChat.key, "groupchat", new HttpUtil.FileUploadCallback() {
                        @Override
                        public void execute(String output) {
                            mGroupChat.avatar = output;
                            mGroupChat.groupAvatarChanged = true;

                            PSBUtil.updateGroupChat(activity, mGroupChat, new PSBCallback<Object>() {
                                @Override
                                public void execute(Object value) {
                                    mGroupChat.avatar = uriString;
                                    mGroupChat.groupAvatarChanged = false;

                                    GroupChatModel.addOrUpdate(activity, mGroupChat);
                                    ConversationModel.addOrUpdate(activity, mGroupChat);
                                    ConversationModel.save(activity);

                                    // Tells the user only after the update callback, so the notice
                                    // follows the completed send, not the pick.
                                    NotificationUtil.notify(activity, getString(R.string.app_group_chat_avatar_updated_text));
                                }
                            });
                        }
                    });

                    break;
            }
        }
    }

    /**
     * The current user is always left out. With the filter off, all other members are returned.
     * With it on, only an owner gets entries, every member but the owner; a non-owner gets an
     * empty list. Because && binds tighter than ||, isOwner applies only when filtering. The
     * entries are copies, so the flags set below never touch stored contacts.
     */
    private ArrayList<ContactModel> getGroupChatMembers(boolean editableOnly){
        ArrayList<ContactModel> list = new ArrayList<>();
        boolean isOwner = profile.key.equals(mGroupChat.ownerKey);

        for (ContactInfo info : mGroupChat.contacts){
            if (info.key.equals(profile.key)) {
                continue;
            }

            if (!editableOnly || isOwner &&
                    !info.key.equals(mGroupChat.ownerKey)){
                ContactModel contactCopy = ContactUtil.getContactByKey(this, info.key);

                if (contactCopy == null){
                    // A member missing from this phone's contacts is built from the group's own
                    // ContactInfo, so it still shows with its name and avatar.
                    contactCopy = new ContactModel(info.avatar, info.key, 0, info.name, null, false, false, 0);
                }
                else {
                    contactCopy = contactCopy.deepClone();
                }

                contactCopy.rightExtraText = null;
                // Every current member starts ticked in the add and remove dialog, where unticking
                // one later marks it Remove.
                contactCopy.selected = true;
                contactCopy.viewOnly = true;

                list.add(contactCopy);
            }
        }

        return list;
    }

    private ArrayList<ContactModel> getGroupChatMembers(){
        return getGroupChatMembers(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_main, menu);

        MenuItem mGroupEditNameMenuItem = menu.findItem(R.id.action_group_edit_name);

        // Only the owner can rename or add and remove members. invalidateOptionsMenu in
        // updateGroupChatInfo re-runs this check after the owner changes.
        if (!mGroupChat.ownerKey.equals(profile.key)){
            mGroupEditNameMenuItem.setVisible(false);
            menu.findItem(R.id.action_group_add_contact).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The list pushed on leave depends on ownership. A member keeps the same ContactInfo objects,
     * so the state changes below land in mGroupChat.contacts itself. An owner builds a new list
     * without itself and assigns it to mGroupChat.contacts.
     */
    private void leaveGroup(){
        boolean isOwner = profile.key.equals(mGroupChat.ownerKey);
        ArrayList<ContactInfo> contacts = new ArrayList<>();

        if (isOwner) {
            for (ContactInfo info : mGroupChat.contacts) {
                if (!info.key.equals(mGroupChat.ownerKey)) {
                    contacts.add(info);
                }
            }
        }
        else {
            contacts.addAll(mGroupChat.contacts);
        }

        if (isOwner) {
            for (ContactInfo info : contacts){
                // Pending Join entries are reset to None, so the pushed list marks only the leave
                // and, for an owner, the new owner.
                if (info.state == ContactInfo.ContactState.Join){
                    info.state = ContactInfo.ContactState.None;
                }
            }

            // An owner alone in the group sends a list holding just its own Leave entry, and no
            // new owner is chosen.
            if (contacts.size() < 1) {
                contacts.add(new ContactInfo(profile.name, profile.key, ContactInfo.ContactState.Leave, profile.avatar, profile.info, profile.key));
                mGroupChat.contacts = contacts;
            }
            else{
                // The leaving owner hands the group over to a randomly chosen member
                Random rnd = new Random();
                // nextInt needs a bound of at least one, which this branch ensures. With members
                // A, B and C and index 1, B is removed and re-added as Owner after the owner's
                // Leave entry, giving A, C, leaving owner, B, and ownerKey becomes B's key.
                int index = rnd.nextInt(contacts.size());
                ContactInfo newOwner = contacts.get(index);

                contacts.remove(index);
                contacts.add(new ContactInfo(profile.name, profile.key, ContactInfo.ContactState.Leave, profile.avatar, profile.info, profile.key));
                contacts.add(new ContactInfo(newOwner.name, newOwner.key, ContactInfo.ContactState.Owner, newOwner.avatar, newOwner.info, newOwner.key));

                mGroupChat.ownerKey = newOwner.key;
                mGroupChat.ownerName = newOwner.name;
                mGroupChat.contacts = contacts;
            }
        }
        else{
            // Works on the shared ContactInfo objects: this user's entry becomes Leave and any
            // pending Join becomes None.
            for (ContactInfo info : contacts){
                if (info.key.equals(profile.key)){
                    info.state = ContactInfo.ContactState.Leave;
                }
                else if (info.state == ContactInfo.ContactState.Join){
                    info.state = ContactInfo.ContactState.None;
                }
            }
        }

        // Local cleanup happens only in this callback: the group, its conversation and its
        // messages are removed, then the screens are closed or refreshed.
        PSBUtil.updateGroupChat(this, mGroupChat, new PSBCallback<Object>() {
            @Override
            public void execute(Object value) {
                Context context = GroupDetailActivity.this;

                GroupChatModel.remove(context, mGroupChat);

                MainActivity mainActivity = ChatActivity.getMainActivity();
                if (mainActivity != null){
                    mainActivity.updateGroupChatCount();
                }

                ConversationModel.remove(mGroupChat);
                ConversationModel.save(context);
                ConversationModel.refresh();
                ConversationModel.refreshBadgeCount(context);

                ChatMessageUtil.deleteContactMessages(context, mGroupChat.key);

                // finish clears the static field before the chat screen is closed. Each later call
                // has its own empty catch, so a failure closing the chat does not stop the contact
                // list refresh.
                finish();

                ChatActivity chatActivity = ChatActivity.getChatActivity();

                if (chatActivity != null){
                    try {
                        chatActivity.finish();
                    }
                    catch (Exception ex){}
                }

                ContactActivity contactActivity = ContactActivity.getContactActivity();

                if (contactActivity != null){
                    try {
                        contactActivity.refresh();
                    }
                    catch (Exception ex){}
                }
            }
        });
    }

    /**
     * Lets other code replace the shown group from any thread. It reloads the header with the
     * avatar cache cleared, rebuilds the list and previews, and calls invalidateOptionsMenu so
     * owner-only items match the new owner key.
     */
    public void updateGroupChatInfo (final ContactModel groupChat){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGroupChat = groupChat;

                loadGroupInfo(true);
                invalidateOptionsMenu();
            }
        });
    }

    /**
     * Returns null whenever no screen is open or it has started closing, so callers must check.
     */
    public static GroupDetailActivity getActivity() {
        return activity;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        activity = null;
    }

    @Override
    public void finish() {
        // Clears the static field on every finish, including those from leaveGroup and the Up
        // button.
        super.finish();

        activity = null;
    }

    @Override
    public void onBackPressed() {
        // Other screens are refreshed before the back press closes this one.
        updatePreviousViews();

        super.onBackPressed();

        activity = null;
    }

    /**
     * One try block covers every step, so an exception in an earlier refresh skips the later ones,
     * refreshBadgeCount included. An open chat gets the current group, and the group is saved
     * again after extraImage is set to -1.
     */
    private void updatePreviousViews(){
        ContactActivity contactActivity = ContactActivity.getContactActivity();
        MainActivity mainActivity = ChatActivity.getMainActivity();
        ChatActivity chatActivity = ChatActivity.getChatActivity();

        try {
            if (contactActivity != null) {
                contactActivity.refresh();
            }

            if (mainActivity != null) {
                mainActivity.refreshConversationList();
            }

            if (chatActivity != null) {
                chatActivity.setContact(mGroupChat, true);
                mGroupChat.extraImage = -1;

                GroupChatModel.addOrUpdate(this, mGroupChat);
                ConversationModel.addOrUpdate(this, mGroupChat);
                ConversationModel.save(this);
                ConversationModel.refresh();
            }

            ConversationModel.refreshBadgeCount(this);
        }
        catch (Exception ex){}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up does the same refresh as back and returns true, so the call to super at the end is
        // skipped. Every other branch falls through to it.
        if (id == android.R.id.home) {
            activity = null;

            updatePreviousViews();

            finish();

            return true;
        }
        else if (id == R.id.action_group_add_contact) {
            final GroupDetailActivity activity = this;

            // The dialog is built only after contact references are updated, inside the callback.
            ContactUtil.updateContactReferences(this, new ContactUtil.ContactCallback() {
                @Override
                public void execute(ArrayList<ContactModel> result) {
                    // Keys of the members already in the dialog list, used on save to tell
                    // existing members from new ones.
                    final ArrayList<String> currentKeys = new ArrayList<String>();
                    // Current entries are the members but the owner. Candidates are added
                    // contacts not already listed, never the owner.
                    ArrayList<ContactModel> currentContacts = getGroupChatMembers(true);
                    ArrayList<ContactModel> contacts = ContactUtil.getContacts(activity);
                    final ArrayList<ContactModel> listContacts = new ArrayList<>();

                    for (ContactModel model : currentContacts){
                        currentKeys.add(model.key);
                        listContacts.add(model);
                    }

                    for (ContactModel model : contacts){
                        if (model.key.equals(mGroupChat.ownerKey)) {
                            continue;
                        }
                        else if (!currentKeys.contains(model.key) && model.added) {
                            // Candidates start unticked, whatever the shared model was left with.
                            ContactModel candidate = model.deepClone();
                            candidate.selected = false;
                            listContacts.add(candidate);
                        }
                    }

                    // With no entries in the list, the positive text is null, so the dialog offers
                    // only Cancel.
                    MaterialDialog dialog = new MaterialDialog.Builder(activity)
                            .title(R.string.app_chat_group_add_remove_contact)
                            .iconRes(R.drawable.ic_people_grey600_24dp)
                            .customView(R.layout.activity_group_contact, false)
                            .positiveText(listContacts.size() < 1 ? null:getString(R.string.app_chat_group_save_add_remove_contact))
                            .negativeText(R.string.app_dialog_cancel)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // Ticked members stay None, unticked members become Remove,
                                    // ticked candidates become Join, and unticked candidates are
                                    // skipped. With members A and B and candidate C, unticking B
                                    // and ticking C gives A None, B Remove, C Join and the owner
                                    // None.
                                    ArrayList<ContactInfo> contactKeys = new ArrayList<>();
                                    final ArrayList<ContactInfo> groupContacts = new ArrayList<ContactInfo>();

                                    for (ContactModel model : listContacts){
                                        boolean hasKey = currentKeys.contains(model.key);
                                        boolean selected = model.selected;

                                        if (!selected && !hasKey){
                                            continue;
                                        }

                                        ContactInfo.ContactState state;

                                        if (hasKey && selected){
                                            state = ContactInfo.ContactState.None;
                                        }
                                        else if (hasKey && !selected){
                                            state = ContactInfo.ContactState.Remove;
                                        }
                                        else {
                                            state = ContactInfo.ContactState.Join;
                                        }

                                        ContactInfo info = new ContactInfo(model.name, model.key,
                                                state,
                                                model.avatar, model.extraText, state != ContactInfo.ContactState.None ? profile.key : mGroupChat.ownerKey);

                                        contactKeys.add(info);
                                    }

                                    // The owner, this phone, is never shown in the dialog, so it
                                    // is added back here with state None.
                                    contactKeys.add(new ContactInfo(profile.name, profile.key, ContactInfo.ContactState.None, profile.avatar, profile.info, profile.key));

                                    // groupContacts is the list kept after the send: every entry
                                    // but the Remove ones, as the same ContactInfo objects.
                                    for (ContactInfo info : contactKeys){
                                        if (info.state != ContactInfo.ContactState.Remove){
                                            groupContacts.add(info);
                                        }
                                    }

                                    // The pushed list keeps the Remove entries so the update
                                    // carries the removals; they are dropped only in the callback.
                                    mGroupChat.contacts = contactKeys;

                                    PSBUtil.updateGroupChat(activity, mGroupChat, new PSBCallback<Object>() {
                                        @Override
                                        public void execute(Object value) {
                                            // groupContacts shares its objects with the list sent,
                                            // so resetting them also changes the entries still in
                                            // mGroupChat.contacts until the line below replaces
                                            // it.
                                            for (ContactInfo info : groupContacts){
                                                info.state = ContactInfo.ContactState.None;
                                            }

                                            mGroupChat.contacts = groupContacts;

                                            GroupChatModel.addOrUpdate(activity, mGroupChat);
                                            ConversationModel.addOrUpdate(activity, mGroupChat);
                                            ConversationModel.save(activity);

                                            // Rebuilds the member list and count from the new
                                            // contacts.
                                            setupGroupList();
                                        }
                                    });
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }
                            }).build();

                    View customDialogView = dialog.getCustomView();
                    DynamicListView mGroupContactList = (DynamicListView) customDialogView.findViewById(R.id.dynamic_listview);

                    mGroupContactList.setBackgroundColor(((LinearLayout) mGroupContactList.getParent()).getDrawingCacheBackgroundColor());

                    GroupContactManagerAdapter contactAdapter = new GroupContactManagerAdapter(activity, listContacts);

                    mGroupContactList.setAdapter(contactAdapter);

                    ViewGroup.LayoutParams params = customDialogView.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    customDialogView.setLayoutParams(params);

                    dialog.show();
                }
            });
        }
        else if (id == R.id.action_group_leave_group){
            new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                    .setTitleText(getString(R.string.app_group_leave_group_title))
                    .setContentText(StringHelper.format(getString(R.string.app_group_leave_group_dialog), mGroupChat.name))
                    .setCancelText(getString(R.string.app_dialog_no))
                    .setConfirmText(getString(R.string.app_dialog_yes))
                    .showCancelButton(true)
                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sDialog) {
                            // The confirm dialog is closed first, then leaveGroup pushes the
                            // change and closes the screen in its callback.
                            sDialog.cancel();
                            leaveGroup();
                        }
                    })
                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismissWithAnimation();
                        }
                    })
                    .show();
        }
        else if (id == R.id.action_group_edit_name){
            final GroupDetailActivity activity = this;

            // The input callback is empty; all checks run in onPositive. inputMaxLength shows a 25
            // character counter, and onPositive checks the same limit again.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.app_group_edit_group_title)
                    .positiveText(R.string.app_dialog_ok)
                    .negativeText(R.string.app_dialog_cancel)
                    .iconRes(R.drawable.ic_people_grey600_24dp)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                    .input(getString(R.string.app_group_chat_hint), mGroupChat.name, false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) { }
                    }).inputMaxLength(25, getResources().getColor(R.color.main_color_500))
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog){
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog){
                            EditText input = dialog.getInputEditText();
                            String groupName = input.getText().toString();

                            // Errors are collected so that more than one message can show in one
                            // alert. A blank name gives only the empty message, since the other
                            // checks need a non-blank name.
                            StringBuilder sb = new StringBuilder();

                            if (StringHelper.isNullOrWhiteSpace(groupName)){
                                sb.append(getString(R.string.app_group_chat_name_empty));
                            }

                            if (!StringHelper.isNullOrWhiteSpace(groupName) && groupName.length() > 25){
                                sb.append(getString(R.string.app_group_chat_name_invalid));
                            }

                            // Saving the current name unchanged skips the exists lookup, so it is
                            // never reported as a duplicate of itself.
                            if (!StringHelper.isNullOrWhiteSpace(groupName) && !groupName.equals(mGroupChat.name)){
                                if (GroupChatModel.exists(activity, groupName)){
                                    sb.append(StringHelper.format(getString(R.string.app_group_chat_exists), groupName));
                                }
                            }

                            if (sb.length() > 0){
                                new SweetAlertDialog(activity, SweetAlertDialog.ERROR_TYPE)
                                        .setTitleText(getString(R.string.app_group_edit_group_title))
                                        .setContentText(sb.toString())
                                        .setConfirmText(getString(R.string.app_dialog_ok))
                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                            @Override
                                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                                sweetAlertDialog.dismissWithAnimation();
                                            }
                                        })
                                        .show();
                            }
                            else {
                                // A valid name is shown and stored locally before the send, and
                                // the null callback means nothing runs after PSBUtil reports back.
                                mGroupTitle.setText(groupName);
                                mGroupChat.name = groupName;

                                GroupChatModel.addOrUpdate(activity, mGroupChat);
                                ConversationModel.addOrUpdate(activity, mGroupChat);
                                ConversationModel.save(activity);
                                ConversationModel.refresh();

                                PSBUtil.updateGroupChat(activity, mGroupChat, null);
                            }
                        }
                    });

            MaterialDialog dialog = builder.build();
            // Tints the input cursor with the same color as the length counter.
            ImageUtil.setCursorDrawableColor(dialog.getInputEditText(), getResources().getColor(R.color.main_color_500));

            dialog.show();
        }

        // Reached by every menu branch except Up, including add, leave and rename after their
        // dialogs are shown.
        return super.onOptionsItemSelected(item);
    }
}
