/*
 * Keeps the user's profile in one static cached ProfileModel, stored as JSON in shared preferences
 * and kept in step with the server through HttpUtil posts. getProfile loads it on first use,
 * either from the stored JSON or, on first run, from the device's own contact card and phone
 * number. Most other methods start from that cached instance. Server replies are merged into the
 * cache and written out again. Two flags record whether friends and favorites were loaded this
 * session, so later calls can return without work.
 */
package com.ralvolin.rtt.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;

import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ConversationModel;
import com.ralvolin.rtt.model.ProfileFavs;
import com.ralvolin.rtt.model.ProfileModel;

import java.util.ArrayList;
import java.util.Date;

public class ProfileUtil {

    private static final String PROFILE_DATA = "NowProfileData";
    private static final String PROFILE_NUMBER = "NowProfileNumber";
    private static final String PROFILE_KEY = "NowProfileKey";
    static ProfileModel profileModel;

    /**
     * Set once getFriends or getFavorites has filled its list; deleteProfile resets both.
     */
    private static boolean friendsLoaded = false;
    private static boolean favoriteLoaded = false;

    /**
     * Loads from preferences, or from the device profile on first run, only while nothing is
     * cached. Later calls return the same instance until deleteProfile drops it.
     */
    public static ProfileModel getProfile(Context context) {
        if (profileModel == null) {
            profileModel = getProfileInfo(context);
        }
        return profileModel;
    }

    /**
     * Clears local conversations and messages first, then posts RemoveLastSeen, and only in its
     * reply posts DeleteProfile. The stored data is removed only after that second reply, so
     * callback fires last.
     */
    public static void deleteProfile(final Context context, final ProfileCallback callback) {
        ConversationModel.clear(context);
        ChatMessageUtil.deleteAllMessages(context);
        deleteLastSeen(context, new HttpUtil.HttpRequestCallback<Object>() {
            @Override
            public void execute(Object result) {
                HttpUtil.postAsync(context, "DeleteProfile", ProfileUtil.getProfile(context), Object.class, new HttpUtil.HttpRequestCallback<Object>() {
                    @Override
                    public void execute(Object result) {
                        SharedPreferences pref = PrefUtil.getPreferences(context);
                        pref.edit().remove(PROFILE_DATA).commit();
                        // The cache goes with it, so a later getProfile builds a new profile and
                        // the friends and favorites are loaded again
                        profileModel = null;
                        friendsLoaded = false;
                        favoriteLoaded = false;
                        if (callback != null) {
                            callback.execute(null);
                        }
                    }
                });
            }
        });
    }


    /**
     * Sends the current profile as AddOrUpdateProfile. A non-null reply is merged into the cache,
     * and callback receives the cached profile, not the reply; callback is called without a null
     * check. updateLastSeen runs after every reply, null or not.
     */
    public static void createProfileIfNotExists(final Context context, final ProfileCallback callback) {
        ProfileModel model = getProfile(context);

        HttpUtil.postAsync(context, "AddOrUpdateProfile", model, ProfileModel.class, new HttpUtil.HttpRequestCallback<ProfileModel>() {
            @Override
            public void execute(ProfileModel result) {
                if (result != null) {
                    // A reply with a null or empty avatar triggers uploadProfile before the merge.
                    if (StringUtil.isNullOrWhiteSpace(result.avatar)) {
                        uploadProfile(context);
                    }

                    updateProfileObj(context, result);

                    callback.execute(profileModel);
                }

                ProfileUtil.updateLastSeen(context);
            }
        });
    }


    public static boolean canDownloadFiles(Context context) {
        ProfileModel profile = ProfileUtil.getProfile(context);
        // getActiveNetworkInfo can return null; then, with autoDownload on, the result is false
        // when Wi-Fi only is set and true otherwise.
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Equivalent to autoDownload && (!wifiOnlyDownload || connected over Wi-Fi).
        return profile.autoDownload && (!profile.wifiOnlyDownload || (profile.wifiOnlyDownload && network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI));
    }

    public static void uploadProfile(Context context) {
    }

    /**
     * Also gated by the notification preference. The post passes no reply type or callback, so
     * nothing is done with the reply.
     */
    public static void updateLastSeen(Context context) {
        //set last seen only if our profile says we are showing it
        if (PrefUtil.isNotificationEnabled(context)) {
            ProfileModel profile = ProfileUtil.getProfile(context);
            if (profile.showLastSeen) {
                HttpUtil.postAsync(context, "SetLastSeen", profile, null, null);
            }
        }
    }

