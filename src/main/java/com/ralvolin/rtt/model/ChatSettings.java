/*
 * Per-contact chat settings (mute, realtime, smsMode) stored as one Gson map in shared preferences
 * under a single key. getAllSettings loads the map once into a static cache. updateSettings
 * changes the cache and rewrites the whole map. getSettings reads the map and falls back to a
 * default.
 */
package com.ralvolin.rtt.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.PrefUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatSettings {
	
	/**
	 * Loaded on the first getAllSettings call and kept for the life of the process; a value that
	 * other code writes to the preference is not reread.
	 */
	private static HashMap<String, ChatSettings> mSettings = null;
	
	private static final String CHAT_SETTINGS_KEY = "ChatSettings";
	
	/**
	 * Gson needs this TypeToken to rebuild the generic HashMap with ChatSettings values.
	 */
	private static final Type chatSettingType = new TypeToken<HashMap<String, ChatSettings>>() {
	}.getType();
	
	public boolean mute = false;
	
	public boolean realtime = true;

	public boolean smsMode = false;
	
	private final static HashMap<String, ChatSettings> getAllSettings(Context context) {
		
		if (mSettings == null) {
			SharedPreferences prefs = PrefUtil.getPreferences(context);
			String settings = prefs.getString(CHAT_SETTINGS_KEY, null);
			
			if (StringUtil.isNullOrWhiteSpace(settings)) {
				mSettings = new HashMap<String, ChatSettings>();
			} else {
				mSettings = HttpUtil.gson.fromJson(settings, chatSettingType);
			}
		}
		return mSettings;
	}
	
	public static void updateSettings(Context context, ChatSettings settings, String... contactKeys) {
		
		ArrayList<String> updateKeys = new ArrayList<String>();
		
		for (String contactKey : contactKeys) {
			updateKeys.add(contactKey);
		}
		
		updateSettings(context, settings, updateKeys);
	}
	
	/**
	 * Every key gets the same settings instance, so a later change to that object affects all of
	 * them. commit writes the preference synchronously.
	 */
	public static void updateSettings(Context context, ChatSettings settings, ArrayList<String> contactKeys) {
		HashMap<String, ChatSettings> settingsHash = getAllSettings(context);
		
		for (String contactKey : contactKeys) {
			settingsHash.put(contactKey, settings);
		}
		
		SharedPreferences prefs = PrefUtil.getPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(CHAT_SETTINGS_KEY, HttpUtil.gson.toJson(settingsHash)).commit();
	}
	
	public static ChatSettings getSettings(Context context, String contactKey) {
		HashMap<String, ChatSettings> settingsHash = getAllSettings(context);

		ProfileModel profile = ProfileUtil.getProfile(context);

		// A contact with no entry gets a new object that is not saved: not muted, not in SMS mode,
		// with realtime taken from the profile.
		return settingsHash.containsKey(contactKey) ? settingsHash.get(contactKey)
				: new ChatSettings(false, profile.realtime,false);

	}
	
	public ChatSettings(boolean mute, boolean realtime, boolean smsMode) {
		this.mute = mute;
		this.realtime = realtime;
		this.smsMode = smsMode;
	}
	
}
