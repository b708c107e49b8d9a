/*
 * Stand-in for the device's contacts provider and SMS network under Robolectric. Robolectric runs
 * the app on a JVM with no ContactsProvider and no radio, so the app's ContactsContract queries
 * (phones and the owner's Profile card) are answered here from in-memory rows, and a text that
 * SmsManager sends to the phone's own number (see SmsNetworkShadow), or one sent from any number
 * through deliverSms, comes in as an SMS_RECEIVED broadcast carrying a real 3GPP SMS-DELIVER PDU.
 */
package com.ralvolin.rtt.stubs.device;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

public class DeviceStandIns {

    /** Phone rows: display name and number; contact ids by display name. */
    private static final List<String[]> phones = new ArrayList<>();
    private static final Map<String, Long> contactIds = new LinkedHashMap<>();
    private static String ownerName;
    /** The phone's own number, where the SMS network delivers texts sent to it. */
    private static String ownNumber;

    /** Adds a phone row; rows with the same name belong to one contact. */
    public static void addContact(String name, String number) {
        if (!contactIds.containsKey(name)) {
            contactIds.put(name, (long) contactIds.size() + 1);
        }
        phones.add(new String[] { name, number });
    }

    /** Reads "Name,+number" lines; blank lines and lines starting with # are skipped. */
    public static void loadContacts(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int comma = line.lastIndexOf(',');
            if (line.isEmpty() || line.startsWith("#") || comma < 0) {
                continue;
            }
            addContact(line.substring(0, comma).trim(), line.substring(comma + 1).trim());
        }
    }

    /** The owner's Profile card name and the phone's own number (e.g. "+12015550100"). */
    public static void setOwner(String name, String number) {
        ownerName = name;
        ownNumber = number;
    }

    /** Forgets all rows and the owner. */
    public static void clear() {
        phones.clear();
        contactIds.clear();
        ownerName = null;
        ownNumber = null;
    }

    /**
     * Registers the contacts provider and sets up the SIM: its country from the own number and,
     * when simShowsNumber, the own number as line 1 (the app then knows it without verification).
     */
    public static void install(Application app, boolean simShowsNumber) {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
        if (ownNumber != null) {
            try {
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                String region = util.getRegionCodeForCountryCode(util.parse(ownNumber, "ZZ").getCountryCode());
                shadowOf(telephony).setSimCountryIso(region.toLowerCase());
            } catch (Exception e) {
            }
        }
        shadowOf(telephony).setLine1Number(simShowsNumber ? ownNumber : null);
    }

    /** Carries a text sent to destination: it reaches this phone when that is its own number. */
    static void carry(String destination, List<String> parts) {
        if (ownNumber != null && PhoneNumberUtils.compare(destination, ownNumber)) {
            deliver(ownNumber, parts);
        }
    }

    /** An SMS from any number arrives on this phone (split as the sender's phone would). */
    public static void deliverSms(String from, String body) {
        deliver(from, SmsManager.getDefault().divideMessage(body));
    }

    /** Broadcasts SMS_RECEIVED with one SMS-DELIVER PDU per part (Robolectric delivers it on the main looper). */
    private static void deliver(String from, List<String> parts) {
        Object[] pdus = new Object[parts.size()];
        for (int i = 0; i < pdus.length; i++) {
            pdus[i] = deliverPdu(from, parts.get(i), System.currentTimeMillis());
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    /** GSM 7-bit default alphabet, and its extension table reached by escape 0x1B. */
    private static final String GSM =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    private static final String GSM_EXT = "\f^{}\\[~]|\u20ac";
    private static final int[] GSM_EXT_CODES = { 0x0A, 0x14, 0x28, 0x29, 0x2F, 0x3C, 0x3D, 0x3E, 0x40, 0x65 };

    /**
     * 3GPP TS 23.040 SMS-DELIVER with no SMSC: originating address, PID 0, GSM 7-bit (or UCS-2
     * when a character is not in the GSM alphabet), service centre time stamp in UTC.
     */
    static byte[] deliverPdu(String from, String body, long time) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);                    // SMSC information length: none
        pdu.write(0x04);                    // TP-MTI = SMS-DELIVER, TP-MMS = no more messages
        String digits = from.replaceAll("[^0-9]", "");
        pdu.write(digits.length());         // TP-OA: number of digits, type, semi-octets
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
            pdu.write((high << 4) | (digits.charAt(i) - '0'));
        }
        pdu.write(0x00);                    // TP-PID

        ByteArrayOutputStream septets = new ByteArrayOutputStream();
        boolean gsm = true;
        for (int i = 0; i < body.length() && gsm; i++) {
            char ch = body.charAt(i);
            int code = GSM.indexOf(ch);
            int ext = GSM_EXT.indexOf(ch);
            if (code >= 0 && ch != '\u001b') {
                septets.write(code);
            } else if (ext >= 0) {
                septets.write(0x1B);
                septets.write(GSM_EXT_CODES[ext]);
            } else {
                gsm = false;
            }
        }
        pdu.write(gsm ? 0x00 : 0x08);       // TP-DCS

        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(time);
        int[] stamp = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
        for (int v : stamp) {               // TP-SCTS, swapped semi-octets, time zone 0
            pdu.write(((v % 10) << 4) | (v / 10));
        }

        if (gsm) {
            byte[] s = septets.toByteArray();
            byte[] packed = new byte[(s.length * 7 + 7) / 8];
            for (int i = 0; i < s.length; i++) {
                int bit = i * 7;
                packed[bit / 8] |= (byte) (s[i] << (bit % 8));
                if (bit % 8 > 1) {
                    packed[bit / 8 + 1] |= (byte) (s[i] >> (8 - bit % 8));
                }
            }
            pdu.write(s.length);            // TP-UDL in septets
            pdu.write(packed, 0, packed.length);
        } else {
            byte[] ucs2 = body.getBytes(StandardCharsets.UTF_16BE);
            pdu.write(ucs2.length);         // TP-UDL in octets
            pdu.write(ucs2, 0, ucs2.length);
        }
        return pdu.toByteArray();
    }

    /** Answers ContactsContract phones (Phone.CONTENT_URI) and the owner's card (Profile.CONTENT_URI). */
    public static class ContactsProvider extends ContentProvider {

        private static final String[] PHONE_COLUMNS = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
                Phone.PHOTO_URI, Phone.IS_SUPER_PRIMARY, Phone.CONTACT_ID };
        private static final String[] PROFILE_COLUMNS = { ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI };

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<Object[]> rows = new ArrayList<>();
            String[] columns;
            if (uri.equals(Phone.CONTENT_URI)) {
                columns = PHONE_COLUMNS;
                for (int i = 0; i < phones.size(); i++) {
                    String[] p = phones.get(i);
                    rows.add(new Object[] { i + 1, p[0], p[1], null, 0, contactIds.get(p[0]) });
                }
            } else if (uri.equals(ContactsContract.Profile.CONTENT_URI)) {
                columns = PROFILE_COLUMNS;
                if (ownerName != null) {
                    rows.add(new Object[] { ContactsContract.Profile.MIN_ID, ownerName, null });
                }
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            if (projection == null) {
                projection = columns;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    for (int j = 0; j < columns.length; j++) {
                        if (columns[j].equals(projection[i])) {
                            values[i] = row[j];
                        }
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}
