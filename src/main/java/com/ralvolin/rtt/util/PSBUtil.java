/*
 * Wraps the PSB publish/subscribe library to carry chat traffic between devices. Each topic name
 * is a fixed prefix plus a phone or profile key, so a client listens on prefix plus its own key
 * and a sender publishes on prefix plus the target's key. initialize configures the connector,
 * subscribes for the current profile and keeps the hosting NowService for sendServiceMessage.
 * Incoming handlers drop messages whose target differs from the key they arrived on, skip blocked
 * senders and send an intercept notice when that key is an older one. They then update the stored
 * models and any open screens.
 */
package com.ralvolin.rtt.util;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.ContactActivity;
import com.ralvolin.rtt.GroupDetailActivity;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.NowService;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.AcceptContactNotification;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatPresence;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactRemoved;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.GroupChatMessage;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.InterceptMessage;
import com.ralvolin.rtt.model.ProfileModel;
import com.miterix.psb.Connector;
import com.miterix.psb.ConnectorCallback;
import com.miterix.psb.ConnectorRequestQueuedCallback;
import com.miterix.psb.PSB;
import com.miterix.psb.PSBCallback;
import com.miterix.psb.StringHelper;
import com.miterix.psb.Transport;
import com.miterix.psb.WebsocketConnector;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

public class PSBUtil
{
    private final static String NOW_WEB_KEY = "_Web";

    /**
     * Targets that have already been sent an accept notification in this process; entries are only
     * ever added, so each target is notified at most once until the process restarts.
     */
    private static HashSet<String> sentNotifications = new HashSet<String>();

    /**
     * Assigned at the end of initialize; until then sendServiceMessage does nothing.
     */
    private static NowService mNowService = null;

    /**
     * Installs the callback the Connector runs when it queues a request, then subscribes for the
     * profile loaded here.
     */
    private static void setupSubscriptions(final Context context)
    {
        final ProfileModel profile = ProfileUtil.getProfile(context);

        Connector.setRequestQueuedCallback(new ConnectorRequestQueuedCallback()
        {
            @Override
            public void execute()
            {
                ChatActivity activity = ChatActivity.getChatActivity();

                // The failure notice is posted only when no chat screen is open.
                if(activity == null)
                {
                    NotificationUtil.notify(context, context.getString(R.string.app_psb_server_failed));
                }
            }
        });

        createSubscriptions(context, profile);
    }

    /**
     * Closes the websocket, drops the subscriptions for the old keys and resubscribes only from
     * the completion callback. If there are no old keys, the counter in deleteSubscriptions starts
     * at zero and is never decremented to zero, so createSubscriptions is not called.
     */
    public static void refreshSubscriptions(final Context context)
    {
        final ProfileModel profile = ProfileUtil.getProfile(context);

        WebsocketConnector.close();

        deleteSubscriptions(context, profile, new ConnectorCallback<Object>()
        {
            public void execute(Object content)
            {
                createSubscriptions(context, profile);
            }
        });
    }

    /**
     * Unsubscribes the intercept topic of profile.key, then removes the four topics for each old
     * key. callback runs once, when the last key's chain completes; for example, with 3 old keys
     * left starts at 3 and the third completion brings it to 0.
     */
    public static void deleteSubscriptions(final Context context, final ProfileModel profile, final ConnectorCallback<Object> callback)
    {
        final ArrayList<String> profileKeys = profile.getOldProfileKeys();
        // AtomicInteger so that decrements from completion callbacks on different threads are not
        // lost.
        final AtomicInteger left = new AtomicInteger(profileKeys.size());

        PSB.unSubscribe("NowInterceptedMessage" + profile.key, new ConnectorCallback<Object>()
        {
            public void execute(Object content)
            {
                //loop and unregister all related subscriptions; callback runs once all of them are gone
                for(String key : profileKeys)
                {
                    unRegisterSubscriptionFor(context, profile, key, new ConnectorCallback<Object>()
                    {
                        public void execute(Object content)
                        {
                            // Only the completion that brings the count to exactly zero calls
                            // back; a null callback is allowed.
                            if(left.decrementAndGet() == 0 && callback != null)
                            {
                                callback.execute(content);
                            }
                        }
                    });
                }

                // Runs as soon as the unsubscribe chains have been started, not after they have
                // completed.
                profile.oldKeys.clear();
            }
        });
    }

