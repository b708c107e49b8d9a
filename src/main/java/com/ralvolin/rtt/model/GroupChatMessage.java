package com.ralvolin.rtt.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * One group chat event sent to a single member (targetPhone): the group's name, owner, avatar and
 * member list as the sender (source) holds them.
 */
public class GroupChatMessage {

    public GroupChatMessage(String name, String ownerKey, String ownerName, String key, ArrayList<ContactInfo> contactKeys,
                            String avatar, String targetPhone, Date createDate) {
        this.name = name;
        this.ownerKey = ownerKey;
        this.ownerName = ownerName;
        this.key = key;
        this.contactKeys = contactKeys;
        this.avatar = avatar;
        this.targetPhone = targetPhone;
        this.createDate = createDate;
    }

    public GroupChatMessage() {
    }

    public String name;

    public String ownerKey;

    public String ownerName;

    /**
     * The group's key.
     */
    public String key;

    public ArrayList<ContactInfo> contactKeys;

    public String avatar;

    public boolean avatarChanged = false;

    public int avatarSize = 0;

    public String targetPhone;

    /**
     * The member who sent the event.
     */
    public ContactInfo source;

    public Date createDate;
}
