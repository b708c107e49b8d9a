/*
 * Keeps the chat's message list for a ListView, merges each new or changed message into the
 * bubbles already shown, sends the user's own messages, and binds every bubble to one of nine row
 * layouts. The list the ListView reads is chatMessageList, through getCount and getItem; the base
 * ArrayAdapter list is kept in step through super.add and super.remove, which also raise the
 * change notifications. add(obj, send) decides whether an update fills the newest in-progress
 * draft, replaces a bubble found by id, or becomes a new row, and then sends through PSBUtil, or
 * by SMS in text mode. remove(int) frees a bubble's audio player, deletes the local file of a
 * deleted received attachment and refreshes the conversation's last-message summary. getView
 * caches its costly objects on each ChatMessage (media player, GIF drawable, generated bitmap), so
 * rebinding a recycled row reuses them rather than rebuilding them.
 */
package com.ralvolin.rtt.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.model.ChatMessage;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ContactInfo;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContentFileInfo;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.Emoji;
import com.ralvolin.rtt.model.IUrlContentProvider;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.model.UrlContentProvider;
import com.ralvolin.rtt.util.AudioUtil;
import com.ralvolin.rtt.util.ChatMessageUtil;
import com.ralvolin.rtt.util.ColorUtil;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.StringUtil;
import com.ralvolin.rtt.util.UriUtil;
import com.miterix.psb.ConnectorCallback;
import com.miterix.psb.PSBCallback;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Extends ArrayAdapter but overrides getCount and getItem, so the base class's own list only
 * matters for its notifications and for the remove(Object) call.
 */
