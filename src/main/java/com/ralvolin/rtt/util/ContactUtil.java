/*
 * Keeps the app's picture of the device's phone contacts and how they map to server profiles.
 * Contacts are read once from the contacts provider into a shared static list. Their numbers are
 * turned into keys of the form "p" plus digits, and each key is indexed in a synchronized map.
 * updateContactReferences runs that indexing on a background thread, then posts the keys to
 * "GetContactsProfiles" and merges the reply into the list through updateContacts. The file also
 * binds contact rows in list views, opens chat, profile, group and contact screens, sends SMS or
 * email invites, and adds contacts through chained server calls.
 */
package com.ralvolin.rtt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amulyakhare.textdrawable.TextDrawable;
import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.ContactActivity;
import com.ralvolin.rtt.GroupDetailActivity;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.ProfileViewActivity;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.adapter.ContactAdapter;
import com.ralvolin.rtt.components.FlipAnimator;
import com.ralvolin.rtt.font.RobotoTextView;
import com.ralvolin.rtt.model.ChatMessageContent;
import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.model.ContactProfileModel;
import com.ralvolin.rtt.model.ContactSelection;
import com.ralvolin.rtt.model.ContactsModel;
import com.ralvolin.rtt.model.Emoji;
import com.ralvolin.rtt.model.GroupChatModel;
import com.ralvolin.rtt.model.ProfileModel;
import com.miterix.psb.StringHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Static-only helper. Every field is process-wide, so a change made through one caller (the list,
 * the map, the cached country values) is seen by all others.
 */
public class ContactUtil {

	/**
	 * Body text for both the SMS invite and the email invite.
	 */
	private static final String NEW_FRIEND_MESSAGE = "Hi friend, Download 'Now Messenger' by visiting http://app-download.example/#download to send messages in real-time to friends and family";
	/**
	 * Preference key for the verification text, so it is generated once and then reused.
	 */
	private static final String VERIFICATION_CODE_KEY = "VERIFICATION_CODE_KEY";
	private static PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
	/**
	 * Matches spaces, plus signs, parentheses and hyphens; replaceAll("") deletes them, so "+1
	 * (555) 123-4567" becomes "15551234567". Other characters, such as dots, are kept.
	 */
	private static Pattern _phoneRegex = Pattern.compile("[ +()-]*");
	/**
	 * Dialing code cached by getCountryCode; null or empty means it has not been resolved yet.
	 */
	private static String countryCode = null;
	/**
	 * SIM country ISO, upper-cased and cached by getCountryID on first use.
	 */
	private static String _countryID = null;
	/**
	 * Null until the first getContacts call; refreshContacts later refills this same list object
	 * in place.
	 */
	private static ArrayList<ContactModel> contacts;
	/**
	 * Index from normalized key to contact, filled by updateContactNumbers under the main key and
	 * under every normalized extra number. It is synchronized because a worker thread writes it
	 * while UI code reads it.
	 */
	private static Map<String,ContactModel> contactsMap = Collections.synchronizedMap(new HashMap<String,ContactModel>());
	/**
	 * Gson target type for the list that "GetContactsProfiles" returns.
	 */
	final static Type type = new TypeToken<ArrayList<ContactModel>>(){}.getType();
	/**
	 * Set after a profile fetch completes; while true, updateContactReferences answers from the
	 * cached list without any network call.
	 */
	private static boolean contactRefreshed = false;

	/**
	 * A null or empty phone is returned unchanged. With a context the number is first put into
	 * international form for the SIM region and then stripped; without one it is only stripped. So
	 * "020 7946 0000" gives "p02079460000" without a context, but with a UK SIM it can give
	 * "p442079460000". The same contact can therefore get different keys depending on which path
	 * produced them.
	 */
	public static String normalizePhone(Context context, String phone) {
		return phone == null || phone.equals("") ? phone : context == null ?
				"p" + regexFixPhone(phone): "p" + regexFixPhone(fixPhone(context, phone));
	}

	/**
	 * Null or whitespace input is returned as is; otherwise the separator characters are removed.
	 */
	public static String regexFixPhone(String phone) {
		return !StringUtil.isNullOrWhiteSpace(phone) ?
				_phoneRegex.matcher(phone).replaceAll("") : phone;
	}