    /**
     * The intercept topic is subscribed only for the current profile.key, while the four message
     * topics are subscribed for every key that getProfileKeys returns.
     */
    public static void createSubscriptions(final Context context, final ProfileModel profile)
    {
        PSB.subscribe("NowInterceptedMessage" + profile.key, InterceptMessage.class, new PSBCallback<InterceptMessage>()
        {
            public void execute(InterceptMessage message)
            {
                // A notice is shown only when it is addressed to the current key; a missing sender
                // name is shown as "N/A".
                if(message.targetPhone.equals(profile.key))
                {
                    String name = message.name == null ? "N/A" : message.name;

                    String text = StringHelper.format(context.getString(R.string.app_receiving_message_intercept_notification), name, message.phone);

                    NotificationUtil.notificationBar(context, "System Notification", text, null, NotificationUtil.SYSTEM_NOTIFICATION_ID, true);
                }
            }
        });

        //store subscriptions reference keys

        ArrayList<String> profileKeys = profile.getProfileKeys();

        //loop and register all related subscriptions
        for(String key : profileKeys)
        {
            registerSubscriptionFor(context, profile, key);
        }
    }

    /**
     * Unsubscribes the four topics one after another, each starting in the previous one's
     * completion; callback is handed only to the last, so it signals that all four are gone. The
     * prefixes must match registerSubscriptionFor exactly.
     */
    private static void unRegisterSubscriptionFor(final Context context, final ProfileModel profile, final String profileKey, final ConnectorCallback<Object> callback)
    {
        PSB.unSubscribe("NowSendMessage" + profileKey, new ConnectorCallback<Object>()
        {
            public void execute(Object content)
            {
                PSB.unSubscribe("NowGroupChatUpdateMessage" + profileKey, new ConnectorCallback<Object>()
                {
                    public void execute(Object content)
                    {
                        PSB.unSubscribe("NowStartGroupChatMessage" + profileKey, new ConnectorCallback<Object>()
                        {
                            public void execute(Object content)
                            {
                                PSB.unSubscribe("NowChatPresense" + profileKey, callback);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Subscribes the four per-key topics. Each handler first ignores messages whose targetPhone is
     * not this profileKey, so a payload published on the wrong topic changes nothing.
     */
    private static void registerSubscriptionFor(final Context context, final ProfileModel profile, final String profileKey)
    {
        PSB.subscribe("NowSendMessage" + profileKey, ChatMessage.class, new PSBCallback<ChatMessage>()
        {
            public void execute(ChatMessage message)
            {
                if(message.targetPhone.equals(profileKey))
                {
                    final ChatActivity activity = ChatActivity.getChatActivity();

                    String contactKey = message.sourcePhone;

                    // Senders are matched by sourcePhone against the profile's block list.
                    if(!profile.blockedContacts.contains(contactKey))
                    {
                        //Intercept sending message to its original profile if profile is updated
                        sendInterceptMessageIfNeeded(profileKey, profile);

                        //Simply updated chat message and refresh user interface
                        ChatMessageUtil.updateChatHistory(context, contactKey, message, activity);
                    }
                }
            }
        });

        // Group updates are filtered by the group owner's key. If no local group has message.key,
        // the update is treated as a new group.
        PSB.subscribe("NowGroupChatUpdateMessage" + profileKey, GroupChatMessage.class, new PSBCallback<GroupChatMessage>()
        {
            public void execute(final GroupChatMessage message)
            {
                if(message.targetPhone.equals(profileKey))
                {
                    if(!profile.blockedContacts.contains(message.ownerKey))
                    {
                        //Intercept sending message to its original profile if profile is updated
                        sendInterceptMessageIfNeeded(profileKey, profile);

                        final ContactModel group = GroupChatModel.get(context, message.key);

                        if(group == null)
                        {
                            ChatMessageUtil.createGroupChat(context, profile, message);
                        }
                        else
                        {
                            // Screen references are taken now, before any avatar download, and
                            // then passed along unchanged.
                            final ChatActivity activity = ChatActivity.getChatActivity();
                            final MainActivity mainActivity = ChatActivity.getMainActivity();
                            final GroupDetailActivity groupDetailActivity = GroupDetailActivity.getActivity();

                            //Update group name, owner and avatar size
                            group.name = message.name;
                            group.ownerName = message.ownerName;
                            group.ownerKey = message.ownerKey;
                            group.avatarSize = message.avatarSize;

                            // When the avatar changed, processing waits until the download
                            // finishes, so the group holds the downloaded file's URI; otherwise it
                            // runs at once.
                            if(message.avatarChanged)
                            {
                                //Sync the avatar if changed
                                HttpUtil.downloadFileAsync(context, group.key, message.avatar, "jpeg", "GroupChat", group.avatarSize, true, new HttpUtil.HttpRequestCallback<Uri>()
                                {
                                    public void execute(Uri uri)
                                    {
                                        group.avatar = uri.toString();

                                        processGroupChatUpdate(message, group, activity, mainActivity, groupDetailActivity, profile.key, context);
                                    }
                                });
                            }
                            else
                            {
                                processGroupChatUpdate(message, group, activity, mainActivity, groupDetailActivity, profile.key, context);
                            }
                        }
                    }
                }
            }
        });

        // Group starts have no block-list check; every correctly addressed one creates the group
        // chat.
        PSB.subscribe("NowStartGroupChatMessage" + profileKey, GroupChatMessage.class, new PSBCallback<GroupChatMessage>()
        {
            public void execute(GroupChatMessage message)
            {
                if(message.targetPhone.equals(profileKey))
                {
                    //Intercept sending message to its original profile if profile is updated
                    sendInterceptMessageIfNeeded(profileKey, profile);

                    ChatMessageUtil.createGroupChat(context, profile, message);
                }
            }
        });

        PSB.subscribe("NowChatPresense" + profileKey, ChatPresence.class, new PSBCallback<ChatPresence>()
        {
            public void execute(final ChatPresence presence)
            {
                if(presence.targetPhone.equals(profileKey))
                {
                    if(!profile.blockedContacts.contains(presence.sourcePhone))
                    {
                        //Intercept sending message to its original profile if profile is updated
                        sendInterceptMessageIfNeeded(profileKey, profile);

                        final String sourcePhone = presence.sourcePhone;

                        final ChatActivity activity = ChatActivity.getChatActivity();

                        // oldContact stays null when no chat is open, and isSameAsCurrent is then
                        // false.
                        ContactModel oldContact = activity != null ? activity.getContact() : null;

                        final boolean isSameAsCurrent = activity != null && sourcePhone.equals(oldContact.key);

                        // Reloads contact references and then applies the presence in the
                        // callback. The contact object only has its fields changed in memory,
                        // while the conversation is also stored and saved.
                        ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback()
                        {
                            public void execute(ArrayList<ContactModel> contactList)
                            {
                                final ContactModel contact = ContactUtil.getContactByKey(context, sourcePhone);
                                final ContactModel conversation = ConversationModel.get(context, sourcePhone);

                                if(contact != null)
                                {
                                    contact.active = presence.active;
                                    contact.activeDate = presence.time;
                                }

                                if(conversation != null)
                                {
                                    conversation.active = presence.active;
                                    conversation.activeDate = presence.time;

                                    ConversationModel.addOrUpdate(context, conversation);
                                    ConversationModel.save(context);
                                }

                                // The chat header is refreshed only when the open chat belongs to
                                // the presence's sender.
                                if(activity != null && isSameAsCurrent)
                                {
                                    // updateChatVisibility changes views, so it is posted to the
                                    // activity's UI thread.
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            activity.updateChatVisibility(presence);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Fires only when a message came in on a key other than the current profile.key. For example,
     * with the current key B and a message arriving on old key A, the current name and phone are
     * published on the intercept topic of A.
     */
    private static void sendInterceptMessageIfNeeded(String profileKey, ProfileModel profile)
    {
        if(!profileKey.equals(profile.key))
        {
            sendInterceptMessage(profile, profileKey);
        }
    }

    /**
     * The user counts as removed when any entry in contactKeys has state Remove and a key equal to
     * profileKey. The group's contact list is replaced with the message's list in either case.
     */
    private static void processGroupChatUpdate(GroupChatMessage message, ContactModel group, ChatActivity activity, MainActivity mainActivity, GroupDetailActivity groupDetailActivity, String profileKey, Context context)
    {
        boolean removed = false;

        //Sync the contact keys
        ArrayList<ContactInfo> contactKeys = message.contactKeys;

        for(ContactInfo contactKey : contactKeys)
        {
            ContactInfo.ContactState state = contactKey.state;

            if(state == ContactInfo.ContactState.Remove && contactKey.key.equals(profileKey))
            {
                removed = true;

                break;
            }
        }

        group.contacts = contactKeys;

        if(removed)
        {
            // The notification id is a hash of profileKey, the group key and "removed", so
            // repeated removals from the same group reuse one notification.
            NotificationUtil.notificationBar(context, group.name, StringHelper.format(context.getString(R.string.app_group_chat_remove_notification), message.source.name), group.key, (profileKey + group.key + "removed").hashCode(), true);

            //The current user has been chosen for removal from the group
            ConversationModel.remove(group);

            GroupChatModel.remove(context, group);

            ChatMessageUtil.deleteContactMessages(context, group.key);

            if(activity != null)
            {
                activity.finish();

                // Clearing the local reference makes the setContact block below skip the closed
                // screen.
                activity = null;
            }

            ConversationModel.save(context);
        }

        if(!removed)
        {
            //ChatActivity will not be visible if user as been removed, as such no need to update his chat messages
            ChatMessageUtil.addGroupChatMessages(context, message, contactKeys);
        }

        if(mainActivity != null)
        {
            //Remove the old avatar from cache
            ImageUtil.removeFromCache(ContactUtil.getSecuredAvatar(context, group.avatar));

            ConversationModel.refresh();

            mainActivity.updateGroupChatCount();
        }

        // The open chat is given the updated group only when it is showing this group.
        if(activity != null)
        {
            ContactModel oldContact = activity.getContact();

            //Do not update the chat if it shows a different contact
            if(group.key.equals(oldContact.key))
            {
                activity.setContact(group, true);
            }
        }

        if(groupDetailActivity != null)
        {
            groupDetailActivity.updateGroupChatInfo(group);
        }

        //Refresh the contact if named changed
        ContactActivity contactActivity = ContactActivity.getContactActivity();

        if(contactActivity != null)
        {
            contactActivity.refresh();
        }
    }

    /**
     * Start and update send the same per-member messages and differ only in the topic prefix,
     * which decides whether receivers create the group or update it.
     */
    public static void startGroupChat(final Context context, ContactModel groupChat, final PSBCallback<Object> callback)
    {
        sendGroupChatMessage(context, groupChat, "NowStartGroupChatMessage", callback);
    }

    public static void updateGroupChat(final Context context, ContactModel groupChat, final PSBCallback<Object> callback)
    {
        sendGroupChatMessage(context, groupChat, "NowGroupChatUpdateMessage", callback);
    }

    /**
     * Publishes one message per member on topic plus that member's targetPhone. An empty list
     * calls back at once with null. Otherwise the callback runs once, in the completion for the
     * list's last entry; for example, with 3 members it fires when the third publish completes,
     * which need not be the last one to finish.
     */
    private static void sendGroupChatMessage(final Context context, ContactModel groupChat, String topic, final PSBCallback<Object> callback)
    {
        ArrayList<GroupChatMessage> groupChatMessages = groupChat.getGroupMessages(context);

        if(groupChatMessages.size() < 1)
        {
            if(callback != null)
            {
                callback.execute(null);
            }
        }
        else
        {
            for(GroupChatMessage groupChatMessage : groupChatMessages)
            {
                String targetPhone = groupChatMessage.targetPhone;

                String phoneTopic = topic + targetPhone;

                PSB.publish(phoneTopic, groupChatMessage, new ConnectorCallback<Object>()
                {
                    public void execute(Object obj)
                    {
                        //Call back once, for the last member's message, not once per member
                        if(callback != null && groupChatMessage == groupChatMessages.get(groupChatMessages.size() - 1))
                        {
                            callback.execute(obj);
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Sent without success or error callbacks, so delivery results are not reported.
     */
    public static void sendPresence(boolean active, String sourcePhone, String targetPhone)
    {
        String phoneTopic = "NowChatPresense" + targetPhone;

        ChatPresence presence = new ChatPresence(active, sourcePhone, targetPhone);

        PSB.publish(phoneTopic, presence, null, null);
    }

    public static void sendContactRemoved(String name, String fromPhone, String toPhone)
    {
        String phoneTopic = "NowContactRemovedMessage" + toPhone;

        ContactRemoved contactRemoved = new ContactRemoved(name, fromPhone, toPhone);

        PSB.publish(phoneTopic, contactRemoved, null, null);
    }

    public static void sendInterceptMessage(ProfileModel profile, String toPhone)
    {
        String phoneTopic = "NowInterceptedMessage" + toPhone;

        InterceptMessage intercept = new InterceptMessage();
        intercept.name = profile.name;
        intercept.phone = profile.phone;
        intercept.targetPhone = toPhone;

        PSB.publish(phoneTopic, intercept, null, null);
    }

    /**
     * Sends one copy to every distinct phone: message.targetPhone plus all of target.phones, with
     * duplicates merged by the HashSet. For example, targetPhone A with phones [A, B] gives two
     * publishes. success and error are passed to every publish, so they can run once per phone.
     */
    public static void sendMessage(ContactModel target, ChatMessage message, ConnectorCallback<Object> success, ConnectorCallback<Object> error)
    {
        HashSet<String> targetPhones = new HashSet<String>();

        targetPhones.add(message.targetPhone);

        if(target.phones != null)
        {
            for(String phone : target.phones)
            {
                targetPhones.add(phone);
            }
        }

        for(String phone : targetPhones)
        {
            String phoneTopic = "NowSendMessage" + phone;

            // Each copy is a deep clone, so setting targetPhone for one copy leaves the other
            // copies and the caller's message unchanged.
            ChatMessage cloneMessage = message.deepClone();

            // Receivers drop messages whose targetPhone differs from the key they subscribed with,
            // so each copy carries its own phone.
            cloneMessage.targetPhone = phone;

            PSB.publish(phoneTopic, cloneMessage, success, error);
        }
    }

    public static void sendAcceptNotification(Context context, String targetPhone)
    {
        ProfileModel profile = ProfileUtil.getProfile(context);

        String sourcePhone = profile.key;

        // The sender key is the current profile's key; a target already in sentNotifications is
        // skipped.
        if(!sentNotifications.contains(targetPhone))
        {
            AcceptContactNotification msg = new AcceptContactNotification(targetPhone, sourcePhone);

            PSB.publish("NowContactAccepted" + targetPhone, msg);

            //Remember the contact so the notification is sent only once
            sentNotifications.add(targetPhone);
        }
    }

    /**
     * Each key goes through the single-target method, so keys already notified are skipped.
     */
    public static void sendAcceptNotification(Context context, ArrayList<String> contactKeys)
    {
        for(String phone : contactKeys)
        {
            sendAcceptNotification(context, phone);
        }
    }

    //Configure PSB connector to correctly send and subscribe to messages
    public static void setup(Context context)
    {
        //Server host, ports and https come from the rtt.server.* settings, these values by default
        String endPoint = System.getProperty("rtt.server.host", "msgnode.example");
        // Port and host are read from system properties, falling back to the literal defaults.
        String endPointPort = System.getProperty("rtt.server.port", "8080");

        // The queue host and port are fixed, not read from properties.
        String queueEndPoint = "203.0.113.10";
        String queuePort = "6670";

        PSB.setContext(context);
        PSB.setDurable(true);
        PSB.setTransportType(Transport.Redis);
        PSB.setWebsocketPort(System.getProperty("rtt.server.wsPort", "443"));
        PSB.setLogging(false);
        // Durable delivery over the Redis transport, with logging off and up to 10 retries.
        PSB.setRetryCount(10);

        // Any exception while loading the profile leaves the user name unset and setup carries on.
        try
        {
            final ProfileModel profile = ProfileUtil.getProfile(context);

            PSB.setUserName(profile.key);
        }
        catch(Exception ex){
        }

        PSB.setEndpointAddress(StringHelper.format("http{0}://{1}:{2}/ESB/", System.getProperty("rtt.server.secure", "s"), endPoint, endPointPort));
        PSB.setTransportAddress(StringHelper.format("endpoint://guest:PASSWORD_PLACEHOLDER@{0}:{1}/1/", queueEndPoint, queuePort));
        // The client token comes from HttpUtil for this context.
        PSB.setClientToken(HttpUtil.getClientToken(context));
    }

    /**
     * Sends a bare Message whose what is msgID through the service's Messenger. It does nothing
     * before initialize, and a RemoteException is only printed.
     */
    public static void sendServiceMessage(int msgID)
    {
        if(mNowService != null)
        {
            Messenger serviceMessenger = mNowService.getMessenger();

            Message msg = Message.obtain(null, msgID);

            try
            {
                serviceMessenger.send(msg);
            }
            catch(RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    //Configure PSB, subscribe to the profile's topics and keep the service reference
    public static void initialize(Context context)
    {
        // setup runs first, so addresses, user name and token are set before any subscription is
        // made.
        setup(context);

        setupSubscriptions(context);

        // The cast requires the context to be a NowService; any other context throws
        // ClassCastException after the subscriptions have already been made.
        mNowService = (NowService)context;
    }
}