public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    /**
     * The rows the ListView shows, oldest first. Pending messages are kept here but are left out
     * by getMessages.
     */
    private ArrayList<ChatMessage> chatMessageList = new ArrayList<>();
    /**
     * Cast from the constructor's context, so building this adapter with any context other than a
     * ChatActivity throws ClassCastException.
     */
    private ChatActivity chatActivity;
    /**
     * Read once at construction. Its key is compared with each group member's key so that group
     * sends skip the user's own entry.
     */
    private ProfileModel profile;
    /**
     * Decoded once and drawn over the centre of every generated video thumbnail.
     */
    private Bitmap mPlayBitmap;

    /**
     * Screen density, used to turn dp into pixels for the thumbnail box and the duration text. At
     * density 2.0 the 300x400 dp box is 600x800 px and the 14 dp text is 28 px.
     */
    private float scale;

    public ChatMessageAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);

        chatActivity = (ChatActivity) context;
        profile = chatActivity.getProfile();
        mPlayBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_play_circle_outline_white_48dp);

        scale = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Text mode goes to SMS. Otherwise the message goes over PSBUtil, once per other member in a
     * group or once to the chat contact. The callbacks refresh the list only when the error flag
     * actually changes from its value before the send.
     */
    private void sendMessage(final ChatMessage message) {
        if (!chatActivity.isTextMode()) {
            // A snapshot taken before sending. Example: a message that had errored and now
            // succeeds clears the flag and redraws. One that was fine and succeeds again changes
            // nothing and skips the UI refresh.
            final boolean errored = message.errored;
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Rebinding redraws the bubble's red error icon or its single tick from
                    // message.errored.
                    ChatMessageAdapter.this.notifyDataSetChanged();
                }
            };

            // For a group, one clone is made and its targetPhone is set to each recipient in turn
            // before each PSBUtil call.
            if (message.isGroupChat()) {
                ChatMessage chatMessage = message.deepClone();
                for (ContactInfo info : message.contactKeys) {
                    // The user's own profile key is also in contactKeys. Skipping it avoids
                    // sending the message back to the user.
                    if (!profile.key.equals(info.key)) {
                        chatMessage.targetPhone = info.key;
                        ConnectorCallback<Object> psbCallback = new ConnectorCallback<Object>() {
                            @Override
                            public void execute(Object value) {
                                // The callbacks set the flag on the original message, not on the
                                // clone, because the original is the object the list shows. With
                                // several recipients, whichever callback runs last decides the
                                // final flag.
                                message.errored = false;

                                if (errored) {
                                    // The callbacks may run off the UI thread, so the list refresh
                                    // is posted to the activity's UI thread.
                                    chatActivity.runOnUiThread(runnable);
                                }
                            }
                        };

                        ConnectorCallback<Object> psbError = new ConnectorCallback<Object>() {
                            @Override
                            public void execute(Object value) {
                                message.errored = true;
                                if (!errored) {
                                    chatActivity.runOnUiThread(runnable);
                                }
                            }
                        };

                        // The chat's contact is passed along with the per-recipient clone for
                        // every member.
                        PSBUtil.sendMessage(chatActivity.getContact(), chatMessage, psbCallback, psbError);
                    }
                }
            } else {
                // A one-to-one chat sends the shown message itself. It uses the same success and
                // error rules as the group path.
                PSBUtil.sendMessage(chatActivity.getContact(), message, new ConnectorCallback<Object>() {
                    @Override
                    public void execute(Object value) {
                        message.errored = false;

                        if (errored) {
                            chatActivity.runOnUiThread(runnable);
                        }
                    }
                }, new ConnectorCallback<Object>() {
                    @Override
                    public void execute(Object value) {
                        message.errored = true;
                        if (!errored) {
                            chatActivity.runOnUiThread(runnable);
                        }
                    }
                });
            }
        } else {
            // Text mode skips PSBUtil entirely and sends only the target phone and the text.
            sendTextMessage(message);
        }
    }

    @Override
    public void addAll(Collection<? extends ChatMessage> collection) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (ChatMessage m : collection) {
            boolean add = true;
            // Text messages, and media not yet downloaded, are always kept.
            if (m.getMessageType() == ChatMessage.ChatMessageType.Media) {
                ChatMessageContent content = m.getContent();
                if (content.downloaded) {
                    // localUri is a file Uri (as downloads store it) or a plain file path.
                    File f = new File(Uri.parse(content.localUri).getPath());
                    // A received file that was downloaded and later removed from storage is
                    // dropped, so it does not show as a broken bubble.
                    if (!f.exists()) {
                        add = false;
                    }
                }
            }

            if (add) {
                messages.add(m);
            }
        }

        chatMessageList.addAll(messages);
    }

    private void sendTextMessage(ChatMessage message) {
        // Only the text and target phone are sent, so any attachments are not included in the SMS.
        ContactUtil.sendSMS(message.getTargetPhone(), message.getMessage());
    }

    @Override
    public void add(ChatMessage object) {
        // The single-argument form always asks to send. In realtime mode, add(obj, true) decides
        // whether a send really happens.
        add(object, true);
    }

    @Override
    public boolean isEnabled(int position) {
        ChatMessage message = chatMessageList.get(position);
        return (message.bubbleType != ChatMessage.ChatBubbleType.InProgress);
    }

    /**
     * Merges one update into the list. The user's own updates fill the newest in-progress draft,
     * or a bubble found by id. Received updates replace or delete the bubble with the same id.
     * Anything that matched nothing becomes a new row, except a blank text message, which is
     * ignored. The send argument only applies in the TextMessage and in-progress branches; the
     * Completed branch applies its own send rule.
     */
    public void add(ChatMessage obj, boolean send) {
        // Draft and completion updates are only sent while the chat is realtime. A TextMessage
        // bubble keeps the caller's send flag.
        if (obj.bubbleType != ChatMessage.ChatBubbleType.TextMessage) {
            // in-progress, completed
            send = (send && chatActivity.isRealtime());
        }

        ChatMessageSearch msgSearch;

        // The user's own message; received ones go to the else branch.
        if (!obj.other) {
            // The newest in-progress bubble, searched from the end. The search looks only at
            // bubble type, not at who sent the bubble.
            msgSearch = getInProgress();
            // A text message turns the newest draft into a text bubble. With no draft, msgSearch
            // stays null and obj is appended below unsent, unless its text is blank.
            if (obj.bubbleType == ChatMessage.ChatBubbleType.TextMessage) {
                if (msgSearch != null) {
                    ChatMessage msg = msgSearch.message;
                    msg.message = obj.message;
                    // obj takes the draft's id, so later updates that look obj up by id reach the
                    // merged bubble.
                    obj.messageid = msg.messageid;
                    msg.bubbleType = obj.bubbleType;
                    msg.isSMS = obj.isSMS;

                    if (send) {
                        sendMessage(msg);
                    }
                }
            } else if (obj.bubbleType == ChatMessage.ChatBubbleType.Completed) {
                // A completed message whose id is known (a delete, media, a finished draft) goes by
                // its id. Only a new text message closes the newest in-progress bubble.
                if (msgSearch != null && getMessageById(obj.messageid) == null && obj.getMessageType() == ChatMessage.ChatMessageType.Message) {
                    // The draft keeps its object, position and id. It takes the completed text,
                    // contents, recipients and pending flag.
                    ChatMessage msg = msgSearch.message;
                    msg.message = obj.message;
                    obj.messageid = msg.messageid;
                    msg.contents = obj.contents;
                    msg.contactKeys = obj.contactKeys;
                    msg.bubbleType = ChatMessage.ChatBubbleType.Completed;
                    msg.pending = obj.pending;

                    // A delete marks the bubble and takes it out of both lists. remove also
                    // refreshes the conversation summary.
                    if (obj.isDelete()) {
                        msg.deleted = true;
                        remove(msgSearch.index);
                    }

                    // In realtime mode a plain text completion is not resent here. It is sent when
                    // it is a delete or media, or when the chat is neither realtime nor in text
                    // mode.
                    if (msg.deleted || obj.getMessageType() == ChatMessage.ChatMessageType.Media || (!chatActivity.isRealtime() && !chatActivity.isTextMode())) {
                        sendMessage(msg);
                    }
                } else {
                    // Completions that are already known by id, or that are not plain text, are
                    // matched by id instead of by draft.
                    msgSearch = getMessageById(obj.messageid);
                    if (msgSearch != null) {
                        ChatMessage msg = msgSearch.message;
                        msg.message = obj.message;
                        obj.messageid = msg.messageid;
                        msg.contents = obj.contents;
                        msg.contactKeys = obj.contactKeys;
                        msg.bubbleType = ChatMessage.ChatBubbleType.Completed;
                        msg.pending = obj.pending;

                        if (obj.isDelete()) {
                            msg.deleted = true;
                            remove(msgSearch.index);
                        }

                        // Same sending rule as for a matched draft, applied to the bubble found by
                        // id.
                        if (msg.deleted || obj.getMessageType() == ChatMessage.ChatMessageType.Media || (!chatActivity.isRealtime() && !chatActivity.isTextMode())) {
                            sendMessage(msg);
                        }
                    } else {
                        // A completion with no match: only a new, non-pending media message
                        // outside text mode is sent. It is then appended below, and a delete is
                        // left out of chatMessageList.
                        if (!obj.isDelete() && !obj.pending && obj.getMessageType() == ChatMessage.ChatMessageType.Media && !chatActivity.isTextMode()) {
                            sendMessage(obj);
                        }
                    }
                }
            } else {
                // Any other bubble type, such as a draft update, overwrites every shown field of
                // the newest draft in place.
                if (msgSearch != null) {
                    ChatMessage msg = msgSearch.message;
                    ChatMessage.ChatMessageType objMessageType = obj.getMessageType();

                    msg.message = obj.getMessage();
                    msg.contents = obj.contents;
                    msg.date = obj.date;
                    msg.deleted = obj.deleted;
                    msg.completed = obj.completed;
                    msg.bubbleType = obj.bubbleType;
                    msg.name = obj.name;
                    msg.isSMS = obj.isSMS;
                    msg.contactKeys = obj.contactKeys;
                    msg.pending = obj.pending;
                    // The incoming update adopts the draft's id, so one draft keeps a single id
                    // across every keystroke.
                    obj.messageid = msg.messageid;

                    // A draft survives only if it has non-blank text or is media. Example: if the
                    // user erases everything typed, the draft is marked deleted, sent (if send is
                    // on) so the receiver drops it, then removed locally.
                    if ((objMessageType == ChatMessage.ChatMessageType.Message && !StringUtil.isNullOrWhiteSpace(obj.message)) || (objMessageType == ChatMessage.ChatMessageType.Media)) {
                        // Puts the updated draft back at the same index in chatMessageList.
                        chatMessageList.set(msgSearch.index, msg);

                        if (send) {
                            sendMessage(msg);
                        }
                    } else {
                        msg.deleted = true;

                        if (send) {
                            sendMessage(msg);
                        }

                        // Sending happens before removal, so the delete goes out while the bubble
                        // still exists.
                        remove(msgSearch.index);
                    }
                }

                // No draft exists yet, for example on the first keystroke. The update is sent as
                // is and appended below as a new row.
                if (msgSearch == null && send) {
                    sendMessage(obj);
                }
            }
        } else {
            // Received messages are matched only by id. A match is replaced by the new object, or
            // deleted; no match falls through to be appended.
            msgSearch = getMessageById(obj.messageid);
            if (msgSearch != null) {
                if (!obj.isDelete()) {
                    // The incoming object replaces the old one, so anything cached on the old
                    // ChatMessage does not carry over to the new row.
                    chatMessageList.set(msgSearch.index, obj);
                } else {
                    msgSearch.message.deleted = true;
                    remove(msgSearch.index);
                }
            }
        }

        // A matched bubble was changed or removed in place, so only a redraw is needed.
        if (msgSearch != null) {
            super.notifyDataSetChanged();
        } else {
            // A blank text message that matched nothing would be an empty bubble, so it is
            // skipped.
            if (StringUtil.isNullOrWhiteSpace(obj.message) && obj.getMessageType() == ChatMessage.ChatMessageType.Message) {
                // ignore
            } else {
                // A delete that matched nothing still reaches super.add below but is not put in
                // chatMessageList, so no row shows for it.
                if (!obj.isDelete()) {
                    chatMessageList.add(obj);
                }

                // Keeps the base ArrayAdapter list in step. With ArrayAdapter's default setting
                // this also calls notifyDataSetChanged.
                super.add(obj);
            }
        }
    }

    /**
     * position indexes chatMessageList, as returned in ChatMessageSearch.index. Removal from
     * chatMessageList comes first, so setLastMessage already sees the shorter list.
     */
    public void remove(int position) {
        ChatMessage message = chatMessageList.get(position);
        chatMessageList.remove(position);

        if (message.getMessageType() == ChatMessage.ChatMessageType.Media) {
            ChatMessageContent content = message.getContent();
            if (content.contentType == ChatMessageContent.ChatMessageContentType.Audio) {
                MediaPlayer mediaPlayer = message.getMediaPlayer();
                if (mediaPlayer != null) {
                    try {
                        // A playing player is stopped through AudioUtil.release, the class that
                        // play registers with via setCurrentMedia. An idle player is released
                        // directly. Errors from either path are ignored.
                        if (mediaPlayer.isPlaying()) {
                            AudioUtil.release();
                        } else {
                            mediaPlayer.release();
                        }
                    } catch (Exception ignore) {
                    }
                }

            }

            // Only a deleted message received from the other side has its local file removed.
            // Files belonging to the user's own messages stay on disk.
            if (message.isDelete() && message.other && !StringUtil.isNullOrWhiteSpace(content.localUri)) {
                File f = new File(UriUtil.getPath(getContext(), Uri.parse(content.localUri)));
                try {
                    if (f.exists()) {
                        // The canonical file resolves relative parts and symbolic links, so the
                        // real file is deleted rather than the link.
                        f.getCanonicalFile().delete();
                    } else {
                        f = new File(content.localUri);
                        if (f.exists()) {
                            f.getCanonicalFile().delete();
                        } else {
                            f = new File("file://" + content.localUri);
                            if (f.exists()) {
                                f.getCanonicalFile().delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Updates the conversation's summary from what is left after the removal.
        setLastMessage();

        // Removes the first equal element from the base list and, by ArrayAdapter default,
        // notifies the ListView.
        super.remove(message);
    }

    /**
     * Prefers the static current ChatActivity and falls back to this adapter's own. The summary
     * comes from that activity's adapter and contact.
     */
    public void setLastMessage() {
        ChatActivity chatActivity = ChatActivity.getChatActivity();
        if (chatActivity == null) {
            chatActivity = this.chatActivity;
        }

        if (chatActivity != null) {
            ContactModel c = chatActivity.getContact();
            ChatMessageAdapter adapter = chatActivity.getChatMessageAdapter();
            ArrayList<ChatMessage> messages = adapter.getMessages();
            int messagesSize = messages.size();
            ChatMessage lastMsg = null;
            if (messagesSize > 0) {
                // The newest non-pending message, because getMessages leaves pending ones out.
                lastMsg = messages.get(messagesSize - 1);
            }

            if (lastMsg != null) {
                // The newest message writes its own summary fields onto the contact.
                lastMsg.modifyContact(c);
            } else {
                // With no messages left, the preview text and content type are cleared and the
                // date becomes now, so the conversation still sorts as just updated.
                c.extraText = "";
                c.createDate = new Date();
                c.contentType = null;
            }

            chatActivity.setContact(c);
            // Stores the updated contact as the conversation record, adding it if absent.
            ConversationModel.addOrUpdate(getContext(), c);
        }
    }

    /**
     * Searches from the newest message back, so with duplicate ids the latest match wins. Returns
     * null when none match. Every stored message needs a non-null messageid, because equals is
     * called on it.
     */
    public ChatMessageSearch getMessageById(final String messageId) {
        ChatMessageSearch messageSearch = null;

        for (int i = chatMessageList.size() - 1; i >= 0; i--) {
            ChatMessage m = chatMessageList.get(i);
            if (m.messageid.equals(messageId)) {
                messageSearch = new ChatMessageSearch(i, m);
                break;
            }
        }

        return messageSearch;
    }

    /**
     * The newest message the user sent with the given type. Pending messages count, and the result
     * is null if there is none.
     */
    public ChatMessage getLastUserMessage(ChatMessage.ChatMessageType messageType) {
        ChatMessage found = null;

        for (int i = chatMessageList.size() - 1; i >= 0; i--) {
            ChatMessage m = chatMessageList.get(i);
            if (!m.other && m.getMessageType() == messageType) {
                found = m;
                break;
            }
        }

        return found;
    }

    /**
     * The newest bubble still marked InProgress, or null. Only one draft is expected to be open at
     * a time, and add always targets this newest one.
     */
    public ChatMessageSearch getInProgress() {
        ChatMessageSearch messageSearch = null;

        for (int i = chatMessageList.size() - 1; i >= 0; i--) {
            ChatMessage m = chatMessageList.get(i);
            if (m.bubbleType == ChatMessage.ChatBubbleType.InProgress) {
                messageSearch = new ChatMessageSearch(i, m);
                break;
            }
        }

        return messageSearch;
    }

    /**
     * A new list each call, with pending messages left out. Changes to the returned list do not
     * affect the adapter.
     */
    public ArrayList<ChatMessage> getMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (ChatMessage m : chatMessageList) {
            if (!m.pending) {
                messages.add(m);
            }
        }
        return messages;
    }

    /**
     * Overrides the base count so the ListView sizes itself from chatMessageList, not from the
     * base ArrayAdapter list.
     */
    public int getCount() {
        return this.chatMessageList.size();
    }

    public ChatMessage getItem(int index) {
        return this.chatMessageList.get(index);
    }

    /**
     * Row types: 0 received text or document, 1 received audio, 2 received other media, 3 to 5 the
     * same for sent messages, 6 sent sticker, 7 received media not yet downloaded, 8 received
     * sticker. Later checks override earlier ones. Example: a received sticker that is not yet
     * downloaded gets 2, then 8, then 7.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage bubble = getItem(position);
        ChatMessage.ChatMessageType messageType = bubble.getMessageType();
        // Content is null for text messages. The audio checks below are only reached for Media,
        // because a Message type always ends at the first branch.
        ChatMessageContent content = (messageType == ChatMessage.ChatMessageType.Media) ? bubble.getContent() : null;
        int layoutID;

        if (bubble.other) {
            if (messageType == ChatMessage.ChatMessageType.Message || (messageType == ChatMessage.ChatMessageType.Media && (content.contentType == ChatMessageContent.ChatMessageContentType.Document || content.contentType == ChatMessageContent.ChatMessageContentType.Other))) {
                layoutID = 0;
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Audio) {
                layoutID = 1;
            } else {
                layoutID = 2;
            }
        } else {
            if (messageType == ChatMessage.ChatMessageType.Message || (messageType == ChatMessage.ChatMessageType.Media && (content.contentType == ChatMessageContent.ChatMessageContentType.Document || content.contentType == ChatMessageContent.ChatMessageContentType.Other))) {
                layoutID = 3;
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Audio) {
                layoutID = 4;
            } else {
                layoutID = 5;
            }
        }

        // Stickers get their own layouts whichever branch above ran.
        if (content != null && content.contentType == ChatMessageContent.ChatMessageContentType.Sticker) {
            if (bubble.other) {
                layoutID = 8;
            } else {
                layoutID = 6;
            }
        }

        // Only received media can be undownloaded, so the user's own media always shows its
        // content.
        if (content != null && !content.downloaded && bubble.other) {
            layoutID = 7;
        }

        return layoutID;
    }

    /**
     * Turns a row type into a layout resource. Type 5, and any number not listed, falls through to
     * the sent media layout.
     */
    private int getLayoutIdByType(int layoutTypeID) {
        return (layoutTypeID == 0) ? R.layout.activity_chat_left_bubble :
                (layoutTypeID == 1) ? R.layout.activity_chat_left_audio :
                        (layoutTypeID == 2) ? R.layout.activity_chat_left_media :
                                (layoutTypeID == 3) ? R.layout.activity_chat_right_bubble :
                                        (layoutTypeID == 4) ? R.layout.activity_chat_right_audio :
                                                (layoutTypeID == 6) ? R.layout.activity_chat_right_sticker :
                                                        (layoutTypeID == 7) ? R.layout.activity_chat_left_no_media :
                                                                (layoutTypeID == 8) ? R.layout.activity_chat_left_sticker :
                                                                        R.layout.activity_chat_right_media;
    }

    /**
     * Inflates the row layout for a position with no parent, so no ViewHolder is attached and the
     * layout's root parameters come from no parent.
     */
    private View getNewView(int position) {
        int layoutTypeID = getItemViewType(position);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutID = getLayoutIdByType(layoutTypeID);
        return inflater.inflate(layoutID, null, false);
    }

    @Override
    public int getViewTypeCount() {
        // Must be one more than the largest type returned by getItemViewType (8), because ListView
        // recycles views per type index.
        return 9;
    }

    /**
     * ListView only passes a convertView of the same view type, so a reused row already has the
     * right layout and holder. Every optional part is hidden first and then shown again only for
     * what this message needs.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage bubble = getItem(position);
        boolean isGroupChat = bubble.isGroupChat();
        int layoutTypeID = getItemViewType(position);
        final ViewHolder holder;

        // A new row is inflated for its type. initializeView stores the holder in the view's tag
        // for later reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            int layoutID = getLayoutIdByType(layoutTypeID);
            convertView = inflater.inflate(layoutID, null, false);
            holder = new ViewHolder();

            initializeView(convertView, holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Not every layout contains every view, so parts the layout lacks are null and are
        // skipped.
        if (holder.bubbleError != null) {
            // Shows a red error icon after a failed send, otherwise the single tick. It is hidden
            // while the message is pending.
            holder.bubbleError.setImageDrawable(getContext().getResources().getDrawable(bubble.errored ? R.drawable.ic_error_red_24dp : R.drawable.ic_single_tick));
            holder.bubbleError.setVisibility(bubble.pending ? View.GONE : View.VISIBLE);
        }

        // A recycled row keeps the previous message's state, so the header, embed, document,
        // audio, image and download parts are all reset here.
        if (holder.bubbleHeader != null) {
            holder.bubbleHeader.setVisibility(View.GONE);
        }

        if (holder.bubbleImageEmbed != null) {
            holder.bubbleImageEmbed.setVisibility(View.GONE);
        }

        if (holder.bubbleMessage != null) {
            holder.bubbleMessage.setVisibility(StringUtil.isNullOrWhiteSpace(bubble.message) ? View.GONE : View.VISIBLE);
        }

        if (holder.bubbleDocument != null) {
            holder.bubbleDocument.setVisibility(View.GONE);
        }

        if (holder.bubbleMessage != null) {
            // Reset to all link types on each bind, because the document branch narrows it to
            // addresses only.
            holder.bubbleMessage.setAutoLinkMask(Linkify.ALL);
        }

        if (holder.bubbleAudio != null) {
            holder.bubbleAudio.setVisibility(View.GONE);
        }

        if (holder.bubbleImage != null) {
            holder.bubbleImage.setVisibility(View.GONE);
        }

        if (holder.bubbleDownloadNow != null) {
            holder.bubbleDownloadNow.setVisibility(View.GONE);
        }

        holder.index = position;

        // Only received bubbles in a group chat show the sender's name, coloured by ColorUtil from
        // that name.
        if (isGroupChat && bubble.other) {
            if (holder.bubbleHeader != null) {
                String s = (bubble.name == null) ? "N/A" : bubble.name;
                holder.bubbleHeader.setText(s);

                holder.bubbleHeader.setTextColor(ColorUtil.nextColor(s));
                holder.bubbleHeader.setVisibility(View.VISIBLE);
            }
        }

        // Non-blank text wins: a message with text is drawn as text even if it also has contents.
        if (!StringUtil.isNullOrWhiteSpace(bubble.message)) {
            String message = bubble.getMessage();
            holder.bubbleMessage.setText(Emoji.getInstance(getContext()).emojify(new SpannableString(message), 1.0f, null));
            // When UrlContentProvider recognises the text, an embedded image is shown and the text
            // is laid out to its right.
            final IUrlContentProvider contentProvider = UrlContentProvider.parse(message);
            if (contentProvider != null) {
                holder.bubbleImageEmbed.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bubbleMessage.getLayoutParams();
                params.addRule(RelativeLayout.RIGHT_OF, holder.bubbleImageEmbed.getId());

                ImageUtil.displayImage(holder.bubbleImageEmbed, contentProvider.parse(message), null);
            }
        } else if (bubble.contents != null && bubble.contents.size() > 0 && !bubble.getContent().downloaded && bubble.other) {
            // Received media that is not yet downloaded shows a download button with the file's
            // size instead of the content.
            holder.bubbleDownloadNow.setVisibility(View.VISIBLE);
            holder.bubbleDownloadingText.setVisibility(View.VISIBLE);
            holder.bubbleDownloadingImage.setVisibility(View.VISIBLE);
            holder.bubbleDownloadProgress.setVisibility(View.GONE);
            holder.bubbleDownloadingText.setText("Download (" + UriUtil.formatFileSize(bubble.getContent().size) + ")");

            holder.bubbleDownloadNow.setClickable(true);

            // Tapping asks for confirmation, then downloads and redraws the row from the saved
            // content.
            holder.bubbleDownloadNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getContext();
                    SweetAlertDialog dialog = new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE);
                    dialog
                            .setTitleText(context.getString(R.string.app_dialog_download_file_title))
                            .setContentText(context.getString(R.string.app_dialog_download_file_body))
                            .setCancelText(context.getString(R.string.app_dialog_no))
                            .setConfirmText(context.getString(R.string.app_dialog_yes))
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    // The dialog is closed before the row switches from the
                                    // download label to its progress bar.
                                    sDialog.cancel();

                                    holder.bubbleDownloadingText.setVisibility(View.GONE);
                                    holder.bubbleDownloadingImage.setVisibility(View.GONE);
                                    holder.bubbleDownloadProgress.setVisibility(View.VISIBLE);

                                    // A non-null Uri marks the content downloaded at that
                                    // location. A null result leaves the progress bar showing.
                                    ChatMessageUtil.downloadContentAsync(context, bubble, new PSBCallback<Uri>() {
                                        @Override
                                        public void execute(Uri result) {
                                            if (result != null) {
                                                bubble.getContent().localUri = result.toString();
                                                bubble.getContent().downloaded = true;

                                                if (chatActivity != null) {
                                                    chatActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Runs on the UI thread. It refreshes contact
                                                            // references and then saves the message against the
                                                            // contact found by its source phone.
                                                            ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback() {
                                                                @Override
                                                                public void execute(ArrayList<ContactModel> result) {
                                                                    ChatMessageUtil.commit(context, bubble, ContactUtil.getContactByKey(context, bubble.sourcePhone));
                                                                    // Rebinding now follows the downloaded-content
                                                                    // branch, since the row's type has changed from 7.
                                                                    notifyDataSetChanged();
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                }
                            }).show();
                }
            });
        } else if (bubble.contents != null && bubble.contents.size() > 0) {
            // Sent media, or received media that is already downloaded.
            final ChatMessageContent content = bubble.getContent();
            // Media with no local copy uses its remote uri. That value is stored back into
            // localUri.
            if (content.localUri == null) {
                content.localUri = content.uri;
            }


            String decodedUri = null;
            try {
                // Undoes percent-encoding, for example "%20" becomes a space. UTF-8 is always
                // supported by Java, so the catch does not run in practice.
                decodedUri = URLDecoder.decode(content.localUri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            final Uri contentUri = Uri.parse(decodedUri);

            if (content.contentType == ChatMessageContent.ChatMessageContentType.Image) {
                holder.bubbleImage.setVisibility(View.VISIBLE);

                String contentType = UriUtil.getContentType(getContext(), contentUri);
                // GIFs are decoded into an animated drawable from the file on every bind. Other
                // images go through the image loader.
                if (contentType != null && contentType.endsWith("gif")) {
                    try {
                        GifDrawable gifDrawable = new GifDrawable(new File(UriUtil.getPath(getContext(), contentUri)));
                        holder.bubbleImage.setImageDrawable(gifDrawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A bitmap loaded earlier is cached on the message, so scrolling back does not
                    // reload it.
                    Bitmap bitmap = bubble.getGeneratedBitmap();
                    if (bitmap == null) {
                        ImageUtil.displayImage(holder.bubbleImage, "file://" + UriUtil.getPath(getContext(), contentUri), new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // Caches the decoded image on the message for the next bind.
                                bubble.setGeneratedBitmap(loadedImage);
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    } else {
                        holder.bubbleImage.setImageBitmap(bitmap);
                    }
                }

                holder.bubbleImage.setClickable(true);
                ImageUtil.setHighlight(holder.bubbleImage);

                holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the image in the device's gallery.
                        UriUtil.launchImageInGallery(getContext(), contentUri);
                    }
                });

                // The long-press handler shows the row's context menu.
                final View imageConvertView = convertView;
                holder.bubbleImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            // The menu opens only while the row is fully opaque, alpha 1.0. Errors
                            // are ignored and the long press counts as handled either way.
                            if (imageConvertView.getAlpha() >= 1.0f) {
                                imageConvertView.showContextMenu();
                            }
                        } catch (Exception ignore) {
                        }
                        return true;
                    }
                });
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Sticker) {
                holder.bubbleImage.setVisibility(View.VISIBLE);

                String contentType = UriUtil.getContentType(getContext(), contentUri);
                // Only GIF stickers are given a drawable here.
                if (contentType.endsWith("gif")) {
                    try {
                        // The drawable is cached on the message, so animation state survives
                        // rebinding and scrolling.
                        final GifDrawable drawable = bubble.getGifDrawable();
                        final GifDrawable gifDrawable;
                        if (drawable == null) {
                            gifDrawable = new GifDrawable(new File(UriUtil.getPath(getContext(), contentUri)));
                            bubble.setGifDrawable(gifDrawable);
                            // Added once, when the drawable is made; a reused one already has it.
                            gifDrawable.addAnimationListener(new AnimationListener() {
                                @Override
                                public void onAnimationCompleted() {
                                    bubble.setGifDrawable(gifDrawable);
                                }
                            });
                        } else {
                            gifDrawable = drawable;
                            // A reused drawable is paused on rebind, so a sticker scrolled back
                            // into view does not keep playing.
                            gifDrawable.pause();
                        }

                        holder.bubbleImage.setImageDrawable(gifDrawable);
                        holder.bubbleImage.setClickable(true);
                        holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (gifDrawable != null) {
                                    // A tap pauses a running sticker. Otherwise it restarts from
                                    // the first frame, pauses at 300 ms and restarts from frame 0
                                    // at 600 ms. Example: tapped at t=0, it plays, stops at t=300,
                                    // then plays from the start at t=600.
                                    if (gifDrawable.isRunning()) {
                                        gifDrawable.pause();
                                    } else {
                                        gifDrawable.seekTo(0);
                                        gifDrawable.start();

                                        // The Handler is created in onClick on the UI thread, so
                                        // both delayed steps run there.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                gifDrawable.pause();
                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        gifDrawable.seekTo(0);
                                                        gifDrawable.start();
                                                    }
                                                }, 300);
                                            }
                                        }, 300);
                                    }

                                    bubble.setGifDrawable(gifDrawable);
                                }
                            }
                        });

                        final View imageConvertView = convertView;
                        holder.bubbleImage.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                try {
                                    if (imageConvertView.getAlpha() >= 1.0f) {
                                        imageConvertView.showContextMenu();
                                    }
                                } catch (Exception ignore) {
                                }
                                return true;
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Audio) {
                // Audio shows a player strip. Its icon is a paperclip for an uploaded file and a
                // microphone otherwise.
                holder.bubbleAudio.setVisibility(View.VISIBLE);
                holder.bubbleAudioAttachment.setImageDrawable(getContext().getResources().getDrawable(content.uploaded ? R.drawable.ic_attach_file_white_24dp : R.drawable.ic_mic_white_24dp));

                // The player is cached on the message, so playback keeps going while its row
                // scrolls away and is reused.
                MediaPlayer mediaPlayer = bubble.getMediaPlayer();

                if (mediaPlayer == null) {
                    // prepare() loads the clip synchronously on the UI thread. Any failure is
                    // swallowed, and the player is still stored.
                    try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(UriUtil.getPath(getContext(), contentUri));
                        mediaPlayer.prepare();
                    } catch (Exception ignore) {
                    }

                    if (mediaPlayer != null) {
                        // The completion listener rebinds the rows, so the row showing this clip
                        // (whichever view holds it now) gets its play button back.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {

                                try {
                                    notifyDataSetChanged();
                                } catch (Exception ignore) {
                                }
                            }
                        });

                        bubble.setMediaPlayer(mediaPlayer);
                    }
                }

                boolean isPlaying = false;
                try {
                    // The play or pause icon follows the player's state at the moment of binding.
                    isPlaying = mediaPlayer.isPlaying();
                    holder.bubbleAudioPlayback.setImageDrawable(getContext().getResources().getDrawable(isPlaying ? R.drawable.ic_pause_grey600_48dp : R.drawable.ic_play_arrow_grey600_48dp));
                } catch (Exception ignore) {
                }

                // Duration in milliseconds, used both for the label and as the seek bar's maximum.
                int duration = mediaPlayer.getDuration();
                String time = AudioUtil.getDurationText(duration);

                final View audioConvertView = convertView;

                holder.bubbleAudioPlayback.setClickable(true);
                ImageUtil.setHighlight(holder.bubbleAudioPlayback);
                // The tap reads the player from the message at tap time, not the one bound
                // earlier.
                holder.bubbleAudioPlayback.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final MediaPlayer mediaPlayer = bubble.getMediaPlayer();
                        // Holds the state after the tap: true means playback should start.
                        boolean isPlaying = !mediaPlayer.isPlaying();

                        ((ImageView) v).setImageDrawable(getContext().getResources().getDrawable(isPlaying ? R.drawable.ic_pause_grey600_48dp : R.drawable.ic_play_arrow_grey600_48dp));

                        if (isPlaying) {
                            // Gives AudioUtil this row's seek bar and button before starting, so
                            // progress updates and state changes reach the visible row.
                            AudioUtil.setCurrentMedia(mediaPlayer, holder.bubbleAudioSeek, holder.bubbleAudioPlayback);
                            mediaPlayer.start();
                        } else {
                            mediaPlayer.pause();
                        }
                    }
                });

                holder.bubbleAudioAttachment.setClickable(true);
                holder.bubbleAudioAttachment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the audio file in an external app.
                        UriUtil.launchContent(getContext(), contentUri);
                    }
                });

                ((RelativeLayout) holder.bubbleAudioAttachment.getParent()).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        audioConvertView.showContextMenu();
                        return true;
                    }
                });

                // The clickable icon and its parent would otherwise take long presses away from
                // the row, so both open the row's context menu.
                holder.bubbleAudioAttachment.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        audioConvertView.showContextMenu();
                        return true;
                    }
                });

                // The range is the clip length in ms, for example 0 to 65000 for a 65 second clip.
                // Progress starts at the player's current position.
                holder.bubbleAudioSeek.setMax(duration);
                holder.bubbleAudioSeek.setProgress(mediaPlayer.getCurrentPosition());
                holder.bubbleAudioTime.setText(time);

                holder.bubbleAudioSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user move the player. Progress set by code only
                        // updates the time label.
                        if (fromUser) {
                            MediaPlayer mediaPlayer = bubble.getMediaPlayer();
                            if (mediaPlayer != null) {
                                mediaPlayer.seekTo(progress);
                            }
                        }

                        // The label shows the seek position rather than the total, for example
                        // 30000 shows as thirty seconds.
                        holder.bubbleAudioTime.setText(AudioUtil.getDurationText(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Document || content.contentType == ChatMessageContent.ChatMessageContentType.Other) {
                // Documents and other files show a type icon with the file name and size in the
                // message view.
                holder.bubbleDocument.setVisibility(View.VISIBLE);
                holder.bubbleMessage.setVisibility(View.VISIBLE);

                // Only addresses are linked, so the name and size line is not turned into web,
                // email or phone links.
                holder.bubbleMessage.setAutoLinkMask(Linkify.MAP_ADDRESSES);

                // Name and size are read from the file. A non-blank name or a positive size in the
                // message takes precedence; for example, a content.size of 0 falls back to the
                // file's size.
                ContentFileInfo fileInfo = ContentFileInfo.getFileInfo(getContext(), contentUri);
                String filename = fileInfo.filename;
                Long fileSize = fileInfo.fileSize;

                filename = StringUtil.isNullOrWhiteSpace(content.name) ? filename : content.name;
                fileSize = content.size != null && content.size > 0 ? content.size : fileSize;

                String size = UriUtil.formatFileSize(fileSize);
                // The icon is picked from the file name's extension.
                int drawableID = UriUtil.getFileExtensionImage(filename);

                holder.bubbleMessage.setText(filename + "\n" + size);
                holder.bubbleDocument.setImageDrawable(getContext().getResources().getDrawable(drawableID));
                holder.bubbleDocument.setClickable(true);
                ImageUtil.setHighlight(holder.bubbleDocument);

                holder.bubbleDocument.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UriUtil.launchContent(getContext(), contentUri);
                    }
                });

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.bubbleMessage.getLayoutParams();
                // The text is placed to the right of the document icon.
                params.addRule(RelativeLayout.RIGHT_OF, holder.bubbleDocument.getId());

                final View imageConvertView = convertView;
                holder.bubbleDocument.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            if (imageConvertView.getAlpha() >= 1.0f) {
                                imageConvertView.showContextMenu();
                            }
                        } catch (Exception ignore) {
                        }
                        return true;
                    }
                });
            } else if (content.contentType == ChatMessageContent.ChatMessageContentType.Video) {
                // The video thumbnail is generated once and then cached on the message.
                holder.bubbleImage.setVisibility(View.VISIBLE);
                Bitmap bitmap = bubble.getGeneratedBitmap();

                if (bitmap == null) {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    // The metadata reader needs a real file path, so the content uri is resolved
                    // first.
                    mediaMetadataRetriever.setDataSource(UriUtil.getPath(getContext(), contentUri));
                    // With no time given, the platform picks a representative frame. If there is
                    // no frame, the no_media image is used.
                    bitmap = mediaMetadataRetriever.getFrameAtTime();

                    if (bitmap == null) {
                        bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.no_media);
                    }

                    if (bitmap != null) {
                        Matrix matrix = new Matrix();
                        int bWidth = bitmap.getWidth();
                        int bHeight = bitmap.getHeight();
                        // Scales the frame uniformly to fit a 300x400 dp box. Example: a 1920x1080
                        // frame at density 2 fits 600x800 px with factor min(600/1920, 800/1080) =
                        // 0.3125, giving about 600x338.
                        matrix.setRectToRect(new RectF(0, 0, bWidth, bHeight), new RectF(0, 0, 300 * scale, 400 * scale), Matrix.ScaleToFit.CENTER);

                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bWidth, bHeight, matrix, true);
                        int duration = 0;
                        // Duration is in milliseconds as text. A missing value gives 0.
                        String dur = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (dur != null) {
                            duration = Integer.parseInt(dur);
                        }

                        String str = AudioUtil.getDurationText(duration);
                        Bitmap.Config bitmapConfig = bitmap.getConfig();
                        // set default bitmap config if none

                        if (bitmapConfig == null) {
                            bitmapConfig = Bitmap.Config.ARGB_8888;
                        }

                        // resource bitmaps are imutable,
                        // so we need to convert it to mutable one
                        bitmap = bitmap.copy(bitmapConfig, true);

                        Canvas canvas = new Canvas(bitmap);
                        // new antialised Paint
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // text color
                        paint.setColor(Color.WHITE);
                        // text size in pixels
                        paint.setTextSize((int) (14 * scale));
                        paint.setFakeBoldText(true);
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

                        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // An alpha of 200 out of 255 makes the play icon slightly see-through.
                        paint2.setAlpha(200);

                        // duration text at the bottom right, play icon in the center
                        Rect bounds = new Rect();
                        paint.getTextBounds(str, 0, str.length(), bounds);
                        // Text sits near the bottom and 5 px from the right. Example: a 600x338
                        // bitmap with text bounds of 80x28 draws at x=515, y=310.
                        int y = bitmap.getHeight() - bounds.height();
                        int x = bitmap.getWidth() - bounds.width() - 5;
                        // Centres the play icon. Example: a 96x96 icon on 600x338 goes at (252,
                        // 121).
                        int playX = (bitmap.getWidth() - mPlayBitmap.getWidth()) / 2;
                        int playY = (bitmap.getHeight() - mPlayBitmap.getHeight()) / 2;
                        canvas.drawText(str, x, y, paint);
                        canvas.drawBitmap(mPlayBitmap, playX, playY, paint2);
                        bubble.setGeneratedBitmap(bitmap);
                    }

                    try {
                        // Frees the metadata reader's native resources whether or not a thumbnail
                        // was made.
                        mediaMetadataRetriever.release();
                    } catch (IOException ignore) {
                    }
                }

                if (bitmap != null) {
                    holder.bubbleImage.setImageDrawable(new BitmapDrawable(getContext().getResources(), bitmap));
                    holder.bubbleImage.setClickable(true);
                    ImageUtil.setHighlight(holder.bubbleImage);
                    holder.bubbleImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String path = UriUtil.getPath(getContext(), contentUri);
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
                            intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
                            try {
                                getContext().startActivity(intent);
                            } catch (Exception e) {
                                NotificationUtil.notify(getContext(), getContext().getString(R.string.app_open_file_failed));
                            }
                        }
                    });

                    final View imageConvertView = convertView;
                    holder.bubbleImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            try {
                                if (imageConvertView.getAlpha() >= 1.0f) {
                                    imageConvertView.showContextMenu();
                                }
                            } catch (Exception ignore) {
                            }
                            return true;
                        }
                    });
                }
            }
        }

        // The date is set for every row type.
        holder.bubbleDate.setText(bubble.getDateText());

        // The fade-in plays only on the first bind. isnew is then cleared, so scrolling back does
        // not replay it.
        if (bubble.isnew) {
            Animation myFadeInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.chat_bubble_show);
            myFadeInAnimation.setDuration(500);
            convertView.startAnimation(myFadeInAnimation);
        }

        bubble.isnew = false;

        return convertView;
    }

    /**
     * Looks up every known part once. Ids the layout lacks give null, which getView checks before
     * use. The holder goes in the tag for reuse.
     */
    private void initializeView(View convertView, ViewHolder holder) {
        holder.bubbleDate = (TextView) convertView.findViewById(R.id.bubble_date);
        holder.bubbleMessage = (TextView) convertView.findViewById(R.id.bubble_message);

        holder.bubbleImage = (ImageView) convertView.findViewById(R.id.bubble_image);
        holder.bubbleImageEmbed = (ImageView) convertView.findViewById(R.id.bubble_image_embed);
        holder.bubbleDocument = (ImageView) convertView.findViewById(R.id.bubble_document);
        holder.bubbleAudio = (LinearLayout) convertView.findViewById(R.id.bubble_audio);
        holder.bubbleAudioPlayback = (ImageView) convertView.findViewById(R.id.bubble_audio_playback);
        holder.bubbleAudioSeek = (SeekBar) convertView.findViewById(R.id.bubble_audio_seek);
        holder.bubbleAudioTime = (TextView) convertView.findViewById(R.id.bubble_audio_time);
        holder.bubbleAudioAttachment = (ImageView) convertView.findViewById(R.id.bubble_audio_attachment_img);

        holder.bubbleError = (ImageView) convertView.findViewById(R.id.bubble_error);
        holder.bubbleHeader = (TextView) convertView.findViewById(R.id.bubble_header);

        holder.bubbleDownloadNow = (LinearLayout) convertView.findViewById(R.id.bubble_download_now);
        holder.bubbleDownloadingImage = (ImageView) convertView.findViewById(R.id.bubble_downloading_image);
        holder.bubbleDownloadingText = (TextView) convertView.findViewById(R.id.bubble_downloading_text);
        holder.bubbleDownloadProgress = (ProgressBar) convertView.findViewById(R.id.bubble_progress_bar);
        convertView.setTag(holder);
    }

    /**
     * A chatMessageList index paired with its message. The index is only valid until the list next
     * changes.
     */
    public class ChatMessageSearch {
        public int index;
        public ChatMessage message;

        public ChatMessageSearch() {
        }

        public ChatMessageSearch(int index, ChatMessage message) {
            this.index = index;
            this.message = message;
        }
    }

    /**
     * Cached child views of one row. index is the position most recently bound to the row.
     */
    public static class ViewHolder {
        public int index;

        private TextView bubbleDate;
        private TextView bubbleMessage;
        private ImageView bubbleImage;
        private ImageView bubbleImageEmbed;
        private ImageView bubbleDocument;
        private ImageView bubbleAudioPlayback;
        private ImageView bubbleAudioAttachment;
        private SeekBar bubbleAudioSeek;
        private TextView bubbleAudioTime;
        private LinearLayout bubbleAudio;

        private ImageView bubbleError;
        private TextView bubbleHeader;

        private LinearLayout bubbleDownloadNow;
        private ImageView bubbleDownloadingImage;
        private TextView bubbleDownloadingText;
        private ProgressBar bubbleDownloadProgress;
    }
}
