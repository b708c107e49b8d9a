/*
 * Stores chat messages in an encrypted SQLCipher database and routes incoming messages, group chat
 * events and share intents to the conversation models and screens. initializeDB must succeed
 * before any write, because getDatabase only returns the shared handle that initializeDB opened.
 * Writes are posted to a main-thread Handler, so each one runs later, in posting order. Each row
 * holds a message's Gson JSON, keyed by message ID and contact key. Incoming messages go through
 * updateChatHistory, which resolves the contact, downloads media when allowed, updates the open
 * chat or the conversation list, commits the row and raises a notification when that chat is not
 * in front.
 */
package com.ralvolin.rtt.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.ContactActivity;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.MainApplication;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessage.ChatBubbleType;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ChatMessageManager;
import com.ralvolin.rtt.model.ChatSettings;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactInfo.ContactState;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.GroupChatMessage;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileModel;
import com.miterix.psb.PSBCallback;
import com.miterix.psb.StringHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class ChatMessageUtil {

    /**
     * Bound to the main looper, so every posted database job runs on the UI thread, one at a time,
     * in the order it was posted.
     */
    private static final Handler handler;
    private static final String CHAT_DB_NAME = "now.chats.db";
    private static final String DB_RESET_KEY = "DBReset";
    /**
     * Shared handle, set only by initializeDB and null until then; reads go through getDatabase
     * under lockDbObject.
     */
    private static SQLiteDatabase database;
    private static final Object lockDbObject = new Object();
    /**
     * Derived once per process from the first non-blank profile key and reused after that, even if
     * the profile key later changes.
     */
    private static String dbKey;

    static {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Does not open anything. When initializeDB has not succeeded it logs to the info file and
     * returns null, so callers must run after a successful initializeDB.
     */
    public static SQLiteDatabase getDatabase(final Context context)
    {
        synchronized(lockDbObject)
        {
            if (database == null)
                FileUtil.log("Database is not initialized. This should not happen due to application initial setup");
            return database;
        }
    }

    /**
     * Passes the source phone's hashCode as the numeric ID argument, so every message from the
     * same sender uses the same number.
     */
    public static void showNotificationFor(final Context context, final ChatMessage model) {
        String sourcePhone = model.sourcePhone;
        NotificationUtil.vibrate(context, true, sourcePhone, model.messageid);
        NotificationUtil.notificationBar(context, model.name, model.getNotificationMessage(), sourcePhone, sourcePhone.hashCode(), true);
    }

    /**
     * Returns null when the profile has no key. Otherwise the native call runs once, and the
     * result is cut to one character shorter than the profile key: with a 32-character profile
     * key, the first 31 characters are kept.
     */
    private static String getDbKey(ProfileModel profile)
    {
        String key = profile.key;
        if (StringUtil.isNullOrWhiteSpace(key)) return null;

        if (StringUtil.isNullOrWhiteSpace(dbKey))
        {
            final int dbKeyLen = profile.key.length();
            dbKey = NowJNI.getDatabaseKey(key);
            dbKey = dbKey.substring(0, dbKeyLen - 1);
        }

        return dbKey;
    }

    /**
     * The flag records that one delete-and-retry has already happened, so a second open failure is
     * rethrown instead of looping forever.
     */
    private static boolean dbReset(Context context)
    {
        return PrefUtil.getPreferences(context).getBoolean(DB_RESET_KEY, false);
    }

    private static void setdbReset(Context context, boolean value)
    {
        SharedPreferences prefs = PrefUtil.getPreferences(context);
        // commit() writes synchronously, so the flag is stored before the recursive retry below
        // reads it.
        prefs.edit().putBoolean(DB_RESET_KEY, value).commit();
    }

    /**
     * Opens or creates the encrypted chat database in the Databases storage folder and ensures the
     * ChatMessage table exists. It returns without doing anything when the database is already
     * open or no key can be derived, which leaves the handle null. On the first open failure it
     * deletes the file, sets the reset flag and retries once. The flag is only ever set here, so
     * after one reset, every later failure is rethrown.
     */
    public static void initializeDB(Context context) {

        if (database != null && database.isOpen())
            return;

        ProfileModel profile = ProfileUtil.getProfile(context);

        String password = getDbKey(profile);
        if (StringUtil.isNullOrWhiteSpace(password))
            return;

        File storageDir = UriUtil.getNowStorageDirectory("Databases/");
        String dbFilePath = storageDir + "/" + CHAT_DB_NAME;

        File dbFile = new File(dbFilePath);

        try {
            database = SQLiteDatabase.openOrCreateDatabase(dbFile, password, null);
            createChatMessageTable(database);
        } catch (Exception e) {
            // With the flag already set, the failure goes to the caller instead of wiping the chat
            // history a second time.
            if (dbReset(context)) throw e;

            // try to reset database
            try
            {
                // Delete errors are swallowed; if the file survives, the retry fails again and is
                // rethrown because the flag is set by then.
                dbFile.getCanonicalFile().delete();
            }
            catch (Exception ignored) {}

            setdbReset(context, true);
            initializeDB(context); // retry again with a clean database
        }
    }

    /**
     * Counts sqlite_master rows of type table that have this name; a null name, or a null or
     * closed database, counts as absent.
     */
    private static boolean isTableExists(SQLiteDatabase db, String tableName)
    {
        if (tableName == null || db == null || !db.isOpen()) return false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", tableName});
        if (!cursor.moveToFirst())
        {
            return false;
        }
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Removes every row but keeps the table; failures are printed and not thrown.
     */
    private static void clearChatMessageTable(SQLiteDatabase database)
    {
        try {
            database.delete("ChatMessage", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when the table is missing, and creates the table and a unique index on (MessageID,
     * ContactKey) in one rawExecSQL batch. Errors are printed and swallowed, so initializeDB
     * carries on even if the create failed.
     */
    private static void createChatMessageTable(SQLiteDatabase database) {
        try {
            if (isTableExists(database, "ChatMessage")) return;
            database.rawExecSQL("CREATE TABLE ChatMessage(MessageID TEXT PRIMARY KEY, ContactKey TEXT, Payload TEXT);" +
                "CREATE UNIQUE INDEX ChatMessage_Idx ON ChatMessage(MessageID, ContactKey);");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // doubles single quotes so the value can be embedded in an SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds one INSERT OR REPLACE statement whose third column is the whole message serialized by
     * Gson. Because MessageID is the primary key, saving a message again overwrites its earlier
     * row. The JSON is appended after the format call rather than passed as a placeholder. Each
     * value is quote-escaped, for example it's becomes it''s inside the literal.
     */
    private static String generateSQLFor(ChatMessage chatMessage, String contactKey)
    {
        String format = "INSERT OR REPLACE INTO ChatMessage VALUES ('{0}', '{1}', '";
        String sql = StringHelper.format(format, escapeSql(chatMessage.messageid), escapeSql(contactKey));
        String value = escapeSql(HttpUtil.gson.toJson(chatMessage));
        sql += value + "');";
        return sql;
    }

    /**
     * Each statement ends in a semicolon so several can be joined into one batch string.
     */
    private static String generateSQLDeleteFor(String messageID) {
        return StringHelper.format("DELETE FROM ChatMessage WHERE MessageID = '{0}';", escapeSql(messageID));
    }

    /**
     * Posted to the handler, so it runs after any writes that were queued earlier.
     */
    public static void deleteAllMessages(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String sql = "DELETE FROM ChatMessage;";
                getDatabase(context).rawExecSQL(sql);
            }
        });
    }

    /**
     * Saves one message under the contact's key. Because the work is posted, the message is
     * serialized as it is when the job runs, not as it is at call time.
     */
    public static void commit(final Context context, final ChatMessage chatMessage, final ContactModel contact) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String sql = generateSQLFor(chatMessage, contact.key);
                getDatabase(context).rawExecSQL(sql);
            }
        });
    }

    /**
     * Downloads only Media messages, and only when the profile allows file downloads. In every
     * other case the callback still runs with null, so callers continue without a Uri.
     */
    private static void downloadContentIfNeededAsync(final Context context, final ChatMessage chatMessage, final PSBCallback<Uri> callback) {
        if (chatMessage.getMessageType() == ChatMessage.ChatMessageType.Media && ProfileUtil.canDownloadFiles(context))
            downloadContentAsync(context, chatMessage, callback);
        else if (callback != null)
            callback.execute(null);
    }

    /**
     * Content that is already downloaded or has no remote URI calls back with null. Otherwise the
     * content is marked downloaded and its localUri is stored before the callback gets the Uri, so
     * a later commit saves the local copy.
     */
    public static void downloadContentAsync(final Context context, final ChatMessage chatMessage, final PSBCallback<Uri> callback) {
        final ChatMessageContent content = chatMessage.getContent();
        if (!content.downloaded && !StringUtil.isNullOrWhiteSpace(content.uri)) {
            HttpUtil.downloadFileAsync(context, content.name, content.uri, content.ext, contentTypeToString(content.contentType), content.size.intValue(), true,
                    new HttpUtil.HttpRequestCallback<Uri>() {
                        public void execute(Uri uri) {
                            content.downloaded = true;
                            content.localUri = uri.toString();
                            if (callback != null) callback.execute(uri);
                        }
                    });
        } else if (callback != null) {
            callback.execute(null);
        }
    }

    /**
     * Maps the content type to the category name given to the download; any type not listed, null
     * included, becomes Files.
     */
    private static String contentTypeToString(ChatMessageContent.ChatMessageContentType contentType) {
        return contentType == ChatMessageContent.ChatMessageContentType.Image ? "Images" :
                contentType == ChatMessageContent.ChatMessageContentType.Sticker ? "Stickers" :
                        contentType == ChatMessageContent.ChatMessageContentType.Audio ? "Audios" :
                                contentType == ChatMessageContent.ChatMessageContentType.Video ? "Videos" :
                                        contentType == ChatMessageContent.ChatMessageContentType.Document ? "Documents" :
                                                contentType == ChatMessageContent.ChatMessageContentType.Other ? "Others" : "Files";
    }

    /**
     * A null sender falls back to the profile key, and a null target falls back to profile.
     */
    public static void uploadContent(Context context, Uri localUri, String from, String to, HttpUtil.FileUploadCallback callback) {
        ProfileModel profile = ProfileUtil.getProfile(context);
        HttpUtil.uploadFile(context, localUri, from == null ? profile.key : from, to == null ? "profile" : to, callback);
    }

    /**
     * Turns a group membership event into one system message per listed member and rebuilds the
     * group's member list. None members are kept without a message. Join and Owner members get a
     * message, are kept and are reset to None. Remove and any other state get a message but are
     * dropped from the list. With an empty list, nothing is changed at all.
     */
    public static void addGroupChatMessages(Context context, GroupChatMessage model, ArrayList<ContactInfo> contactKeys) {
        if (contactKeys.size() >= 1) {
            ProfileModel profile = ProfileUtil.getProfile(context);
            ContactModel group = GroupChatModel.get(context, model.key);
            final ArrayList<ContactInfo> contacts = new ArrayList<>();
            for (final ContactInfo contact : contactKeys) {
                final String message;
                if (contact.state == ContactInfo.ContactState.None) {
                    contacts.add(contact);
                    continue;
                } else if (contact.state == ContactState.Owner)
                    message = StringHelper.format(context.getString(R.string.app_group_chat_newly_assigned_owner_message), model.source.name);
                else if (contact.state == ContactState.Remove)
                    message = StringHelper.format(context.getString(R.string.app_group_chat_remove_notification_specific), model.source.name, contact.name);
                else if (contact.state == ContactState.Join)
                    message = StringHelper.format(context.getString(profile.key.equals(contact.key) ? R.string.app_group_chat_join_notification_you : R.string.app_group_chat_join_notification),
                            profile.key.equals(contact.key) ? model.source.name : contact.name);
                else
                    message = StringHelper.format(context.getString(R.string.app_group_chat_leave_notification), contact.name);

                // Only Join and Owner members stay in the new member list, stored with state None.
                if (contact.state == ContactState.Join || contact.state == ContactState.Owner) {
                    contact.state = ContactState.None;
                    contacts.add(contact);
                }

                final ChatMessage chatMessage = new ChatMessage();
                chatMessage.contactKeys = model.contactKeys;
                chatMessage.bubbleType = ChatBubbleType.Completed;
                // Joins the gpc prefix, the member key and a random UUID so that system messages
                // get distinct IDs and do not overwrite each other's rows.
                chatMessage.messageid = "gpc" + contact.key + UUID.randomUUID().toString();
                chatMessage.message = message;
                chatMessage.date = new Date();
                chatMessage.completed = true;
                chatMessage.name = model.name;
                // The source is the group key, so updateChatHistory resolves the group contact and
                // not a person.
                chatMessage.sourcePhone = model.key;
                chatMessage.targetPhone = contact.key;

                updateChatHistory(context, model.key, chatMessage, ChatActivity.getChatActivity());
            }

            // update group chat
            group.contacts = contacts;
            GroupChatModel.addOrUpdate(context, group);
            ConversationModel.addOrUpdate(context, group);
            ConversationModel.save(context);
        }
    }

    /**
     * Creates a local group only when its owner is not blocked and no group with that key exists
     * yet, so a repeated create event is ignored. After the group and its conversation are saved,
     * it adds the membership messages. If the main screen exists, it also refreshes that screen's
     * group count and opens the new chat.
     */
    public static void createGroupChat(Context context, ProfileModel profile, GroupChatMessage model) {
        if (!profile.blockedContacts.contains(model.ownerKey)) {
            ContactModel group = GroupChatModel.get(context, model.key);
            if (group == null) {
                MainActivity mainActivity = ChatActivity.getMainActivity();
                boolean appIsRunning = mainActivity != null;
                group = new ContactModel();
                group.name = model.name;
                group.key = model.key;
                group.avatar = model.avatar;
                group.added = true;
                group.pending = false;
                group.contacts = model.contactKeys;
                group.ownerKey = model.ownerKey;
                group.ownerName = model.ownerName;
                group.createDate = model.createDate;
                group.rightExtraText = "";
                group.extraText = "";
                group.isgroupchat = true;
                GroupChatModel.addOrUpdate(context, group);
                if (appIsRunning)
                    mainActivity.updateGroupChatCount();
                ConversationModel.addOrUpdate(context, group);
                ConversationModel.save(context);
                ConversationModel.refresh();
                addGroupChatMessages(context, model, model.contactKeys);
                if (appIsRunning)
                    ContactUtil.launchChat(mainActivity, group);
            }
        }
    }

    /**
     * Handles one received message after contact references are refreshed, and drops it if no
     * contact matches the source key. If the given chat screen shows that same contact, that
     * screen's contact object is changed. Otherwise a deep copy is changed and given the
     * new-message drawable. After any media download, it updates the conversation and badge,
     * commits the row and shows a notification unless that chat is in front.
     */
    public static void updateChatHistory(final Context context, final String sourcePhone, final ChatMessage chatMessage, final ChatActivity activity) {
        ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback() {
            public void execute(ArrayList<ContactModel> contacts) {

                ContactModel contact = ContactUtil.getContactByKey(context, sourcePhone);
                if (contact != null) {
                    if (contact.anonymous)
                        contact.added = false;

                    // Group messages keep the name they arrived with; one-to-one messages take the
                    // stored contact name.
                    if (!chatMessage.isGroupChat())
                        chatMessage.name = contact.name;

                    contact = contact.deepClone();
                    ContactModel selectedContact = activity != null ? activity.getContact() : null;
                    // When activity is non-null, its getContact() must also be non-null, because
                    // its key is read directly.
                    final boolean chatActivitySameAsContact = activity != null && contact.key.equals(selectedContact.key);
                    final ContactModel model = chatActivitySameAsContact ? selectedContact : contact;
                    chatMessage.bubbleType = ChatBubbleType.Received;
                    chatMessage.other = true;
                    // Passes -1 instead of the new-message drawable when the open chat is this
                    // contact.
                    chatMessage.modifyContact(model, activity != null && chatActivitySameAsContact ? -1 : R.drawable.new_message);

                    downloadContentIfNeededAsync(context, chatMessage, new PSBCallback<Uri>() {
                        public void execute(Uri localUri) {

                            ConversationModel.addOrUpdate(context, model);
                            model.extraImageSize = 16;
                            ConversationModel.refreshBadgeCount(context);

                            // The open chat shows the message at once, but this path commits the
                            // row only when the app is not visible.
                            if (activity != null && chatActivitySameAsContact) {
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        activity.setContact(model);
                                        activity.updateReceivedMessage(chatMessage);
                                        if (!PrefUtil.getActivityVisible())
                                            commit(context, chatMessage, model);
                                    }
                                });
                            } else {
                                commit(context, chatMessage, model);
                            }

                            // With no chat screen given, the group and the conversation list are
                            // saved and refreshed here.
                            if (activity == null) {
                                if (model.isgroupchat)
                                    GroupChatModel.addOrUpdate(context, model);
                                ConversationModel.save(context);
                                ConversationModel.refresh();
                            }

                            final String currentActivity = MainApplication.getCurrentActivity();
                            // Simplifies to: the open chat is this contact, the app is visible,
                            // and the current activity is MainActivity or ChatActivity. With the
                            // app in the background, another screen in front or no chat screen
                            // given, the notification is shown.
                            final boolean chatActivityForeground = activity != null && chatActivitySameAsContact && PrefUtil.getActivityVisible() && (!PrefUtil.getActivityVisible() || currentActivity.equalsIgnoreCase("MainActivity") || currentActivity.equalsIgnoreCase("ChatActivity"));

                            if (!chatActivityForeground)
                                ChatMessageUtil.showNotificationFor(context, chatMessage);
                        }
                    });
                }
            }
        });
    }

    /**
     * Handles a launching intent. An image share (one or many) closes any open chat, opens the
     * contact picker in share mode with the file paths, and stops there. Other intents cancel the
     * notification with the given contactID and, when a contactKey is present, open a view-only
     * copy of that contact's chat.
     */
    public static void loadChatMessage(final Context context, Intent intent) {
        if (intent != null) {
            final String contactKey = intent.getStringExtra("contactKey");
            final int contactID = intent.getIntExtra("contactID", -1);
            final String action = intent.getAction();
            final String type = intent.getType();

            if (type != null && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) && type.startsWith("image/")) {

                Uri imageUri;
                boolean multiple = Intent.ACTION_SEND_MULTIPLE.equals(action);
                ArrayList<String> imageUris = new ArrayList<>();

                if (Intent.ACTION_SEND.equals(action)) {
                    imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (imageUri != null)
                        imageUris.add(UriUtil.getPath(context, imageUri));
                } else if (multiple) {
                    ArrayList<Uri> imageUriList;
                    imageUriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (imageUriList != null) {
                        for (Uri uri : imageUriList) {
                            imageUris.add(UriUtil.getPath(context, uri));
                        }
                    }
                }

                // A share whose stream extras are missing does nothing, but still returns below
                // without reaching the contact handling.
                if (imageUris.size() > 0) {
                    if (ChatActivity.getChatActivity() != null)
                        ChatActivity.getChatActivity().finish();
                    Intent contactIntent = new Intent(context, ContactActivity.class);
                    contactIntent.putExtra("shareContentMode", true);
                    contactIntent.putStringArrayListExtra("imageUris", imageUris);
                    context.startActivity(contactIntent);
                }
                return;
            }

            // contactID defaults to -1, so only intents that carry an ID cancel a notification.
            if (contactID > -1) {
                NotificationManager mNotifyMgr =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyMgr.cancel(contactID);
            }

            if (!StringUtil.isNullOrWhiteSpace(contactKey))
                ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback() {
                    public void execute(ArrayList<ContactModel> contacts) {
                        ContactModel contact = ContactUtil.getContactByKey(context, contactKey);
                        if (contact != null) {
                            // The deep copy keeps the contact returned by getContactByKey from
                            // being changed; only the copy is stored and launched.
                            contact = contact.deepClone();
                            contact.viewOnly = true;
                            contact.extraImage = -1;
                            ConversationModel.addOrUpdate(context, contact);
                            ConversationModel.refreshBadgeCount(context);
                            if (ChatActivity.getChatActivity() != null)
                                ChatActivity.getChatActivity().finish();
                            ContactUtil.launchChat(context, contact);
                        }
                    }
                });
        }
    }

    /**
     * Builds the DELETE before posting, then runs it in a transaction on the handler. A failure is
     * swallowed and rolled back, because setTransactionSuccessful is never reached.
     */
    public static void deleteContactMessages(Context context, String contactKey) {
        final String sql = StringHelper.format("DELETE FROM ChatMessage WHERE ContactKey = '{0}';", escapeSql(contactKey));
        handler.post(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase database = getDatabase(context);
                database.beginTransaction();
                try {
                    database.rawExecSQL(sql);
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // ignore
                } finally {
                    database.endTransaction();
                }
            }
        });
    }

    /**
     * Writes a chat's pending deletions and messages in one transaction after contact references
     * are refreshed. Settings are read at call time, but the batch runs later on the handler.
     * Nothing is written if no contact matches the key. commitAndClear empties the manager only
     * after a successful batch, so a failed batch leaves the messages in memory.
     */
    public static void commit(final Context context, final ChatMessageManager chatMessageManager, final boolean commitAndClear) {
        final String contactKey = chatMessageManager.getContactKey();
        final ChatSettings settings = ChatSettings.getSettings(context, contactKey);
        ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback() {
            public void execute(ArrayList<ContactModel> contacts) {

                final ContactModel contact = ContactUtil.getContactByKey(context, contactKey);
                if (contact != null) {
                    // In-progress own messages are saved only for added contacts whose chat
                    // settings are realtime.
                    final boolean shouldExportMessage = contact.added && settings.realtime;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            SQLiteDatabase database = getDatabase(context);
                            database.beginTransaction();

                            try {
                                StringBuilder sql = new StringBuilder();
                                ArrayList<ChatMessage> messages = chatMessageManager.getMessages();
                                HashSet<String> deletedMessages = chatMessageManager.getDeletedMessages();
                                // Deletes come first in the batch, so an ID that is both deleted
                                // and still in the list ends up re-inserted.
                                for (String deletedMessageID : deletedMessages)
                                    sql.append(generateSQLDeleteFor(deletedMessageID));
                                for (ChatMessage chatMessage : messages) {

                                    if (!chatMessage.other) {
                                        // Only the user's own messages are adjusted here. An
                                        // InProgress one is skipped unless the contact is added
                                        // and the chat's own setting is realtime. Every other
                                        // own message except TextMessage is saved as Completed,
                                        // and that change also lands on the in-memory message.
                                        if (chatMessage.bubbleType == ChatBubbleType.InProgress && !shouldExportMessage) {
                                            continue;
                                        } else if (chatMessage.bubbleType != ChatBubbleType.TextMessage) {
                                            chatMessage.bubbleType = ChatBubbleType.Completed;
                                        }
                                    }

                                    sql.append(generateSQLFor(chatMessage, contactKey));
                                }
                                // All statements go in one call. If any statement fails, the
                                // exception skips setTransactionSuccessful and the whole batch is
                                // rolled back.
                                database.rawExecSQL(sql.toString());
                                database.setTransactionSuccessful();
                                if (commitAndClear)
                                    chatMessageManager.clear();
                            } catch (Exception e) {
                                //ignore
                            } finally {
                                database.endTransaction();
                            }
                        }
                    });
                }
            }
        });
    }
}