    /**
     * Sends only when notifications are enabled; the overload below always sends and reports to
     * its callback, and deleteProfile uses that one.
     */
    public static void deleteLastSeen(Context context) {
        if (PrefUtil.isNotificationEnabled(context)) {
            HttpUtil.postAsync(context, "RemoveLastSeen", ProfileUtil.getProfile(context), null, null);
        }
    }

    public static void deleteLastSeen(Context context, HttpUtil.HttpRequestCallback<Object> callback) {
        HttpUtil.postAsync(context, "RemoveLastSeen", ProfileUtil.getProfile(context), Object.class, callback);
    }

    /**
     * The reply is parsed as a Date for callback.
     */
    public static void getLastSeen(Context context, HttpUtil.HttpRequestCallback<Date> callback) {
        HttpUtil.postAsync(context, "GetLastSeen", ProfileUtil.getProfile(context), Date.class, callback);
    }

    /**
     * Writes the profile as JSON and makes it the cached instance, so memory and preferences hold
     * the same profile; commit writes synchronously.
     */
    public static void updateProfileInfo(Context context, ProfileModel profileInfo) {
        SharedPreferences pref = PrefUtil.getPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(PROFILE_DATA, HttpUtil.gson.toJson(profileInfo));
        edit.commit();
        profileModel = profileInfo;
    }

    /**
     * Marks the profile as updating for the life of the request. callback receives the profile
     * passed in, not the server reply, and updating is cleared only after callback returns.
     * Neither the cache nor preferences change here.
     */
    public static void updateProfile(final Context context, final ProfileModel profile, final ProfileUtil.ProfileCallback callback) {
        profile.updating = true;
        HttpUtil.postAsync(context, "AddOrUpdateProfile", profile, ProfileModel.class, new HttpUtil.HttpRequestCallback<ProfileModel>() {
            @Override
            public void execute(ProfileModel result) {
                if (callback != null) {
                    callback.execute(profile);
                }
                profile.updating = false;
            }
        });
    }

    public static void updateFavorites(final Context context, final ProfileModel profile, final ProfileCallback callback) {
        // The request body carries only the profile key and its favorites list.
        ProfileFavs profileFavs = new ProfileFavs();
        profileFavs.key = profile.key;
        profileFavs.friends = profile.favorites;

        HttpUtil.postAsync(context, "UpdateProfileFriends", profileFavs, Object.class, new HttpUtil.HttpRequestCallback<Object>() {
            @Override
            public void execute(Object result) {
                if (callback != null) {
                    callback.execute(profile);
                }
            }
        });
    }

    /**
     * Returns at once only if friends is non-empty and already loaded this session, so an empty
     * list always triggers a reload. Otherwise the list is emptied and contact references are
     * refreshed. friends is then rebuilt from the contacts marked added, saved and flagged as
     * loaded.
     */
    public static void getFriends(final Context context, final ProfileCallback callback) {

        final ProfileModel profile = getProfile(context);

        if ((profile.friends.size() > 0 && ProfileUtil.friendsLoaded)) {
            if (callback != null) {
                callback.execute(profile);
            }
            return;
        }
        if (profile.friends == null) {
            profile.friends = new ArrayList<>();
        } else {
            profile.friends.clear();
        }

        ContactUtil.updateContactReferences(context, new ContactUtil.ContactCallback() {
            @Override
            public void execute(ArrayList<ContactModel> result) {
                // The contact list is read again from ContactUtil instead of being taken from
                // result.
                ArrayList<ContactModel> contacts = ContactUtil.getContacts(context);
                profile.friends = new ArrayList<>();

                for (ContactModel contact : contacts) {
                    if (contact.added) {
                        profile.friends.add(contact);
                    }
                }

                ProfileUtil.updateProfileInfo(context, profile);
                ProfileUtil.friendsLoaded = true;
                if (callback != null) {
                    callback.execute(profile);
                }
            }
        });
    }

    public static void getFavorites(final Context context, final ProfileCallback callback) {

        final ProfileModel profile = getProfile(context);

        // Same shortcut as getFriends: a non-empty, already loaded favorites list is returned
        // without a request.
        if (profile.favorites.size() > 0 && ProfileUtil.favoriteLoaded) {
            if (callback != null) {
                callback.execute(profile);
            }
            return;
        }

        HttpUtil.postAsync(context, "GetProfileFriends", profile, ProfileFavs.class, new HttpUtil.HttpRequestCallback<ProfileFavs>() {
            @Override
            public void execute(ProfileFavs result) {
                // A null reply keeps the current favorites, but the profile is still saved and
                // favorites count as loaded.
                if (result != null) {
                    profile.favorites = result.friends;
                }

                ProfileUtil.updateProfileInfo(context, profile);
                ProfileUtil.favoriteLoaded = true;
                if (callback != null) {
                    callback.execute(profile);
                }
            }
        });
    }

