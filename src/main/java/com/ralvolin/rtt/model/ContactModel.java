/*
 * Holds one conversation or contact entry, either a single contact or a group chat, as a
 * serializable set of public fields that callers read and write directly. Identity rests on key
 * alone: equals and hashCode look only at key, so list lookups such as indexOf and remove treat
 * two instances with the same key as one entry. deepClone gives a separate instance to edit.
 * getGroupMessages turns a group entry into one GroupChatMessage per member, with the current
 * profile as sender.
 */
package com.ralvolin.rtt.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.ralvolin.rtt.util.DateUtil;
import com.ralvolin.rtt.util.ProfileUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class ContactModel implements Serializable {

    public  String avatar;

    public String key;

    public int viewcount;

    public String name;

    public String phone;

    public boolean pending = true;

    public boolean added = false;

    public int index;

    public Date createDate;

    public String extraText;

    public int extraImage =  -1;

    public int extraImageSize = 0;

    public boolean viewOnly = false;

    public ArrayList<String> phones;

    public String rightExtraText;

    public boolean selected = false;

    public boolean isgroupchat = false;

    public ArrayList<ContactInfo> contacts;

    public String ownerKey;

    public String ownerName;

    public boolean loaded = false;

    public boolean groupAvatarChanged = false;

    public boolean allowScreenShot = true;

    public boolean anonymous = false;

    public String info;

    public boolean active = false;

    public Date activeDate = null;

    public ChatMessageContent.ChatMessageContentType contentType;

    public boolean profileupdated = false;

    public int avatarSize = 0;

    public boolean blocked = false;

    public boolean smsMode = false;

    public boolean realtime = true;

    public String email;

    public boolean mute = false;

    /**
     * Marked transient so Java serialization skips the drawable; it lives only in memory and is
     * null after the object is deserialized.
     */
    private transient Drawable avatarDrawable;

    public Drawable getAvatarDrawable() {
        return avatarDrawable;
    }

    public void setAvatarDrawable(Drawable avatarDrawable) {
        this.avatarDrawable = avatarDrawable;
    }

    /**
     * Always sets viewOnly to true, unlike the no-argument constructor, which leaves it false.
     */
    public ContactModel(String avatar, String key, int viewcount, String name, String phone, boolean pending, boolean added, int index) {
        this.avatar = avatar;
        this.key = key;
        this.viewcount = viewcount;
        this.name = name;
        this.phone = phone;
        this.pending = pending;
        this.added = added;
        this.index = index;
        this.viewOnly = true;
    }

    public ContactModel() {
        super();
    }

    /**
     * Copies fields one by one into a new instance. The lists and Dates (phones, contacts,
     * createDate, activeDate) are assigned by reference, so the clone and the original share them,
     * and a change to a shared list shows in both.
     */
    public ContactModel deepClone() {
        ContactModel c = new ContactModel();
        c.avatar = avatar;
        c.key = key;
        c.viewcount = viewcount;
        c.name = name;
        c.phone = phone;
        c.pending = pending;
        c.added = added;
        c.index = index;
        c.createDate = createDate;
        c.extraText = extraText;
        c.extraImage  = extraImage;
        c.extraImageSize  = extraImageSize;
        c.viewOnly  = viewOnly;
        c.phones = phones;
        c.rightExtraText = rightExtraText;
        c.selected = selected;
        c.isgroupchat = isgroupchat;
        c.contacts = contacts;
        c.ownerKey = ownerKey;
        c.ownerName = ownerName;
        c.groupAvatarChanged = groupAvatarChanged;
        c.active = active;
        c.activeDate = activeDate;
        c.allowScreenShot = allowScreenShot;
        c.profileupdated = profileupdated;
        c.blocked = blocked;
        c.smsMode = smsMode;
        c.loaded = loaded;
        c.realtime = realtime;
        c.email = email;
        c.mute = mute;
        c.anonymous = anonymous;
        return  c;
    }

    public String getContentTypeDescription(){
        return ChatMessageContent.getContentTypeString(contentType);
    }

    /**
     * Returns an empty list unless isgroupchat is set. For a group, each member in contacts gets
     * one message except the member whose key matches the current profile, so a group of three
     * that includes the current user yields two messages. All messages share one timestamp, taken
     * before the loop.
     */
    public ArrayList<GroupChatMessage> getGroupMessages(Context context)
    {
        ArrayList<GroupChatMessage> list = new ArrayList<GroupChatMessage>();
        if (this.isgroupchat)
        {
            Date date = new Date();
            ProfileModel model = ProfileUtil.getProfile(context);
            for (ContactInfo c: this.contacts)
            {
                if (!c.key.equals(model.key)) {
                    GroupChatMessage message = new GroupChatMessage(this.name, this.ownerKey, this.ownerName, this.key, this.contacts,
                            this.avatar, c.key, date);
                    // Each message names the current profile as its source and carries the group's
                    // avatar-change flag and avatar size.
                    message.source = new ContactInfo(model.name, model.key);
                    message.avatarChanged = this.groupAvatarChanged;
                    message.avatarSize = this.avatarSize;
                    list.add(message);
                }
            }
        }
        return list;
    }

    public boolean getAllowScreenShot()
    {
        return allowScreenShot;
    }

    /**
     * The hash follows key so it matches equals; key must be non-null whenever the object is
     * hashed or compared.
     */
    public int hashCode()
    {
        return this.key.hashCode();
    }

    public boolean equals(Object obj)
    {
        ContactModel other = (ContactModel)obj;
        return  other.key.equals(this.key);
    }

    public String getExtraDisplayText(){
        // Prefers the formatted createDate and falls back to rightExtraText only when createDate
        // is null.
        return (createDate != null) ? DateUtil.getDateText(createDate) : rightExtraText;
    }

}
