/*
 * Describes a selection of contacts by key, with a title, icon, colour and flags, typed as either
 * Favorite or GroupChat.
 */
package com.ralvolin.rtt.model;

import java.util.ArrayList;

public class ContactSelection {
    public String title;
    public ArrayList<String> contactKeys;
    public ContactSelectionType type;
    public int resIconId;
    public int backgroundColor = -1;
    public boolean needActionButton = false;
    public boolean canLaunchChat = true;

    public enum ContactSelectionType {
        Favorite,
        GroupChat
    }
}