	/**
	 * Input starting with "+" is already international, so it is only stripped. Other input is
	 * parsed with the SIM region. The formatted result is kept only if it re-parses as valid for
	 * that region. On a parse error or an invalid number, the original string comes back with its
	 * punctuation intact.
	 */
	public static String fixPhone(Context context, String phone) {
		if(phone == null || phone.equals("")) {
			return phone;
		}
		else if(phone.startsWith("+")) {
			return _phoneRegex.matcher(phone).replaceAll("");
		}
		String newPhone = phone;
		String countryID = getCountryID(context);
		try
		{
			String formattedNumber = phoneNumberUtil.format(phoneNumberUtil.parse(newPhone, countryID), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
			// An empty region is enough here because the INTERNATIONAL form begins with "+" and
			// the country code.
			if(phoneNumberUtil.isValidNumberForRegion(phoneNumberUtil.parse(formattedNumber, ""), countryID)) {
				newPhone = formattedNumber;
			}
		}
		catch (NumberParseException ex) {
		}
		return newPhone;
	}

	/**
	 * targetPhone must already be a normalized "p..." key, because it is compared with contact.key
	 * and with the normalized extra numbers. When anonymous contacts are allowed, any non-blank
	 * target counts as known without searching.
	 */
	public static boolean hasContact(Context context, String targetPhone) {
		if(StringUtil.isNullOrWhiteSpace(targetPhone)) { return false; }
		if(ProfileUtil.allowAnonymousContact(context)) { return true; }
		ArrayList<ContactModel> contacts = getContacts(context);
		for (ContactModel contact : contacts) {
			// Contacts that updateContactNumbers has not reached yet get their key here. This
			// writes into the shared list, so the change persists for every later caller.
			if(StringUtil.isNullOrWhiteSpace(contact.key)) {
				contact.key = normalizePhone(context, contact.phone);
				if(contact.phones != null) {
					for (int i = 0; i < contact.phones.size(); i++) {
						contact.phones.set(i, normalizePhone(context, contact.phones.get(i)));
					}
				}
			}
			if(targetPhone.equals(contact.key) ||
					(contact.phones != null && contact.phones.contains(targetPhone))
			) {
				return true;
			}
		}
		return false;
	}

	/**
	 * countryCode is a dialing code. The method tries each region ID that the CountryCodes
	 * resource maps to it and returns true at the first region where the number is valid. Any
	 * exception, parse errors included, leaves the result false.
	 */
	public static boolean isValidPhoneNumberForCountry(Context context, String countryCode, String phoneNumber) {
		boolean result = false;
		try {
			ArrayList<String> countryIDs = getCountryIDsByCode(context, countryCode);
			for (String countryID : countryIDs) {
				String formattedNumber = phoneNumberUtil.format(phoneNumberUtil.parse(phoneNumber, countryID), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				if(phoneNumberUtil.isValidNumberForRegion(phoneNumberUtil.parse(formattedNumber, ""), countryID)) {
					result = true;
					break;
				}
			}
		} catch (Exception ex) {}
		return result;
	}

	/**
	 * Returns null when parsing fails. With an empty region, only numbers carrying a leading "+"
	 * can parse.
	 */
	public static Phonenumber.PhoneNumber parsePhoneNumber(String phoneNumber) {
		Phonenumber.PhoneNumber parsedPhone = null;
		try {
			parsedPhone = phoneNumberUtil.parse(phoneNumber, "");
		} catch (Exception ex) {}
		return parsedPhone;
	}

	/**
	 * Each CountryCodes entry is "code,ID". Every ID whose trimmed code matches is collected, so
	 * one dialing code can yield several regions. The ID token itself is not trimmed.
	 */
	public static ArrayList<String> getCountryIDsByCode(Context context, String countryCode) {
		String[] countries = context.getResources().getStringArray(R.array.CountryCodes);
		ArrayList<String> countryIDs = new ArrayList<>();
		String[] tokens = null;
		for (int i = 0; i < countries.length; i++) {
			tokens = countries[i].split(",");
			if (tokens[0].trim().equals(countryCode)) {
				countryIDs.add(tokens[1]);
			}
		}
		return countryIDs;
	}

	/**
	 * Passes a null context, so the line number is only stripped and prefixed, never reformatted.
	 */
	public static String getPhoneID(Context context) {
		return normalizePhone(null, getPhoneNumber(context));
	}

	/**
	 * Reads the SIM's line number, which may be null or blank; in that case it is returned
	 * unchanged. Otherwise it is stripped and parsed with the SIM region. When the parse reports a
	 * country code, the international form is used. If not, the cached dialing code is prepended:
	 * for example, a failed parse of "5551234567" with code "1" gives "15551234567".
	 */
	public static String getPhoneNumber(Context context) {
		TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		String myPhoneNumber = tMgr.getLine1Number();
		if(!StringUtil.isNullOrWhiteSpace(myPhoneNumber)) {
			boolean hasCountryCode = false;
			myPhoneNumber = _phoneRegex.matcher(myPhoneNumber).replaceAll("");
			try {
				Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(myPhoneNumber, getCountryID(context));
				hasCountryCode = phoneNumber.hasCountryCode();
				if(hasCountryCode) {
					myPhoneNumber = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
				}
			} catch (NumberParseException ex) {}

			String countryCode = getCountryCode(context);
			myPhoneNumber = hasCountryCode || "".equals(countryCode) || countryCode == null ? myPhoneNumber : countryCode + myPhoneNumber;
		}
		return myPhoneNumber;
	}

	/**
	 * Reads a system property through reflection and keeps its first three characters. When that
	 * is empty, it takes the first three characters of the network operator. If both are empty or
	 * anything throws, it falls back to "1".
	 */
	public static String getCDMACountryCode(Context context) {
		String country = "";
		try
		{
			java.lang.Class<?> c = java.lang.Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class);
			String homeOperator = (String) get.invoke(c, "ro.cdma.home.operator.numeric");
			country = homeOperator.length() >= 3 ? homeOperator.substring(0, 3) : "";
			if ("".equals(country)) {
				TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = tel.getNetworkOperator();
				if (networkOperator != null) {
					country = networkOperator.substring(0,3);
				}
			}
		} catch (Exception e) {}
		if(country.equals("")) {
			country = "1";
		}
		return country;
	}

	/**
	 * Resolves once per process and caches the result. It first looks up the SIM country ID in
	 * CountryCodes and returns the matching dialing code; failing that, it uses
	 * getCDMACountryCode, whose result is cached the same way.
	 */
	public static String getCountryCode(Context context) {
		String countryCode;
		if(ContactUtil.countryCode == null || "".equals(ContactUtil.countryCode)) {
			String countryID = getCountryID(context);
			String[] countries = context.getResources().getStringArray(R.array.CountryCodes);
			String[] tokens = null;
			for (int i = 0; i < countries.length; i++) {
				tokens = countries[i].split(",");
				if (tokens[1].trim().equals(countryID)) {
					countryCode = tokens[0];
					ContactUtil.countryCode = countryCode;
					return countryCode;
				}
			}
			countryCode = getCDMACountryCode(context);
			ContactUtil.countryCode = countryCode;
		}
		else {
			countryCode = ContactUtil.countryCode;
		}
		return countryCode;
	}

	/**
	 * Cached after the first call, so later SIM changes are not reread.
	 */
	public static String getCountryID(Context context) {
		if(_countryID == null) {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(
					Context.TELEPHONY_SERVICE);
			_countryID = manager.getSimCountryIso().toUpperCase().trim();
		}
		return _countryID;
	}

	/**
	 * Receives a contact list once an asynchronous step finishes.
	 */
	public interface ContactCallback {
		public void execute(ArrayList<ContactModel> v);
	}

	public interface ContactClickCallback {
		public void execute(ContactModel v);
	}

	/**
	 * Loads the provider contacts on first use and then returns the same list instance every time,
	 * so callers share and mutate one object.
	 */
	public static ArrayList<ContactModel> getContacts(Context context) {
		if(ContactUtil.contacts == null) {
			ContactUtil.contacts = getPhoneContacts(context);
		}
		return ContactUtil.contacts;
	}

	/**
	 * Expects getContacts to have loaded the list already. The list is refilled in place so
	 * existing holders see the new contents. The flag is then cleared so the following update
	 * fetches profiles from the server again.
	 */
	public static void refreshContacts(final Context context, final ContactCallback callback) {
		contacts.clear();
		ArrayList<ContactModel> contactModels = ContactUtil.getPhoneContacts(context);
		contacts.addAll(contactModels);
		contactRefreshed = false;
		ContactUtil.updateContactReferences(context, callback);
	}

	/**
	 * Looks up the key in the index first; that index is empty until updateContactNumbers has run.
	 * Next it checks group chats by key, returning a match at once. If still nothing is found and
	 * anonymous contacts are allowed, it builds a throwaway contact named by the key minus its
	 * first character, e.g. "p15551234567" becomes name "15551234567". Indexed contacts that are
	 * found have their anonymous flag reset to false.
	 */
	public static ContactModel getContactByKey(final Context context, String contactKey) {
		ContactModel contactModel = ContactUtil.contactsMap.containsKey(contactKey) ?
				ContactUtil.contactsMap.get(contactKey) : null;
		if(contactModel == null) {
			ArrayList<ContactModel> groups = GroupChatModel.getGroups(context);
			for(ContactModel model : groups) {
				if(model.isgroupchat && model.key.equals(contactKey)) {
					return model;
				}
			}
		}
		if(contactModel == null && ProfileUtil.allowAnonymousContact(context)) {
			String tempName = contactKey.substring(1);
			contactModel = new ContactModel(null, contactKey, 0, tempName, tempName, false, true, -1);
			contactModel.anonymous = true;
		}
		else {
			if(contactModel != null)
				contactModel.anonymous = false;
		}

		return contactModel;
	}

	/**
	 * divideMessage splits text longer than one SMS into parts. The parts go out with no sent or
	 * delivery intents, so the result is not reported.
	 */
	public static void sendSMSMessage(String phone, String message) {
		SmsManager sms = SmsManager.getDefault();
		ArrayList<String> textMessage = sms.divideMessage(message);
		sms.sendMultipartTextMessage(phone, null, textMessage, null, null);
	}

	/**
	 * Built once as the app string, "_", and the first 8 hex characters of a random UUID with the
	 * dashes removed. commit() writes it synchronously, so later calls read the same value back.
	 */
	public static String getVerificationMessage(Context context) {
		SharedPreferences pref = PrefUtil.getPreferences(context);
		String verifyCode = pref.getString(VERIFICATION_CODE_KEY, null);
		if(StringUtil.isNullOrWhiteSpace(verifyCode)) {
			verifyCode = context.getString(R.string.app_verification_msg)+ "_" + UUID.randomUUID().toString().replace("-", "").substring(0, 8);
			pref.edit().putString(VERIFICATION_CODE_KEY, verifyCode).commit();
		}
		return verifyCode;
	}

	/**
	 * A null or blank message sends nothing.
	 */
	public static void sendSMS(String phone, String message) {
		if (!StringUtil.isNullOrWhiteSpace(message)) {
			ContactUtil.sendSMSMessage(phone, message);
		}
	}

	/**
	 * Once refreshed, the callback gets the cached list straight away on the calling thread.
	 * Otherwise the numbers are normalized on a worker thread, and then the keys are posted to the
	 * server. In that path the callback receives the server's reply rather than the full local
	 * list, and the flag is set only after the callback has run.
	 */
	public static void updateContactReferences(final Context context, final ContactCallback callback) {
		if(contactRefreshed) {
			if(callback != null) {
				callback.execute(getContacts(context));
			}
		}
		else {
			ContactUtil.updateContactNumbers(context, new ContactUtil.ContactCallback() {
				@Override
				public void execute(ArrayList<ContactModel> v) {
					// Reads the keys after normalization, so the server receives "p..." keys.
					ArrayList<ContactModel> contacts = ContactUtil.getContacts(context);
					ProfileModel profile = ProfileUtil.getProfile(context);
					ContactsModel contactsModel = new ContactsModel();
					contactsModel.ProfileKey = profile.key;
					for (ContactModel contact: contacts) {
						contactsModel.Keys.add(contact.key);
					}
					HttpUtil.postAsync(context, "GetContactsProfiles", contactsModel, type, new HttpUtil.HttpRequestCallback<ArrayList<ContactModel>>() {
						@Override
						public void execute(final ArrayList<ContactModel> result) {
							ContactUtil.updateContacts(context, result);
							if (callback != null) {
								callback.execute(result);
							}
							contactRefreshed = true;
						}
					});
				}
			});
		}
	}

	/**
	 * Every phone row from the provider is read, one row per number. Rows with no number, or a raw
	 * number shorter than 9 characters (punctuation counted), are skipped. A missing name falls
	 * back to the number. Rows with the same display name are merged into one contact whose extra
	 * numbers go into phones, and a super-primary number becomes its main phone. Keys are not set
	 * here.
	 */
	private static ArrayList<ContactModel> getPhoneContacts(Context context) {
		ArrayList<ContactModel> contacts = new ArrayList<ContactModel>();
		HashMap<String, ContactModel>  map = new HashMap<String, ContactModel>();
		HashSet<String> phones = new HashSet<String>();

		ContactModel c;
		Uri uri = Phone.CONTENT_URI;
		String[] projection = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI, Phone.IS_SUPER_PRIMARY, Phone.CONTACT_ID };
		Cursor cur = context.getContentResolver().query( uri, projection, null, null, null);
		int indexName = cur.getColumnIndex( Phone.DISPLAY_NAME );
		int indexNumber = cur.getColumnIndex( Phone.NUMBER );
		int indexAvatar = cur.getColumnIndex( Phone.PHOTO_URI );
		int indexPrimary = cur.getColumnIndex( Phone.IS_SUPER_PRIMARY );
		int indexID = cur.getColumnIndex( Phone.CONTACT_ID );
		int index = 0;

		for( cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext() ){
			String phone = null, name = null, avatar;
			int primary = 0, contactID = -1;
			// A failed read leaves phone null, so the row is skipped just below.
			try {
				phone = cur.getString( indexNumber );
				name = cur.getString( indexName );
				contactID = cur.getInt(indexID);
			} catch (Exception ex) {}
			try {
				// Read separately so that a failure here only leaves primary at 0 instead of
				// dropping the row.
				primary = cur.getInt( indexPrimary );
			} catch (Exception ex) {}
			if(phone == null) {
				continue;
			}
			if(name == null) {
				name = phone;
			}
			if(phone.length() < 9) {
				continue;
			}
			avatar = "";
			// When a photo URI is present, the stored avatar is the contact's own content URI
			// built from CONTACT_ID, not the photo URI itself.
			if(indexAvatar >= 0) {
				try {
					avatar = cur.getString(indexAvatar);
					if (!StringUtil.isNullOrWhiteSpace(avatar)) {
						Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
								Integer.toString(contactID));
						avatar = contactUri.toString();
					}
				} catch (Exception ex) {
				}
			}
			String formatPhone = _phoneRegex.matcher(phone).replaceAll("");
			// The stripped number is the dedup key, so "+1 555-123-4567" and "+15551234567" count
			// as the same number.
			if(!phones.contains(formatPhone)) {
				if( map.containsKey(name)){
					c = map.get(name);
					if(c.phones == null) {
						c.phones = new ArrayList<>();
					}
					c.phones.add(phone);
					if(primary > 0) {
						c.phone = phone;
					}
					continue;
				}
				c = new ContactModel();
				c.name = name;
				c.phone = phone;
				c.avatar = avatar;
				// Numbered from 1 in provider order before the sort, so index does not follow the
				// sorted order.
				c.index = ++index;
				c.added = false;
				c.pending = false;
				c.extraImage = R.drawable.friend_add;
				c.extraImageSize = 24;
				c.extraText = "Add your friend !!!";
				contacts.add(c);
				map.put(name, c);
				phones.add(formatPhone);
			}
		}
		// String.compareTo is case-sensitive, so names with an upper-case first letter sort before
		// lower-case ones.
		Collections.sort(contacts, new Comparator<ContactModel>() {
			public int compare(ContactModel appContact, ContactModel appContact2)
			{
				return (appContact.name.compareTo(appContact2.name));
			}
		});

