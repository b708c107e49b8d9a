/*
 * Holds one user's profile settings and contact data as public fields with default values, plus
 * helpers that turn its identifiers into lists and display text. The profile's own key and the
 * entries in phones are merged into one duplicate-free list by getProfileKeys, and both formatting
 * methods build on that list. Each key has its first character dropped before ContactUtil formats
 * it. The notification tone is not stored here but read from the app's default shared preferences.
 */
package com.ralvolin.rtt.model;

import android.content.Context;
import android.preference.PreferenceManager;

import com.ralvolin.rtt.util.ContactUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ProfileModel {
    public boolean sms_notification = false;
    public boolean delete_message = false;
    public boolean updating = false;
    public boolean realtime = true;
    public boolean active = true;
    public Set<String> blockedContacts = new HashSet<>();
    public boolean showLastSeen = false;
    public boolean enableHeadsUp = true;
    public boolean paidedForDisableScreenshot = false;
    public boolean allowScreenShot = true;
    public boolean wifiOnlyDownload = true;
    public boolean autoDownload = true;
    public boolean allowAnonymousContact = true;
    public ArrayList<String> links = new ArrayList<>();
    public ArrayList<String> phones = new ArrayList<>();
    /**
     * Marked transient, so standard Java serialization skips it and it comes back empty or null;
     * getOldProfileKeys checks for null for that reason.
     */
    public transient ArrayList<String> oldKeys = new ArrayList<>();

    /**
     * Falls back to "Default" when the preference was never saved.
     */
    public String getNotificationTone(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefNotificationTone", "Default");
    }
    /**
     * Merges key with oldKeys through a HashSet, so duplicates collapse and the order of the
     * returned list is not defined.
     */
    public ArrayList<String> getOldProfileKeys() {

        HashSet<String> keys = new HashSet<>();
        keys.add(key);

        if (oldKeys != null) {
            for (String number : oldKeys) {
                keys.add(number);
            }
        }

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.addAll(keys);
        return arrayList;
    }

    /**
     * Same merge as getOldProfileKeys but over phones; with key "A" and phones ["A", "B"] the
     * result holds two entries, in no fixed order.
     */
    public ArrayList<String> getProfileKeys() {

        HashSet<String> keys = new HashSet<>();
        keys.add(key);

        if (phones != null) {
            for (String number : phones) {
                keys.add(number);
            }
        }

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.addAll(keys);
        return arrayList;
    }

    /**
     * Produces one formatted entry per profile key, in the order getProfileKeys returns.
     */
    public CharSequence[] getFormattedNumberCharacters(Context context) {

        ArrayList<String> keys = getProfileKeys();
        CharSequence[] items = new CharSequence[keys.size()];
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String number = ContactUtil.formatNumber(context, key.substring(1));
            items[i] = number;
        }

        return items;
    }

    public String getFormattedNumbers(Context context) {

        ArrayList<String> keys = getProfileKeys();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String number = ContactUtil.formatNumber(context, key.substring(1));
            // The separator goes before every entry but the first, so keys "X" and "Y" give "X, Y"
            // and an empty list gives "".
            if (i > 0)
                stringBuilder.append(", ");
            stringBuilder.append(number);
        }

        return stringBuilder.toString();
    }
    public String notification_vibrate = "Default";
    public String key;
    public String info = "Hello, I am new here.";
    public String message_bubble_size = "200";
    public String message_delete = "No";
    public String name;
    public String notification_sms = "On";
    public String notification_light = "Green";
    public String joined;
    public String profile_background = "";
    public String avatar = "";
    public String phone;
    public int viewcount = 0;
    public ArrayList<ContactModel> friends = new ArrayList<>();
    public ArrayList<String> favorites = new ArrayList<>();

    /**
     * Non-static inner class, so creating one in code needs an enclosing ProfileModel instance.
     */
    public class ProfileContainer {
        public ArrayList<String> Links;
        public ProfileModel Profile;
    }

}
