/*
 * Exposes the saved conversation list through static methods backed by one lazily created
 * ContactModelManager stored under a fixed preferences key. Most methods forward to that manager.
 * Those that change the list's size also update the main screen's empty state through a static
 * MainActivity reference, and setMainActivity must set that reference for screen updates to
 * happen. Only clear saves, so callers need save after addOrUpdate or remove. refreshBadgeCount
 * sets the app badge from the entries marked as new.
 */
package com.ralvolin.rtt.model;

import android.content.Context;

import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.util.BadgeUtil;

import java.util.ArrayList;

public class ConversationModel {
    private static ContactModelManager manager;
    private static final String CONVERSATION_LIST = "NOW_CONVERSATIONS";

    public static ContactModelManager getInstance(){
       if (manager == null){
           manager = new ContactModelManager(CONVERSATION_LIST);
       }
        return manager;
    }

    /**
     * Only the first call, made while no manager exists yet, also updates the empty-conversation
     * state; later calls just return the list.
     */
    public static  ArrayList<ContactModel> getConversations(Context context) {
        ArrayList<ContactModel> contacts;
        if (manager == null){
            contacts = getInstance().getContacts(context);
            setNoConversationVisibility();
        }
        else {
            contacts = getInstance().getContacts(context);
        }
        return contacts;
    }

    private static MainActivity mainActivity;

    public static void setMainActivity(MainActivity activity){
        mainActivity = activity;
    }

    public  static void clear(Context context){
        getInstance().clear(context);
        refresh();
    }

    /**
     * Shows the empty state when the list is null or has no entries; does nothing while no
     * activity is registered.
     */
    public static void setNoConversationVisibility(){
        if (mainActivity != null) {
            ArrayList<ContactModel> contacts = getInstance().getContacts(mainActivity);
            mainActivity.setNoConversationState(contacts == null || contacts.size() <= 0 );
        }
    }

    public static void refreshConversationList(){
        if (mainActivity != null) {
            mainActivity.refreshConversationList();
        }
    }

    public static void refresh(){
        setNoConversationVisibility();
        refreshConversationList();
    }

    public  static void save(Context context){
        getInstance().save(context);
    }


    public  static void addOrUpdate(Context context, ContactModel m){
        getInstance().addOrUpdate(context, m);
    }

    public  static ContactModel get(Context context, ContactModel m){
        return getInstance().get(context, m);
    }

    public  static boolean exists(Context context, String name){
        return getInstance().exists(context, name);
    }

    public  static boolean existsByKey(Context context, String key){
        return getInstance().get(context, key) != null;
    }

    public  static ContactModel get(Context context, String key){
        return getInstance().get(context, key);
    }

    /**
     * Removes by position and refreshes the empty state, but does not save.
     */
    public  static boolean remove(int index){
        boolean bret = getInstance().remove(index);
        setNoConversationVisibility();
        return  bret;
    }

    /**
     * Counts entries whose extraImage holds the new_message drawable id; for example, three such
     * entries out of five give a badge of 3.
     */
    private static int getNotificationCount(Context context){
        int count = 0;
        ArrayList<ContactModel> contacts = getInstance().getContacts(context);
        if (contacts == null){
            contacts = new ArrayList<ContactModel>();
        }
        for (ContactModel m : contacts){
            if (m.extraImage == R.drawable.new_message){
                count++;
            }
        }
        return count;
    }

    public  static void refreshBadgeCount(Context context){
        BadgeUtil.setBadge(context, getNotificationCount(context));
    }

    public  static boolean remove(ContactModel m){
        boolean bret = getInstance().remove(m);
        setNoConversationVisibility();
        return  bret;
    }

}