		map.clear();
		if (!cur.isClosed()) {
			cur.close();
		}
		return contacts;
	}

	/**
	 * Uses the SIM region for numbers without "+". On a parse failure the input string is returned
	 * unchanged.
	 */
	public static String formatNumber(final Context context, String phoneNumber) {
		String formattedNumber = null;
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			String countryID = getCountryID(context);
			Phonenumber.PhoneNumber numberProto = phoneUtil.parse(phoneNumber, countryID);
			formattedNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
		} catch (NumberParseException e) {
			e.printStackTrace();
		}
		return formattedNumber == null ? phoneNumber : formattedNumber;
	}

	public static void updateContactNumbers(final Context context, final ContactCallback callback) {
		// A copy: a refresh may refill the list while the thread walks it
		final ArrayList<ContactModel> contactModels = new ArrayList<>(getContacts(context));
		// The worker formats each main phone and then keys it. Because the phone is already
		// formatted, normalizePhone(null, ...) only strips it and adds "p". The callback runs on
		// the UI thread when the context is an Activity; otherwise it runs on this worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (ContactModel contact: contactModels) {
					contact.phone = ContactUtil.fixPhone(context, contact.phone);
					contact.key = normalizePhone(null, contact.phone);
					// This one key is stored under the longer form instead, so lookups by that
					// form find the contact.
					if(contact.key.equals("p5555215554")) { contact.key = "p15555215554"; }
					contactsMap.put(contact.key, contact);
					if(contact.phones != null) {
						for (int i = 0; i < contact.phones.size(); i++) {
							contact.phones.set(i, normalizePhone(context, contact.phones.get(i)));
							// Extra numbers go into the same map. When two contacts share a
							// number, whichever is written last owns that entry.
							contactsMap.put(contact.phones.get(i), contact);
						}
					}
				}
				if(callback != null) {
					if(context instanceof Activity) {
						Activity activity = ((Activity) context);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Hands over the shared static list, not the copy that was walked.
								callback.execute(contacts);
							}
						});
					}
					else {
						callback.execute(contacts);
					}
				}
			}
		}).start();
	}

	/**
	 * For each local contact, the first server entry with an equal non-null key is merged into it.
	 * Server entries with no local match are ignored, and a null reply changes nothing. The cost
	 * grows with local count times reply size.
	 */
	public static void updateContacts(Context context, ArrayList<ContactModel> contactInfos) {
		ArrayList<ContactModel> contacts = ContactUtil.getContacts(context);

		if(contactInfos != null) {
			for (int i = 0; i < contacts.size(); i++) {
				ContactModel contact = contacts.get(i);
				for (int j = 0; j < contactInfos.size(); j++) {
					ContactModel contactModel = contactInfos.get(j);
					if (contact.key != null && contactModel.key != null && contact.key.equals(contactModel.key)) {
						ContactUtil.updateContact(context, contactModel, contact);
						break;
					}
				}
			}
		}
	}

	/**
	 * Same as the four-argument form with updateExtras set to true.
	 */
	public static void updateContact(Context context, ContactModel contactModel, ContactModel contact) {
		ContactUtil.updateContact(context, contactModel, contact, true);
	}

	/**
	 * Copies server state onto the local contact. The name is replaced only when the local one is
	 * blank, equals its own phone (the fallback set in getPhoneContacts), or the server marks the
	 * contact anonymous. The avatar is replaced when the server sends one, or when the contact is
	 * anonymous, even if blank.
	 */
	public static void updateContact(Context context, ContactModel contactModel, ContactModel contact, boolean updateExtras) {
		if (updateExtras) {
			contact.extraImage = contactModel.extraImage;
		}
		contact.pending = contactModel.pending;
		if(StringUtil.isNullOrWhiteSpace(contact.name) || contact.name.equals(contact.phone) || contactModel.anonymous) {
			contact.name = contactModel.name;
		}
		contact.added = contactModel.added;
		contact.profileupdated = contactModel.profileupdated;
		contact.allowScreenShot = contactModel.allowScreenShot;
		contact.viewcount = contactModel.viewcount;
		contact.info = contactModel.info;
		if(!StringUtil.isNullOrWhiteSpace(contactModel.avatar) || contactModel.anonymous) {
			contact.avatar = contactModel.avatar;
			// A profile update evicts the cached image stored under the secured URL, so the next
			// display downloads the new picture. The flag is then cleared.
			if(contact.profileupdated) {
				String key = ContactUtil.getSecuredAvatar(context, contact.avatar);
				ImageUtil.removeFromCache(key);
				contact.profileupdated = false;
			}
		}

		// Only added, non-view-only, non-group contacts get the views count and their info line. A
		// null info shows a default greeting.
		if(updateExtras && contactModel.added && (!contactModel.viewOnly && !contactModel.isgroupchat)) {
			contact.rightExtraText = "Views: " + contactModel.viewcount;
			contact.extraText = contact.info == null ? "Hello, I am new here" : contact.info;
		}
	}

	public static void setContactClickEvent(final Context context, final DynamicListView listView) {
		setContactClickEvent(context, listView, null);
	}

	/**
	 * In selection mode, a selection without canLaunchChat swallows the click. Otherwise a chat
	 * opens when the contact has no key, when the index is still empty (not built yet), or when
	 * the key resolves. The callback runs before the launch.
	 */
	public static void setContactClickEvent(final Context context, final DynamicListView listView
			, final ContactClickCallback callback) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				BaseAdapter adapter = (BaseAdapter)listView.getAdapter();
				ContactAdapter contactAdapter = adapter instanceof ContactAdapter?
						(ContactAdapter)adapter:null;
				if(contactAdapter != null) {
					ContactSelection selection = contactAdapter.getSelection();
					if(selection != null && !selection.canLaunchChat) {
						return;
					}
				}
				ContactModel contact = (ContactModel)adapter.getItem(position);
				if(contact.key == null || contactsMap.size() <= 0
						|| ContactUtil.getContactByKey(context, contact.key) != null) {
					if(callback != null) {
						callback.execute(contact);
					}
					launchChat(context, contact);
				}
			}
		});
	}

	/**
	 * If the calling activity's intent carries "imageUris" (a share into the app), they are
	 * forwarded to the chat, and the caller finishes with RESULT_OK. The contact travels as JSON.
	 */
	public static void launchChat(Context context, ContactModel contact) {
		Activity activity = context instanceof Activity ? ((Activity)context) : null;
		Intent contextIntent = activity != null ?
			activity.getIntent(): null;
		ArrayList<String> imageUris =
				(contextIntent != null) ?
						contextIntent.getStringArrayListExtra("imageUris") : null;
		boolean hasUris = imageUris != null && imageUris.size() > 0;
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("contact", HttpUtil.gson.toJson(contact));
		if (hasUris) {
			intent.putStringArrayListExtra("imageUris", imageUris);
		}

		NotificationUtil.close();
		if(hasUris && activity != null) {
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
		try {
			// Any open ChatActivity is finished first, so only one chat screen stays open.
			// Failures from starting the activity are swallowed.
			ChatActivity chatActivity = ChatActivity.getChatActivity();
			if(chatActivity != null) {
				chatActivity.setResult(Activity.RESULT_OK);
				chatActivity.finish();
			}
			context.startActivity(intent);
		} catch (Exception ex) {}
	}

	/**
	 * Posts the contact, and the reply is parsed as a Date.
	 */
	public static void getLastSeen(final Context context, ContactModel contactModel
			, HttpUtil.HttpRequestCallback<Date> callback) {
		HttpUtil.postAsync(context, "GetLastSeen", contactModel, Date.class, callback);
	}

	public static void increaseView(final Context context, ContactModel contactModel
			, HttpUtil.HttpRequestCallback<Double> callback) {
		HttpUtil.postAsync(context, "IncreaseView", contactModel, Object.class, callback);
	}

	public static String getSecuredAvatar(Context context, String avatar) {
		String result = avatar;
		if(avatar == null
			|| avatar.startsWith("content:")
			|| avatar.startsWith("file:")
			|| avatar.startsWith("asset")
		) {}
		else if (!avatar.startsWith("http")) {
			result = "file://" + avatar;
		} else {
			try {
				result += StringHelper.format("&X-APIToken={0}&X-ClientToken={1}",
					URLEncoder.encode(HttpUtil.getAppToken(context), "UTF-8"),
					URLEncoder.encode(HttpUtil.getClientToken(context), "UTF-8"))
				;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Binds one contact row. With an avatar, a round image is loaded; if loading fails for a
	 * group, the launcher icon is shown instead. Without an avatar, a round letter drawable is
	 * drawn from the name's first character and a color derived from the name, which needs a
	 * non-empty name. In selection mode, the plain drawable is saved so the flip can restore it,
	 * and selected contacts show the selection badge.
	 */
	public static void updateContactView(final Context context, ContactAdapter.ViewHolder holder
			, final ContactModel contactModel, final ContactSelection selection) {
		if (contactModel.avatar != null && !"".equals(contactModel.avatar)) {
			String avatar = getSecuredAvatar(context, contactModel.avatar);
			ImageUtil.displayRoundImage(holder.image, avatar, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					if(contactModel.isgroupchat) {
						ImageUtil.displayRoundImage(holder.image, "assets://img/ic_launcher.png", null);
					}
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					if(selection != null) {
						ImageView imageView = ((ImageView)view);
						contactModel.setAvatarDrawable(imageView.getDrawable());
						if (contactModel.selected) {
							holder.image.setImageDrawable(
									ImageUtil.getSelectedRoundedDrawable(context, selection.resIconId, ColorUtil.nextColor(contactModel.name)));
						}
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
		} else {
			TextDrawable d = TextDrawable.builder()
					.beginConfig()
					.useFont(RobotoTextView.getRoboto(context, RobotoTextView.ROBOTO_MEDIUM))
					.endConfig()
					.buildRound(contactModel.name.substring(0, 1), ColorUtil.nextColor(contactModel.name));
			holder.image.setImageDrawable(d);
			if(selection != null) {
				contactModel.setAvatarDrawable(d);
				if (contactModel.selected) {
					holder.image.setImageDrawable(
						ImageUtil.getSelectedRoundedDrawable(context, selection.resIconId, ColorUtil.nextColor(contactModel.name)));
				}
			}
		}

		holder.image.setClickable(true);
		// In selection mode, a tap flips the avatar between the badge and the saved drawable, and
		// selected toggles only when the animation ends. Outside selection mode it opens group
		// details or the profile view, under the same key check as the row click.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(selection != null) {
					ImageView imageView = ((ImageView) view);
					final FlipAnimator anim = new FlipAnimator(imageView);
					Drawable d = contactModel.getAvatarDrawable();
					if (!contactModel.selected) {
						anim.setToDrawable(ImageUtil.getSelectedRoundedDrawable(
								context, selection.resIconId,
								ColorUtil.nextColor(contactModel.name)
						));
					}
					else {
						anim.setToDrawable(d);
					}
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							contactModel.selected = !contactModel.selected;
						}
						@Override
						public void onAnimationRepeat(Animation animation) {}
					});
					imageView.startAnimation(anim);
				}
				else if(contactModel.key == null || contactsMap.size() <= 0
						|| ContactUtil.getContactByKey(context, contactModel.key) != null) {
					if(contactModel.isgroupchat) {
						Intent intent = new Intent(context, GroupDetailActivity.class);
						intent.putExtra("groupchat", HttpUtil.gson.toJson(
							ContactUtil.getContactByKey(context,contactModel.key)
						));
						context.startActivity(intent);
					}
					else {
						Intent intent = new Intent(context, ProfileViewActivity.class);
						intent.putExtra("name", contactModel.name);
						intent.putExtra("key", contactModel.key);
						intent.putExtra("phone", contactModel.phone);
						// The profile view always receives the "new here" string, not the
						// contact's own info.
						intent.putExtra("info", context.getString(R.string.app_contact_new_here_message));
						intent.putExtra("avatar", contactModel.avatar);
						intent.putExtra("views", contactModel.viewcount);
						intent.putExtra("added", contactModel.added);
						context.startActivity(intent);
					}
				}
			}
		});
		ImageUtil.setHighlight(holder.image);
		holder.onlineImage.setVisibility(contactModel.added ? View.VISIBLE : View.GONE);

		holder.text.setText(contactModel.name);
		String extraDisplayText = contactModel.getExtraDisplayText();
		if(!StringUtil.isNullOrWhiteSpace(extraDisplayText)) {
			holder.dateText.setText(extraDisplayText);
		}
		else {
			holder.dateText.setText("");
		}
		// Bold marks added contacts that have an extra image set (any value above -1).
		if(contactModel.added && contactModel.extraImage > -1) {
			holder.dateText.setTypeface(holder.dateText.getTypeface(), Typeface.BOLD);
		}
		else {
			holder.dateText.setTypeface(holder.dateText.getTypeface(), Typeface.NORMAL);
		}
		if(!StringUtil.isNullOrWhiteSpace(contactModel.extraText)) {
			// Emojis are drawn at 0.5 scale inside the secondary line.
			holder.extraText.setText(Emoji.getInstance(context).emojify(new SpannableString(contactModel.extraText), 0.5, null));
		}
		else {
			holder.extraText.setText("");
		}
		ChatMessageContent.ChatMessageContentType contentType = contactModel.contentType;

		holder.contentIcon.setVisibility(contentType != null ? View.VISIBLE : View.GONE);
		// Audio gets a track icon, Image and Sticker get a photo icon, Video gets a movie icon,
		// and every other type gets a file icon. The type description replaces the extra text and
		// is indented 25dp to clear the icon.
		if(contentType != null) {
			holder.contentIcon.setImageDrawable(context.getResources().getDrawable(
					contentType == ChatMessageContent.ChatMessageContentType.Audio
					?
					R.drawable.ic_audiotrack_grey600_24dp
					:
					contentType == ChatMessageContent.ChatMessageContentType.Image || contentType == ChatMessageContent.ChatMessageContentType.Sticker ?
							R.drawable.ic_photo_grey600_24dp
							:
							contentType == ChatMessageContent.ChatMessageContentType.Video ?
								R.drawable.ic_movie_creation_grey600_24dp
								:
								R.drawable.ic_insert_drive_file_grey600_24dp
			));
			float scale = context.getResources().getDisplayMetrics().density;
			holder.extraText.setText(contactModel.getContentTypeDescription());
			holder.extraText.setPadding((int) (25.0f * scale), (int) (2.0f * scale), 0, 0);
		}
		else {
			holder.contentIcon.setImageDrawable(null);
			holder.extraText.setPadding(0, 0, 0, 0);
		}
		// For rows that are not view-only, the extra image is hidden and an invite button appears
		// for contacts not yet added.
		if(!contactModel.viewOnly) {
			holder.extraImage.setVisibility(View.GONE);
			holder.inviteBtn.setVisibility(contactModel.added ? View.GONE : View.VISIBLE);
			holder.inviteBtn.setClickable(true);
			holder.inviteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new MaterialDialog.Builder(context)
							.title(context.getString(R.string.app_contact_invite_title))
							.items(R.array.inviteOptions)
							.itemsCallback(new MaterialDialog.ListCallback() {
								@Override
								public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
									dialog.dismiss();
									if(which == 0) {
										// Dropping the first character of the key removes the "p"
										// prefix, leaving digits with no "+".
										ContactUtil.sendSMS(contactModel.key.substring(1), NEW_FRIEND_MESSAGE);
										NotificationUtil.notify(context
												, context.getString(R.string.app_notification_invitation_sms) + contactModel.name);
									}
									else if(which == 1) {
										Intent emailIntent = new Intent(Intent.ACTION_SEND);
										emailIntent.setType("message/rfc822");
										emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
												contactModel.email == null ? "" : contactModel.email});
										emailIntent.putExtra(Intent.EXTRA_SUBJECT,
												context.getString(R.string.app_contact_email_invite_subject));
										emailIntent.putExtra(Intent.EXTRA_TEXT, NEW_FRIEND_MESSAGE);
										try {
											context.startActivity(Intent.createChooser(emailIntent,
													context.getString(R.string.app_contact_invite_title)));
										} catch (ActivityNotFoundException ex) {
											NotificationUtil.notify(context, context.getString(R.string.app_contact_email_invite_failed));
										}
									}
								}
							})
							.show();
				}
			});
		}
		else {
			// View-only rows show the extra image instead, sized as a square of extraImageSize dp
			// when that size is positive.
			holder.inviteBtn.setVisibility(View.GONE);
			if(contactModel.extraImage > -1) {
				holder.extraImage.setImageResource(contactModel.extraImage);
				if (contactModel.extraImageSize > 0) {
					ViewGroup.LayoutParams layoutParams = holder.extraImage.getLayoutParams();
					layoutParams.height = layoutParams.width = (int)(contactModel.extraImageSize
						* context.getResources().getDisplayMetrics().density);
					holder.extraImage.setLayoutParams(layoutParams);
				}
				holder.extraImage.setVisibility(View.VISIBLE);
			}
			else {
				holder.extraImage.setImageDrawable(null);
				holder.extraImage.setVisibility(View.GONE);
			}
		}
		// Runs last, so for added, non-view-only, non-group contacts the views count overrides any
		// date text set above.
		if(contactModel.added && !contactModel.viewOnly && !contactModel.isgroupchat) {
			holder.dateText.setText("Views: " + contactModel.viewcount);
		}
	}

	public static void launchContacts(Context context) {
		launchContacts(context, (String)null);
	}

	/**
	 * Takes the title and the preselected keys from the selection.
	 */
	public static void launchContacts(Context context, ContactSelection selection) {
		launchContacts(context, selection.title, selection.contactKeys, selection);
	}

	public static void launchContacts(Context context, String title) {
		launchContacts(context, title, null);
	}

	public static void launchContacts(Context context, String title, ArrayList<String> contactKeys) {
		launchContacts(context, title, contactKeys, null);
	}

	/**
	 * Each extra is added only when it is non-null, so the contact screen sees an extra as absent
	 * rather than null.
	 */
	public static void launchContacts(Context context, String title, ArrayList<String> contactKeys, ContactSelection selection) {
		Intent intent = new Intent(context, ContactActivity.class);
		if(title != null) {
			intent.putExtra("title", title);
		}
		if(contactKeys != null) {
			intent.putExtra("contacts", contactKeys);
		}
		if(selection != null) {
			intent.putExtra("selection", HttpUtil.gson.toJson(selection));
		}
		context.startActivity(intent);
	}

	/**
	 * First asks the server whether the contact already has a profile. If it does, the indexed
	 * local contact is marked added, an accept notification is sent, and the open contact screen
	 * and drawer are refreshed. If not, the contact is added to the profile, marked pending with a
	 * clock icon, and sent an SMS invite. Changes go to the instance returned by getContactByKey,
	 * so every view sharing it sees them.
	 */
	public static void addContact(final Context context, final ContactModel contactModel) {
		ProfileModel profile = ProfileUtil.getProfile(context);
		final ContactProfileModel contactProfileModel = new ContactProfileModel(profile, contactModel);

		HttpUtil.postAsync(context, "CheckIfProfileExists", contactProfileModel
			, ContactModel.class, new HttpUtil.HttpRequestCallback<ContactModel>() {
			@Override
			public void execute(ContactModel result) {
				final ContactActivity contactActivity = ContactActivity.getContactActivity();
				ContactModel contact = getContactByKey(context, contactModel.key);
				if(result != null) {
					ContactUtil.updateContact(context, result, contact);
					contact.added = true;
					contact.pending = false;
					contact.extraText = context.getString(R.string.app_contact_new_here_message);
					contact.rightExtraText = "Views: " + contactModel.viewcount;
					PSBUtil.sendAcceptNotification(context, contact.key);
					if(contactActivity != null) {
						contactActivity.refresh();
					}
					NotificationUtil.notify(context, String.format("Added %s !!!", contactModel.name));
					MainActivity mainActivity = ChatActivity.getMainActivity();
					if(mainActivity != null) {
						ProfileModel profile = ProfileUtil.getProfile(context);
						mainActivity.updateDrawerList(profile);
					}
				}
				else {
					HttpUtil.postAsync(context, "AddContactToProfile"
						,contactProfileModel, Object.class, new HttpUtil.HttpRequestCallback<Object>() {
						@Override
						public void execute(Object result) {
							contact.pending = true;
							contact.extraImage = R.drawable.ic_schedule_black_24dp;
							ContactUtil.sendSMS(contact.phone, NEW_FRIEND_MESSAGE);
							if(contactActivity != null) {
								contactActivity.refresh();
							}
							NotificationUtil.notify(context, String.format("Added %s !!!", contact.name));
						}
					});
				}
			}
		});

	}
}
