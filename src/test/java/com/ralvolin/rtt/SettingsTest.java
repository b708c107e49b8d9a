/*
 * Exercises the settings screen reached from the drawer. Tests start the main screen, open
 * SettingActivity, take the NowPreferenceFragment from R.id.root_setting and click preferences
 * through their dialogs. They then check the profile returned by ProfileUtil, the drawer header,
 * the preference summaries and the server. Profile deletion is checked directly through
 * ProfileUtil, and the number test reads the verification code back out of the last SMS.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.MultiSelectListPreference;
import android.telephony.SmsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvolin.rtt.fragment.NowPreferenceFragment;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ProfileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/** Job 10: settings, opened from the drawer: a new name is saved and sent; the screenshot option stays unpaid; blocked contacts list the phone's contacts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void nameIsSavedAndSentAndScreenshotPurchaseEndsUnpaid() throws Exception {
        MainActivity main = startMain();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Position 5 counts the drawer's header, which sits at adapter position 0, as the header
        // lookup below shows.
        drawer.performItemClick(null, 5, 5);
        SettingActivity settings = startNext(SettingActivity.class);
        NowPreferenceFragment prefs = (NowPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.root_setting);

        prefs.findPreference("prefProfileName").performClick(prefs.getPreferenceScreen());
        MaterialDialog dialog = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        // an empty name or one over 35 characters can't be confirmed
        dialog.getInputEditText().setText("");
        // Empty text keeps confirm disabled; 36 characters, one over the limit, does too.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getInputEditText().setText("x".repeat(36));
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getInputEditText().setText("Olivia Renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // For a header position the adapter hands back the header view itself, so its text can be
        // polled as it changes.
        TextView header = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.header_name);
        waitFor(() -> "Olivia Renamed".equals(header.getText().toString()));
        assertEquals("Olivia Renamed", prefs.findPreference("prefProfileName").getSummary());
        // Fetching profile p12015550100 from the server shows that the new name was sent there.
        assertTrue(post("GetContactsProfiles", "{\"Keys\":[\"p12015550100\"]}").contains("Olivia Renamed"));

        // the billing stand-in answers unpaid: the option stays unpaid, unchecked and looks disabled,
        // and the click changes no setting (so nothing is sent)
        List<String> changed = new ArrayList<>();
        // The listener records every preference key written; the local variable keeps it
        // reachable, since SharedPreferences holds listeners weakly.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (sp, key) -> changed.add(key);
        prefs.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        CheckBoxPreference screenshots = (CheckBoxPreference) prefs.findPreference("prefDisableScreenshot");
        screenshots.performClick(prefs.getPreferenceScreen());
        // Idling the main looper lets work posted by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), changed);
        ProfileModel profile = ProfileUtil.getProfile(app());
        assertFalse(profile.paidedForDisableScreenshot);
        assertTrue(profile.allowScreenShot);
        assertFalse(screenshots.isChecked());
        // The row's title view carries the disabled look; the drawer only serves as a parent for
        // building the row.
        assertFalse(screenshots.getView(null, drawer).findViewById(android.R.id.title).isEnabled());

        // blocked contacts opens with the phone's contacts before any have come back from the server
        MultiSelectListPreference blocked = (MultiSelectListPreference) prefs.findPreference("prefBlockedContacts");
        blocked.performClick(prefs.getPreferenceScreen());
        assertTrue(blocked.getDialog().isShowing());
        // The first entry pairs a phone contact's name with its key.
        assertEquals("Alice Moreau", blocked.getEntries()[0]);
        assertEquals("p12015550101", blocked.getEntryValues()[0]);
    }

    @Test
    public void deletedProfileIsNotKeptInTheCache() throws Exception {
        startMain();
        ProfileModel deleted = ProfileUtil.getProfile(app());
        deleted.name = "Olivia Renamed";
        // A one-element array lets the callback set a flag, which a lambda could not do by
        // reassigning a local.
        boolean[] done = new boolean[1];
        ProfileUtil.deleteProfile(app(), profile -> done[0] = true);
        waitFor(() -> done[0]);
        // a new profile is built from the phone's card, with the same key
        ProfileModel rebuilt = ProfileUtil.getProfile(app());
        // The name set on the old object must not come back, while the key stays the same.
        assertNotEquals("Olivia Renamed", rebuilt.name);
        assertEquals(deleted.key, rebuilt.key);
    }

    @Test
    public void numberIsAddedWithTheCodeAsTheKeyboardCapitalizesIt() throws Exception {
        MainActivity main = startMain();
        ListView drawer = main.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, 5, 5);
        SettingActivity settings = startNext(SettingActivity.class);
        NowPreferenceFragment prefs = (NowPreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.root_setting);

        prefs.findPreference("prefProfileNumbers").performClick(prefs.getPreferenceScreen());
        ((MaterialDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The neutral button pressed just before opens this input for another number.
        MaterialDialog number = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        number.getInputEditText().setText("+12015550199");
        number.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the SweetAlert sends the SMS and opens the code dialog read below.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();

        // the code the SMS carried, typed in capitals
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        // The SMS may be split into parts, so they are joined. Its last 10 characters are taken as
        // the code and upper-cased to show that case is ignored.
        String text = String.join("", sms.getLastSentMultipartTextMessageParams().getParts());
        MaterialDialog code = (MaterialDialog) ShadowAlertDialog.getLatestAlertDialog();
        code.getInputEditText().setText(text.substring(text.length() - 10).toUpperCase());
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The message prints the phones list on failure; the number is stored as p plus its
        // digits, without the plus.
        assertTrue(String.valueOf(ProfileUtil.getProfile(app()).phones), ProfileUtil.getProfile(app()).phones.contains("p12015550199"));
    }
}
