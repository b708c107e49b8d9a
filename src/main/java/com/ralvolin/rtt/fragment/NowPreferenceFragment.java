/*
 * Settings screen for the signed-in user's profile. onCreate inflates the preference XML, seeds
 * SharedPreferences from the stored ProfileModel, and wires click handlers that open dialogs to
 * edit the status text and name, add or remove registered phone numbers (new numbers need an SMS
 * code), buy the screenshot-blocking option, and delete the profile. These handlers all close over
 * one ProfileModel loaded in onCreate and save it through ProfileUtil after each edit. Between
 * onResume and onPause the fragment also listens for SharedPreferences changes, copies each
 * changed setting into a freshly loaded profile and saves it. Seeding runs in onCreate, before the
 * listener is registered, so those writes are not echoed back into the profile.
 */
package com.ralvolin.rtt.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ralvolin.rtt.ChatActivity;
import com.ralvolin.rtt.MainActivity;
import com.ralvolin.rtt.NowService;
import com.ralvolin.rtt.R;
import com.ralvolin.rtt.components.DisabledAppearanceCheckboxPreference;
import com.ralvolin.rtt.inappbilling.IabHelper;
import com.ralvolin.rtt.model.ProfileModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.InAppPurchase;
import com.ralvolin.rtt.util.NotificationUtil;
import com.ralvolin.rtt.util.PSBUtil;
import com.ralvolin.rtt.util.ProfileUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Besides the click handlers built in onCreate, the fragment itself is the SharedPreferences
 * listener, so toggled settings reach onSharedPreferenceChanged rather than per-preference
 * callbacks.
 */
