package com.ralvolin.rtt.model;

import android.content.Context;

import java.util.ArrayList;

/**
 * Static access to one shared ContactModelManager stored under "NOW_GROUP_CHATS". Unlike
 * ConversationModel, every change is saved at once.
 */
public class GroupChatModel {
    private static ContactModelManager manager;
    private static final String GROUP_CHAT_LIST = "NOW_GROUP_CHATS";

    /**
     * Created on first use. All static methods below go through this single instance.
     */
    public static ContactModelManager getInstance(){
        if (manager == null){
            manager = new ContactModelManager(GROUP_CHAT_LIST);
        }
        return manager;
    }

    public static ArrayList<ContactModel> getGroups(Context context) {
        return getInstance().getContacts(context);
    }

    public static ContactModel get(Context context, String key){
        return getInstance().get(context, key);
    }

    public static boolean exists(Context context, String name){
        return getInstance().exists(context, name);
    }

    /**
     * Matches by key, replaces or appends the group and saves the list.
     */
    public static void addOrUpdate(Context context, ContactModel group){
        getInstance().addOrUpdate(context, group);
        getInstance().save(context);
    }

    /**
     * Loads the list first, since the manager's remove does not, then saves it.
     */
    public static boolean remove(Context context, ContactModel group){
        getInstance().getContacts(context);
        boolean bret = getInstance().remove(group);
        getInstance().save(context);
        return bret;
    }

}
