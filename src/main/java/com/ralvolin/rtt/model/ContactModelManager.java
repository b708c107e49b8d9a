/*
 * Keeps a list of ContactModel entries in memory and stores it as JSON in shared preferences under
 * the key given to the constructor, so separate lists can live side by side. The list loads lazily
 * on the first call that needs it, and each lookup goes through getContacts first. Changes from
 * addOrUpdate and remove stay in memory until save writes the whole list back; clear is the only
 * method that saves on its own.
 */
package com.ralvolin.rtt.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.PrefUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class ContactModelManager {


    private  ArrayList<ContactModel> contacts;
    private  String CONTACT_LIST;

    public ContactModelManager(String listname){
        CONTACT_LIST = listname;
    }

    public   ArrayList<ContactModel> getContacts(Context context) {
        if (contacts == null) {
            load(context);
        }
        return contacts;
    }

    /**
     * If the stored text is missing or blank, or parsing yields null, the list starts empty, so
     * getContacts never returns null.
     */
    private void load(Context context) {
        SharedPreferences pref = PrefUtil.getPreferences(context);
        String json = pref.getString(CONTACT_LIST, null);
        if (StringUtil.isNullOrWhiteSpace(json)){
            contacts = new ArrayList<ContactModel>();
        }
        else {
            Type type = new TypeToken<ArrayList<ContactModel>>() {}.getType();
            contacts = HttpUtil.gson.fromJson(json, type);
        }
        if (contacts == null) {
            contacts = new ArrayList<ContactModel>();
        }
    }

    public  void clear(Context context){
        getContacts(context);
        contacts.clear();
        save(context);
    }

    public  void save(Context context){
        SharedPreferences pref = PrefUtil.getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(CONTACT_LIST, HttpUtil.gson.toJson(contacts));
        // commit writes synchronously, so this call blocks until the preferences are stored.
        edit.commit();
    }


    /**
     * Matching uses ContactModel.equals, so an entry with the same key is replaced in place and
     * keeps its position; any other entry is appended at the end.
     */
    public  void addOrUpdate(Context context, ContactModel m){
        getContacts(context);
        int index = contacts.indexOf(m);
        if (index >= 0){
            contacts.set(index, m);
        }
        else {
            contacts.add(m);
        }
    }

    /**
     * Returns the stored instance with the same key, or the argument itself when no entry matches.
     */
    public  ContactModel get(Context context, ContactModel m){
        getContacts(context);
        int index = contacts.indexOf(m);
        return index >= 0 ? contacts.get(index) : m;
    }

    public  boolean exists(Context context, String name){
        getContacts(context);
        boolean bret = false;
        for (ContactModel m: contacts){
            if (m.name.equals(name)){
                bret = true;
                break;
            }
        }
        return bret;
    }

    public  ContactModel get(Context context, String key){
        getContacts(context);
        for (ContactModel m: contacts){
            if (m.key.equals(key)){
                return m;
            }
        }
        return null;
    }

    /**
     * Unlike the other methods, this one does not load the list first, so it needs an earlier call
     * to have loaded it; the index must also be in range.
     */
    public  boolean remove(int index){
        return contacts.remove(index) != null;
    }

    public  boolean remove(ContactModel m){
        return contacts.remove(m);
    }

}