public class NowPreferenceFragment extends PreferenceFragment
        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Progress dialog used only by the delete-profile flow; it is built once in onCreate and shown
     * until the server deletion finishes.
     */
    private SweetAlertDialog mDialog;
    /**
     * Billing helper that onDestroy disposes when it is set; purchases here go through
     * InAppPurchase.startPurchase instead.
     */
    private IabHelper mHelper;

    /**
     * Product id passed to InAppPurchase.startPurchase when the user buys the disable-screenshot
     * option.
     */
    static final String ITEM_SKU = "com.ralvolin.rtt.disablescreenshot";
    /**
     * Request code passed with the purchase request, used to match the purchase result to this
     * flow.
     */
    static final int PURCHASE_DISABLE_SCREENSHOT_CODE = 10001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hosting activity is captured once and used as the Context by every dialog and
        // ProfileUtil call created below.
        final Context context = getActivity();

        // setCancelable(false) keeps Back from closing the progress dialog while the delete calls
        // are running; the flow itself closes it with cancel().
        mDialog = new SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE);
        mDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        mDialog.setTitleText(getString(R.string.app_profile_delete_title));
        mDialog.setCancelable(false);

        // The preference hierarchy must be inflated before any findPreference call below, or those
        // lookups return null.
        addPreferencesFromResource(R.xml.settings_view);

        // Every click handler below shares and mutates this single instance, so an edit made in
        // one dialog is visible to the next one without reloading.
        ProfileModel profile = ProfileUtil.getProfile(context);

        // The overload is chosen by the field's type: the two notification fields go through the
        // String version and the download and contact flags through the boolean version.
        setDefaultValueFor("prefVibrate", profile.notification_vibrate);
        setDefaultValueFor("prefLight", profile.notification_light);
        setDefaultValueFor("prefAutoDownloadFiles", profile.autoDownload);
        setDefaultValueFor("prefDownloadFilesOnWifiOnly", profile.wifiOnlyDownload);
        setDefaultValueFor("prefAllowAnonymousContact", profile.allowAnonymousContact);

        // Blocked contacts are re-seeded whenever the stored set's size differs from the profile's
        // set.
        setDefaultSetFor("prefBlockedContacts", profile.blockedContacts);

        // The cast requires the XML to declare this key with DisabledAppearanceCheckboxPreference;
        // if the key is missing, findPreference returns null and the next line throws.
        final DisabledAppearanceCheckboxPreference disableScreenshotPreference = (DisabledAppearanceCheckboxPreference) findPreference("prefDisableScreenshot");
        disableScreenshotPreference.setEnabledAppearance(profile.paidedForDisableScreenshot);
        // The purchase handler is attached only when the option is unpaid at creation; once paid,
        // the checkbox behaves as a normal toggle.
        if (!profile.paidedForDisableScreenshot) {
            disableScreenshotPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Guards repeat clicks after a purchase completed while this screen was still
                    // open, because the listener stays attached after the callback sets the flag.
                    if(profile.paidedForDisableScreenshot) return false;

                    // The callback runs only on a successful purchase; it marks the option paid,
                    // restores the normal appearance and pushes the profile to the server.
                    InAppPurchase.startPurchase(getActivity(), ITEM_SKU, PURCHASE_DISABLE_SCREENSHOT_CODE, new InAppPurchase.InAppPurchaseCallback() {
                        @Override
                        public void execute() {
                            NotificationUtil.notify(getActivity(), "Successfully purchased option");

                            profile.paidedForDisableScreenshot = true;
                            disableScreenshotPreference.setEnabledAppearance(true);

                            // updating stays true while the server update is in flight and is
                            // cleared in its callback, which then saves the in-memory profile
                            // locally; the profile passed to the callback is ignored.
                            profile.updating = true;
                            ProfileUtil.updateProfile(context, profile, new ProfileUtil.ProfileCallback() {
                                @Override
                                public void execute(ProfileModel tmprofile) {
                                    profile.updating = false;
                                    ProfileUtil.updateProfileInfo(context, profile);
                                }
                            });
                        }
                    });

                    // Unpaid clicks always leave the box unchecked after startPurchase returns, so
                    // screenshots stay allowed until the user buys and then checks it again;
                    // because the preference persists the value, unchecking a box that was on also
                    // reaches onSharedPreferenceChanged.
                    disableScreenshotPreference.setChecked(false);

                    // Returning false leaves the click unconsumed, so the preference's normal
                    // click handling still runs after this listener.
                    return false;
                }
            });
        }

        // Each editable preference is null-checked, so a key absent from the XML just skips wiring
        // that row.
        final Preference profileInfoPreference = findPreference("prefProfileInfo");
        if (profileInfoPreference != null) {
            profileInfoPreference.setSummary(profile.info);
            profileInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The input is prefilled with the current status, empty input is not accepted
                    // (the false argument), and 35 characters is the limit the dialog enforces;
                    // the text is read only in onPositive, so the onInput callback is left empty.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.app_preference_profile_status_dialog_title))
                            .positiveText(R.string.app_dialog_ok)
                            .negativeText(R.string.app_dialog_cancel)
                            .iconRes(R.drawable.ic_person_grey600_24dp)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                            .input(context.getString(R.string.app_preference_profile_status_hint_text), profile.info, false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                }
                            }).inputMaxLength(35, getResources().getColor(R.color.main_color_500))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    EditText input = dialog.getInputEditText();

                                    // The profile is changed in memory and the summary refreshed
                                    // before the server confirms, so the new text shows at once
                                    // even while the update is still pending.
                                    profile.info = input.getText().toString();

                                    profile.updating = true;
                                    preference.setSummary(profile.info);

                                    // The local copy is saved only in the completion callback,
                                    // after updating is cleared, so the stored profile never keeps
                                    // updating set to true.
                                    ProfileUtil.updateProfile(context, profile, new ProfileUtil.ProfileCallback() {
                                        @Override
                                        public void execute(ProfileModel tmprofile) {
                                            profile.updating = false;
                                            ProfileUtil.updateProfileInfo(context, profile);

                                            NotificationUtil.notify(context, context.getString(R.string.app_preference_profile_status_updated_message));
                                        }
                                    });
                                }
                            });

                    final MaterialDialog dialog = builder.build();
                    // The cursor tint is applied after build() because the input EditText only
                    // exists once the dialog is built.
                    ImageUtil.setCursorDrawableColor(dialog.getInputEditText(), getResources().getColor(R.color.main_color_500));
                    dialog.show();

                    return false;
                }
            });
        }

        final Preference profileNamePreference = findPreference("prefProfileName");
        if (profileNamePreference != null) {
            profileNamePreference.setSummary(profile.name);
            profileNamePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same edit flow as the status dialog, applied to the display name with the
                    // same 35-character limit.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.app_preference_profile_name_dialog_title))
                            .positiveText(R.string.app_dialog_ok)
                            .negativeText(R.string.app_dialog_cancel)
                            .iconRes(R.drawable.ic_person_grey600_24dp)
                            .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                            .input(context.getString(R.string.app_preference_profile_name_hint_text), profile.name, false, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                }
                            }).inputMaxLength(35, getResources().getColor(R.color.main_color_500))
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    EditText input = dialog.getInputEditText();

                                    profile.name = input.getText().toString();

                                    profile.updating = true;
                                    preference.setSummary(profile.name);

                                    ProfileUtil.updateProfile(context, profile, new ProfileUtil.ProfileCallback() {
                                        @Override
                                        public void execute(ProfileModel tmprofile) {
                                            profile.updating = false;
                                            ProfileUtil.updateProfileInfo(context, profile);

                                            // The main activity is looked up statically and its
                                            // drawer header refreshed with the new name; any
                                            // exception is swallowed so the confirmation notice
                                            // still shows.
                                            MainActivity tmainActivity = ChatActivity.getMainActivity();
                                            if (tmainActivity != null) {
                                                try {
                                                    tmainActivity.updateHeaderView(profile);
                                                }
                                                catch (Exception ex) {}
                                            }

                                            NotificationUtil.notify(context, context.getString(R.string.app_preference_profile_name_updated_message));
                                        }
                                    });
                                }
                            });

                    final MaterialDialog dialog = builder.build();
                    ImageUtil.setCursorDrawableColor(dialog.getInputEditText(), getResources().getColor(R.color.main_color_500));
                    dialog.show();

                    return false;
                }
            });
        }

        final Preference profileNumberPreference = findPreference("prefProfileNumbers");
        if (profileNumberPreference != null) {
            // The summary lists every registered number in display form and is refreshed after
            // each add or remove.
            profileNumberPreference.setSummary(profile.getFormattedNumbers(context));
            profileNumberPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Positive is Remove and neutral is Add; with autoDismiss off, no button
                    // closes this dialog by itself, so each handler dismisses it when its work is
                    // done.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.app_preference_profile_number_dialog_title))
                            .positiveText(R.string.app_dialog_remove)
                            .negativeText(R.string.app_dialog_cancel)
                            .neutralText(R.string.app_dialog_add)
                            .iconRes(R.drawable.ic_person_grey600_24dp)
                            .items(profile.getFormattedNumberCharacters(context))
                            .autoDismiss(false)
                            .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                                @Override
                                public boolean onSelection(MaterialDialog materialDialog, Integer[] integers, CharSequence[] charSequences) {
                                    return true;
                                }
                            })
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(final MaterialDialog dialog) {
                                    // Selected indices point into the same formatted list used for
                                    // the items, so each one is normalized back to a stored key
                                    // before comparison; for example phones [A, B, C] with
                                    // profile.key A and rows 0 and 2 ticked gives phoneKeys [C].
                                    Integer[] numberIndexes = dialog.getSelectedIndices();

                                    final ArrayList<String> phoneKeys = new ArrayList<String>();
                                    CharSequence[] phoneNumbers = profile.getFormattedNumberCharacters(context);

                                    String key;

                                    // The profile's own key can never be removed
                                    for (Integer index : numberIndexes) {
                                        key = phoneNumbers[index].toString();
                                        key = ContactUtil.normalizePhone(null, key);

                                        if(!key.equals(profile.key)) phoneKeys.add(key);
                                    }

                                    // When only the profile's own number was ticked, or nothing,
                                    // no confirmation is shown and the list dialog stays open.
                                    if(phoneKeys.size() >= 1) {
                                        new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                                                .setTitleText(context.getString(R.string.app_preference_profile_number_dialog_title))
                                                .setContentText(context.getString(R.string.app_preference_profile_number_remove_msg))
                                                .setCancelText(context.getString(R.string.app_dialog_no))
                                                .setConfirmText(context.getString(R.string.app_dialog_yes))
                                                .showCancelButton(true)
                                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.cancel();

                                                        // Kept order is preserved: continuing the example,
                                                        // phones [A, B, C] minus [C] gives [A, B].
                                                        ArrayList<String> newPhoneKeys = new ArrayList<>();
                                                        for (String phoneKey : profile.phones) {
                                                            if (!phoneKeys.contains(phoneKey)) {
                                                                newPhoneKeys.add(phoneKey);
                                                            }
                                                        }

                                                        // oldKeys is refilled with the full list from before
                                                        // this change, so the saved profile carries both the
                                                        // previous and the new numbers.
                                                        profile.oldKeys.clear();
                                                        profile.oldKeys.addAll(profile.phones);

                                                        profile.phones = newPhoneKeys;
                                                        ProfileUtil.updateProfileInfo(context, profile);

                                                        profileNumberPreference.setSummary(profile.getFormattedNumbers(context));

                                                        // The service is told to refresh its subscription
                                                        // only after the new list is saved locally.
                                                        PSBUtil.sendServiceMessage(NowService.NOW_UPDATE_SUBSCRIPTION);

                                                        // This closes the number list dialog, which
                                                        // autoDismiss would otherwise leave open.
                                                        dialog.dismiss();
                                                    }
                                                })
                                                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                    @Override
                                                    public void onClick(SweetAlertDialog sDialog) {
                                                        sDialog.cancel();
                                                    }
                                                })
                                                .show();
                                    }

                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onNeutral(final MaterialDialog materialDialog) {
                                    // Add-number dialog: phone input capped at 20 characters and,
                                    // with autoDismiss off, it stays open through validation
                                    // errors and the SMS check.
                                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                            .title(context.getString(R.string.app_preference_profile_add_number_dialog_title))
                                            .positiveText(R.string.app_dialog_ok)
                                            .negativeText(R.string.app_dialog_cancel)
                                            .iconRes(R.drawable.ic_person_grey600_24dp)
                                            .autoDismiss(false)
                                            .inputType(InputType.TYPE_CLASS_PHONE)
                                            .input(context.getString(R.string.app_phone_number_text), "", false, new MaterialDialog.InputCallback() {
                                                @Override
                                                public void onInput(MaterialDialog dialog, CharSequence input) {

                                                }
                                            }).inputMaxLength(20, getResources().getColor(R.color.main_color_500))
                                            .callback(new MaterialDialog.ButtonCallback() {
                                                @Override
                                                public void onPositive(MaterialDialog dialog) {
                                                    EditText input = dialog.getInputEditText();

                                                    if(input != null) {
                                                        String phoneNumber = input.getText().toString();
                                                        // validPhone is the cleaned number the SMS goes to,
                                                        // and validPhoneKey its normalized form that is
                                                        // stored and compared against profile.phones.
                                                        String validPhone = ContactUtil.regexFixPhone(phoneNumber);
                                                        String validPhoneKey = ContactUtil.normalizePhone(null, validPhone);

                                                        // A '+' is put in front of the cleaned digits so the
                                                        // parser reads them as an international number; the
                                                        // number counts as valid only if parsing returns a
                                                        // result that has a country code.
                                                        Phonenumber.PhoneNumber phone = ContactUtil.parsePhoneNumber("+" + ContactUtil.regexFixPhone(phoneNumber));
                                                        boolean isValidNumber = phone != null && phone.hasCountryCode();

                                                        if(!isValidNumber) {
                                                            new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getString(R.string.app_phone_verification_failed))
                                                                    .setContentText(getString(R.string.app_invalid_phone_number_for_country_code))
                                                                    .setConfirmText(getString(R.string.app_dialog_ok))
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.dismissWithAnimation();
                                                                        }
                                                                    })
                                                                    .show();

                                                            // Returning here keeps the add dialog open so the
                                                            // user can correct the number.
                                                            return;
                                                        }

                                                        // Duplicates are detected on the normalized key, so
                                                        // the same number typed in another format is still
                                                        // rejected.
                                                        if (profile.phones.contains(validPhoneKey)) {
                                                            new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                                                    .setTitleText(getString(R.string.app_phone_verification_failed))
                                                                    .setContentText(context.getString(R.string.app_phone_number_already_registered_message))
                                                                    .setConfirmText(getString(R.string.app_dialog_ok))
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.dismissWithAnimation();
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                        else {

                                                            // UUID.toString gives 32 hex digits plus 4 hyphens;
                                                            // with the hyphens removed the first 10 characters
                                                            // form the code, so it is always 10 lowercase hex
                                                            // characters.
                                                            String generatedCode = UUID.randomUUID().toString().replace("-", "").substring(0, 10);

                                                            new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                                                                    .setTitleText(getString(R.string.app_phone_verification_completed))
                                                                    .setContentText(context.getString(R.string.app_send_verification_code_to_number_confirm_message) + " " + phoneNumber)
                                                                    .setCancelText(getString(R.string.app_dialog_no))
                                                                    .setConfirmText(getString(R.string.app_dialog_yes))
                                                                    .showCancelButton(true)
                                                                    .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.cancel();

                                                                            // The message is the localized prefix, a space and
                                                                            // the code, sent to the cleaned number rather than
                                                                            // the raw input.
                                                                            ContactUtil.sendSMSMessage(validPhone, context.getString(R.string.app_phone_number_verification_code_message) + " " + generatedCode);

                                                                            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                                                                    .title(context.getString(R.string.app_new_phone_verification_dialog_title))
                                                                                    .positiveText(R.string.app_dialog_ok)
                                                                                    .negativeText(R.string.app_dialog_cancel)
                                                                                    .iconRes(R.drawable.ic_person_grey600_24dp)
                                                                                    .autoDismiss(false)
                                                                                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
                                                                                    .input(context.getString(R.string.app_enter_verification_code_hint), "", false, new MaterialDialog.InputCallback() {
                                                                                        @Override
                                                                                        public void onInput(MaterialDialog dialog, CharSequence input) {

                                                                                        }
                                                                                    }).inputMaxLength(generatedCode.length(), getResources().getColor(R.color.main_color_500))
                                                                                    .callback(new MaterialDialog.ButtonCallback() {
                                                                                        @Override
                                                                                        public void onNegative(MaterialDialog ndialog) {
                                                                                            ndialog.dismiss();
                                                                                        }

                                                                                        @Override
                                                                                        public void onPositive(MaterialDialog mdialog) {
                                                                                            EditText input = mdialog.getInputEditText();

                                                                                            String code = input.getText().toString();
                                                                                            // The check ignores case, so a code typed in
                                                                                            // capitals, which CAP_WORDS input can produce, still
                                                                                            // matches the lowercase hex; on mismatch the
                                                                                            // verification dialog stays open for another try.
                                                                                            if(!code.equalsIgnoreCase(generatedCode)) {
                                                                                                new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                                                                                                        .setTitleText(getString(R.string.app_phone_verification_failed))
                                                                                                        .setContentText(context.getString(R.string.app_incorrect_verification_try_content))
                                                                                                        .setConfirmText(getString(R.string.app_dialog_ok))
                                                                                                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                                                            @Override
                                                                                                            public void onClick(SweetAlertDialog sDialog) {
                                                                                                                sDialog.dismissWithAnimation();
                                                                                                            }
                                                                                                        })
                                                                                                        .show();
                                                                                            }
                                                                                            else {
                                                                                                // Same snapshot-then-change order as removal:
                                                                                                // oldKeys gets the list before this number is
                                                                                                // appended.
                                                                                                profile.oldKeys.clear();
                                                                                                profile.oldKeys.addAll(profile.phones);

                                                                                                profile.phones.add(validPhoneKey);
                                                                                                ProfileUtil.updateProfileInfo(context, profile);

                                                                                                profileNumberPreference.setSummary(profile.getFormattedNumbers(context));

                                                                                                PSBUtil.sendServiceMessage(NowService.NOW_UPDATE_SUBSCRIPTION);

                                                                                                // Both the verification dialog and the add-number
                                                                                                // dialog are closed; the number list was already
                                                                                                // dismissed when the add dialog opened.
                                                                                                mdialog.dismiss();
                                                                                                dialog.dismiss();
                                                                                            }
                                                                                        }
                                                                                    });

                                                                            final MaterialDialog confirmDialog = builder.build();
                                                                            ImageUtil.setCursorDrawableColor(confirmDialog.getInputEditText(), getResources().getColor(R.color.main_color_500));
                                                                            confirmDialog.show();
                                                                        }
                                                                    })
                                                                    .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                                                        @Override
                                                                        public void onClick(SweetAlertDialog sDialog) {
                                                                            sDialog.cancel();
                                                                        }
                                                                    })
                                                                    .show();
                                                        }
                                                    }

                                                }

                                                @Override
                                                public void onNegative(MaterialDialog dialog) {
                                                    dialog.dismiss();
                                                }
                                            });


                                    final MaterialDialog addNumberDialog = builder.build();
                                    EditText phoneInput = addNumberDialog.getInputEditText();
                                    if(phoneInput != null) {
                                        ImageUtil.setCursorDrawableColor(phoneInput, getResources().getColor(R.color.main_color_500));
                                        // The watcher formats digits as they are typed; validation
                                        // strips the formatting again through regexFixPhone.
                                        phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
                                    }
                                    addNumberDialog.show();

                                    // The list dialog is closed once the add dialog is shown, so
                                    // after a number is added only the preference summary reflects
                                    // it.
                                    materialDialog.dismiss();

                                }
                            });

                    final MaterialDialog dialog = builder.build();

                    // Row views exist only after the dialog is laid out, so the own-number lock is
                    // applied in onShow rather than here.
                    final ListView listView = dialog.getListView();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface diag) {
                            if(listView != null) {
                                ListAdapter adapter = listView.getAdapter();

                                int itemCount = adapter.getCount();

                                View view;

                                String numberKey;
                                for (int i = 0; i < itemCount; i++) {
                                    // Each item is the formatted number string given to items(),
                                    // normalized back to a key so it can be matched against
                                    // profile.key.
                                    numberKey = (String) adapter.getItem(i);
                                    numberKey = ContactUtil.normalizePhone(null, numberKey);

                                    if(!StringUtil.isNullOrWhiteSpace(numberKey) && numberKey.equals(profile.key)) {
                                        // Adapter index i maps to child i minus this offset; for
                                        // example with the first visible row at 0 and no headers,
                                        // item 2 is child 2, while with the first visible row at 3
                                        // it is -1 and is skipped.
                                        int firstListItemPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                                        int position = i - firstListItemPosition;

                                        // Only visible rows have a child view to lock
                                        if (position >= 0 && position < listView.getChildCount()) {
                                            view = listView.getChildAt(position);
                                            if(view != null) {
                                                final CheckBox checkBox = (CheckBox)view.findViewById(R.id.control);
                                                if(checkBox != null) {
                                                    // The row is grayed out and its checkbox reverts any
                                                    // check at once; removal also skips profile.key, so
                                                    // that number stays even when its row was not
                                                    // locked.
                                                    checkBox.setTextColor(context.getResources().getColor(R.color.gray_eeee));
                                                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                        @Override
                                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                            if(isChecked) checkBox.setChecked(false);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });

                    dialog.show();

                    // Every handler returns false after showing its dialog, leaving the click
                    // unconsumed.
                    return false;
                }
            });
        }

        final Preference profileDeletePreference = findPreference("prefProfileActive");
        if (profileDeletePreference != null) {
            profileDeletePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new SweetAlertDialog(context, SweetAlertDialog.SUCCESS_TYPE)
                            .setTitleText(context.getString(R.string.app_profile_delete_confirm_title))
                            .setContentText(context.getString(R.string.app_profile_delete_confirm_message))
                            .setCancelText(getString(R.string.app_dialog_no))
                            .setConfirmText(getString(R.string.app_dialog_yes))
                            .showCancelButton(true)
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();

                                    // The progress dialog covers both server calls and is
                                    // cancelled only once deletion succeeds.
                                    mDialog.show();

                                    // A bare profile carrying only the key and an empty friends
                                    // list is sent, so the favorites update sets the friends to
                                    // none before the profile is deleted.
                                    final ProfileModel profileUpdate = new ProfileModel();
                                    profileUpdate.key = profile.key;
                                    profileUpdate.friends = new ArrayList<>();

                                    ProfileUtil.updateFavorites(context, profileUpdate, new ProfileUtil.ProfileCallback() {
                                        @Override
                                        public void execute(ProfileModel tmprofile) {

                                            // Deletion starts only inside the favorites callback,
                                            // so the two server calls always run in that order.
                                            ProfileUtil.deleteProfile(context, new ProfileUtil.ProfileCallback() {
                                                @Override
                                                public void execute(ProfileModel tmprofile) {

                                                    Context ctx = context;

                                                    // The background service is stopped before the
                                                    // activities close.
                                                    ctx.stopService(new Intent(ctx, NowService.class));

                                                    mDialog.cancel();

                                                    // Each teardown step has its own try block so a
                                                    // failure in one does not stop the later ones.
                                                    try {
                                                        if(ctx instanceof Activity) {
                                                            ((Activity) ctx).finish();
                                                        }
                                                    }
                                                    catch (Exception ex) {

                                                    }

                                                    try {
                                                        MainActivity tmainActivity = ChatActivity.getMainActivity();

                                                        if(tmainActivity != null) tmainActivity.finish();
                                                    }
                                                    catch (Exception ex) {

                                                    }

                                                    try {
                                                        // The process is killed after both activities are
                                                        // finished; System.exit(10) runs only if killProcess
                                                        // returns.
                                                        android.os.Process.killProcess(android.os.Process.myPid());
                                                        System.exit(10);
                                                    }
                                                    catch (Exception ex) {

                                                    }

                                                }
                                            });
                                        }
                                    });
                                }
                            })
                            .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.cancel();
                                }
                            })
                            .show();

                    return false;
                }
            });
        }
    }

    /**
     * Gives a list preference defaultValue when it has no value yet; an existing value is kept.
     */
    private void setDefaultValueForList(final String key, String defaultValue) {
        ListPreference listPreference = (ListPreference)findPreference(key);
        if (listPreference.getValue() == null) {
            final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
            String value = sp.getString(key, defaultValue);
            listPreference.setValue(defaultValue);
        }
    }

    /**
     * Writes the profile's value only when the key has never been stored, so a value already in
     * preferences wins.
     */
    private void setDefaultValueFor(final String key, String defaultValue) {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        String value = sp.getString(key, null);
        if (value == null) {
            sp.edit().putString(key, defaultValue).commit();
        }
    }

    /**
     * Only a stored true is kept: a stored false or missing key is overwritten with the profile
     * value. For example stored false and profile true writes true, but stored true and profile
     * false leaves true.
     */
    private void setDefaultValueFor(final String key, boolean defaultValue) {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        boolean value = sp.getBoolean(key, false);
        if (!value) {
            sp.edit().putBoolean(key, defaultValue).commit();
        }
    }

    /**
     * The set is rewritten when it is missing or its size differs; sets of equal size with
     * different members, such as {a, b} and {a, c}, are left as they are. defaultValue must not be
     * null once a set is stored, since its size is read.
     */
    private void setDefaultSetFor(final String key, Set<String> defaultValue) {
        final SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        Set<String> value = sp.getStringSet(key, null);
        if (value == null || value.size() != defaultValue.size()) {
            sp.edit().putStringSet(key, defaultValue).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is registered only while the fragment is resumed and removed in onPause, so
        // changes made in the background are not copied into the profile.
        getPreferenceManager().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The reference is cleared after dispose so a later call cannot dispose it twice.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Context context = getActivity();

        // Unlike the click handlers, each change reloads the profile, so this method works on the
        // current stored copy rather than the instance captured in onCreate.
        ProfileModel profile = ProfileUtil.getProfile(getActivity());

        if(key.equals("prefSMSNotification")) {
            profile.sms_notification = sharedPreferences.getBoolean("prefSMSNotification", false);
        }
        else if(key.equals("prefLastSeen")) {
            profile.showLastSeen = sharedPreferences.getBoolean("prefLastSeen", false);
            // Turning last-seen on sends the current timestamp, and turning it off deletes the
            // stored value.
            if(profile.showLastSeen) ProfileUtil.updateLastSeen(context);
            else ProfileUtil.deleteLastSeen(context);
        }
        else if(key.equals("prefDisableScreenshot")) {
            // The checkbox stores "disable", so the profile flag is its inverse: checked means
            // allowScreenShot is false.
            profile.allowScreenShot = !sharedPreferences.getBoolean("prefDisableScreenshot", false);
        }
        else if(key.equals("prefVibrate")) {
            profile.notification_vibrate = sharedPreferences.getString("prefVibrate", "Off");
        }
        else if(key.equals("prefLight")) {
            profile.notification_light = sharedPreferences.getString("prefLight", "Green");
        }
        else if(key.equals("prefDeleteConversationOnSwipe")) {
            profile.delete_message = sharedPreferences.getBoolean("prefDeleteConversationOnSwipe", false);
        }
        else if(key.equals("prefRealTime")) {
            profile.realtime = sharedPreferences.getBoolean("prefRealTime", true);
        }
        else if(key.equals("prefProfileActive")) {
            profile.active = sharedPreferences.getBoolean("prefProfileActive", true);
        }
        else if(key.equals("prefBlockedContacts")) {
            // The stored set is copied straight in; a missing key gives null.
            profile.blockedContacts = sharedPreferences.getStringSet("prefBlockedContacts", null);
        }
        else if(key.equals("prefHeadUp")) {
            profile.enableHeadsUp = sharedPreferences.getBoolean("prefHeadUp", false);
        }
        else if(key.equals("prefAutoDownloadFiles")) {
            profile.autoDownload = sharedPreferences.getBoolean("prefAutoDownloadFiles", true);
        }
        else if(key.equals("prefDownloadFilesOnWifiOnly")) {
            profile.wifiOnlyDownload = sharedPreferences.getBoolean("prefDownloadFilesOnWifiOnly", true);
        }
        else if(key.equals("prefAllowAnonymousContact")) {
            profile.allowAnonymousContact = sharedPreferences.getBoolean("prefAllowAnonymousContact", true);
        }

        // The profile is saved locally for every change, including keys not matched above, which
        // then save it unchanged.
        ProfileUtil.updateProfileInfo(context, profile);

        // Only these four settings are also pushed to the server, with no completion callback.
        if(key.equals("prefDisableScreenshot") || key.equals("prefAutoDownloadFiles") || key.equals("prefDownloadFilesOnWifiOnly") || key.equals("prefBlockedContacts"))
            ProfileUtil.updateProfile(context, profile, null);
    }
}
