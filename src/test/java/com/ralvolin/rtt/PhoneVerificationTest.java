/*
 * Runs the phone verification screen as a first start. enter fills the country code and number
 * fields and presses confirm; a valid pair gets a success dialog, and its confirm sends the SMS.
 * refused() builds a fresh screen, expects an error dialog and checks by identity that no new SMS
 * was recorded. PhoneVerificationActivity.mDialog is static, so each test reads the waiting dialog
 * of the last screen created.
 */
package com.ralvolin.rtt;

import static com.ralvolin.rtt.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Job 1: a first start, with no number on the SIM, verifies the number by SMS. */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest {
    @BeforeClass
    public static void firstStart() {
        // Set before any test and never cleared here, so every startMain in this class opens the
        // verification screen next.
        System.setProperty("rtt.device.firstStart", "true");
    }

    private PhoneVerificationActivity enter(PhoneVerificationActivity screen, String countryCode, String number) {
        ((EditText) screen.findViewById(R.id.country_code)).setText(countryCode);
        ((EditText) screen.findViewById(R.id.phone_number)).setText(number);
        screen.findViewById(R.id.confirm_button).performClick();
        return screen;
    }

    @Test
    public void verifiedNumberIsSavedAndRegistered() throws Exception {
        startMain();
        enter(startNext(PhoneVerificationActivity.class), "+1", "2015550100");
        SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, confirm.getAlerType());
        confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor(() -> !PhoneVerificationActivity.mDialog.isShowing());
        ProfileModel profile = ProfileUtil.getProfile(app());
        // The code +1 and the number 2015550100 are joined without the plus into 12015550100, and
        // the key adds a leading p.
        assertEquals("12015550100", profile.phone);
        assertEquals("p12015550100", profile.key);
        // the owner's card has no photo: no avatar, so the letter avatar shows
        assertTrue(StringUtil.isNullOrWhiteSpace(profile.avatar));
        assertNotNull(startService());
        // waitFor repeats the request until the server answers with the new key.
        waitFor(() -> post("GetContactsProfiles", "{\"Keys\":[\"p12015550100\"]}").contains("p12015550100"));
    }

    @Test
    public void smsGoesToTheNumberWithItsCountryCode() throws Exception {
        startMain();
        // this phone's number under another country code: the SMS goes there, not to this phone
        enter(startNext(PhoneVerificationActivity.class), "+44", "2015550100");
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        // The destination keeps the plus: +44 joined with 2015550100 gives +442015550100.
        assertEquals("+442015550100", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // Pending main-thread work runs first, so the waiting dialog is checked only after it had
        // its chance to close.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneVerificationActivity.mDialog.isShowing());
    }

    /** Confirms on a fresh verification screen; the number is refused and no SMS goes out. */
    private void refused(String countryCode, String number) {
        ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
        // May be null before any SMS; assertSame later proves that no newer send was recorded.
        Object sent = sms.getLastSentMultipartTextMessageParams();
        enter(Robolectric.buildActivity(PhoneVerificationActivity.class).setup().get(), countryCode, number);
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        assertSame(sent, sms.getLastSentMultipartTextMessageParams());
        assertFalse(PhoneVerificationActivity.mDialog.isShowing());
    }

    @Test
    public void tooShortNumberIsRefused() {
        // Four digits are too short.
        refused("+1", "1234");
    }

    @Test
    public void emptyFieldsAreRefused() {
        refused("+1", "");
        // An empty number and an empty country code are each refused on their own.
        refused("", "2015550100");
    }
}
