/*
 * Screen that asks for a country code and a phone number and validates them. After the user
 * confirms, it sends a verification SMS and shows a wait dialog that cannot be cancelled. The
 * country field is forced to begin with "+". It is prefilled from ContactUtil.getCountryCode after
 * its watcher is attached, so the prefill gets the "+" as well. The instance, the wait dialog and
 * a MainActivity are kept in static fields. This lets the static exit save the number into the
 * profile, close this screen and have MainActivity reload the profile. The back key is ignored.
 */
package com.ralvolin.rtt;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ProfileUtil;

public class PhoneVerificationActivity extends AppCompatActivity {
    private EditText mCountryCode;
    private EditText mPhoneNumber;
    /**
     * Set in onCreate to the most recently created instance. exit acts on it and does nothing
     * while it is null.
     */
    private static PhoneVerificationActivity mPhoneVerificationActivity;
    public static SweetAlertDialog mDialog;
    /**
     * Supplied through setMainActivity. exit reloads its profile only when it is non-null.
     */
    private static MainActivity mMainActivity;

    public static void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_phone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.app_phone_verification);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);


        mPhoneVerificationActivity = this;

        // Built here but shown only after the user confirms sending the SMS. setCancelable(false)
        // stops the back key and outside taps from closing it.
        mDialog = new SweetAlertDialog(PhoneVerificationActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        mDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        mDialog.setTitleText(getString(R.string.app_phone_verification_wait_msg));
        mDialog.setCancelable(false);
        mPhoneNumber = (EditText) findViewById(R.id.phone_number);
        mPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        mCountryCode = (EditText) findViewById(R.id.country_code);
        mCountryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String s = editable.toString();
                // Inserting into the Editable calls afterTextChanged again. By then the text
                // starts with "+", so the recursion stops after one level. For example, typing "4"
                // into an empty field gives "+4", while an empty field stays empty.
                if (s.length() > 0 && !s.startsWith("+")) {
                    editable.insert(0, "+");
                    mCountryCode.requestFocus();
                    // Moves the cursor past the inserted "+" and the digits, so further typing
                    // lands at the end.
                    mCountryCode.setSelection(mCountryCode.getText().length());
                }
            }
        });
        mCountryCode.setText(ContactUtil.getCountryCode(this));
        Button confirmButton = (Button) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isValidPhoneNumber;
                // Drops the leading "+". For example, "+44" becomes "44"; an emptied field stays empty.
                String countryCode = mCountryCode.getText().toString().replaceFirst("^\\+", "");
                String phoneNumber = mPhoneNumber.getText().toString();
                // Validation uses country code plus number, the number the SMS below goes to.
                String verifyNumber = ContactUtil.regexFixPhone(countryCode + phoneNumber);
                // The SMS target is the joined and fixed number with a "+" put back in front.
                String validPhoneNumber = "+" + verifyNumber;
                // The country code without its "+" and the joined number are both passed to the
                // check. A false result shows the error dialog and sends nothing.
                isValidPhoneNumber = ContactUtil.isValidPhoneNumberForCountry(PhoneVerificationActivity.this, countryCode, verifyNumber);
                if (isValidPhoneNumber) {
                    new SweetAlertDialog(PhoneVerificationActivity.this, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(getString(R.string.app_phone_verification_completed))
                            .setContentText(getString(R.string.app_phone_verification_completed_msg))
                            .setCancelText(getString(R.string.app_dialog_no))
                            .setConfirmText(getString(R.string.app_dialog_yes))
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                    // Uses the validPhoneNumber captured when the confirm button
                                    // was pressed, not the current field contents.
                                    ContactUtil.sendSMSMessage(validPhoneNumber, ContactUtil.getVerificationMessage(PhoneVerificationActivity.this));
                                    // Shows the shared wait dialog created in onCreate.
                                    mDialog.show();
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();
                } else {
                    new SweetAlertDialog(PhoneVerificationActivity.this, SweetAlertDialog.ERROR_TYPE)
                            .setTitleText(getString(R.string.app_phone_verification_failed))
                            .setContentText(getString(R.string.app_phone_verification_failed_msg))
                            .setConfirmText(getString(R.string.app_dialog_ok))
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismissWithAnimation();
                                }
                            })
                            .show();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {

    }

    public static void exit() {
        if (mPhoneVerificationActivity != null) {
            // The number is saved to the profile before finishing, so the profile is already
            // updated when MainActivity reloads it.
            mPhoneVerificationActivity.updatePhoneNumber();
            mPhoneVerificationActivity.finish();
            if (mMainActivity != null) {
                mMainActivity.loadProfile();
            }
        }
    }

    private void updatePhoneNumber() {
        // Unlike the click handler, this joins the country field text as shown, "+" included,
        // before calling regexFixPhone.
        String phone = ContactUtil.regexFixPhone(mCountryCode.getText().toString() + mPhoneNumber.getText().toString());
        ProfileModel profileModel = ProfileUtil.getProfile(this);
        profileModel.phone = phone;
        // The profile key is "p" followed by the fixed number. NowService.startService will start
        // only once a key like this exists.
        profileModel.key = "p" + phone;
        ProfileUtil.updateProfileInfo(this, profileModel);
    }
}