    public static boolean allowAnonymousContact(Context context) {
        ProfileModel profile = ProfileUtil.getProfile(context);
        return profile.allowAnonymousContact;
    }

    /**
     * Adopts the server model outright when nothing is cached, without saving it. Otherwise it
     * merges field by field: avatar only fills an empty cached one, info and name overwrite when
     * non-empty, and viewcount and paidedForDisableScreenshot always overwrite. The merged profile
     * is then saved.
     */
    private static void updateProfileObj(final Context context, ProfileModel model) {
        if (profileModel == null) {
            profileModel = model;
        } else {
            if (StringUtil.isNullOrWhiteSpace(profileModel.avatar) && !StringUtil.isNullOrWhiteSpace(model.avatar)) {
                profileModel.avatar = model.avatar;
            }

            if (!StringUtil.isNullOrWhiteSpace(model.info))
                profileModel.info = model.info;

            if (!StringUtil.isNullOrWhiteSpace(model.name))
                profileModel.name = model.name;

            // The blocked list is replaced only by one at least as long. Example: a cached list of
            // 3 survives a reply of 2, but a reply of 3 or 4 replaces it.
            if (model.blockedContacts != null && model.blockedContacts.size() >= profileModel.blockedContacts.size()) {
                profileModel.blockedContacts = model.blockedContacts;
            }
            profileModel.viewcount = model.viewcount;

            profileModel.paidedForDisableScreenshot = model.paidedForDisableScreenshot;

            updateProfileInfo(context, profileModel);
        }
    }

    /**
     * Stored JSON is used when present and non-empty. Otherwise the profile is built from the
     * device's own contact card, the phone and key from PrefUtil.getOrAdd, and the current date as
     * joined. It is saved at once, so later loads take the JSON branch.
     */
    private static ProfileModel getProfileInfo(final Context context) {
        SharedPreferences pref = PrefUtil.getPreferences(context);
        String profileJSON = pref.getString(PROFILE_DATA, null);
        ProfileModel result;

        if (profileJSON == null || "".equals(profileJSON)) {
            Cursor c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
            // Reads only the first profile row. A missing name column leaves name null, and a read
            // error on either column is ignored and keeps the default.
            c.moveToFirst();
            int displayNameIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int avatarIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO_URI);
            String name = null;
            String avatar = "";
            String phone;

            if (displayNameIndex >= 0) {
                try {
                    name = c.getString(displayNameIndex);
                } catch (Exception e) {

                }
            }

            if (avatarIndex >= 0) {
                try {
                    // Null when the card has no photo; avatar stays empty when there is no photo column.
                    avatar = c.getString(avatarIndex);
                } catch (Exception e) {

                }
            }

            phone = PrefUtil.getOrAdd(context, PROFILE_NUMBER, new PrefUtil.PrefCallback<String>() {
                @Override
                public String execute() {
                    return ContactUtil.getPhoneNumber(context);
                }
            });

            // The key is the phone number resolved just above, passed through
            // ContactUtil.normalizePhone.
            String normalizedPhone = PrefUtil.getOrAdd(context, PROFILE_KEY, new PrefUtil.PrefCallback<String>() {
                @Override
                public String execute() {
                    return ContactUtil.normalizePhone(null, phone);
                }

            });


            result = new ProfileModel();
            result.phone = phone;
            result.name = name;
            result.key = normalizedPhone;
            result.avatar = avatar;
            // joined is stored as text formatted by DateUtil.dateFormat.
            result.joined = DateUtil.dateFormat.format(new Date());

            c.close();

            SharedPreferences.Editor edit = pref.edit();
            edit.putString(PROFILE_DATA, HttpUtil.gson.toJson(result));
            edit.commit();
        } else {
            result = HttpUtil.gson.fromJson(profileJSON, ProfileModel.class);
        }

        return result;
    }


    public interface ExecuteCallback<T> {
        void execute(T result);
    }

    public interface ProfileCallback {
        void execute(ProfileModel profile);
    }

}
