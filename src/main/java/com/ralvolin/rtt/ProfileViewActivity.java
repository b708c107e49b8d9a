/*
 * Shows a contact's profile card as a popup window over an otherwise blank activity, and closes
 * when any touch reaches the activity. onCreate posts showProfileView to run 100 ms later on the
 * main thread. That method reads the name, avatar, info, phone, view count, key and added flag
 * from the intent extras, fills the card, and opens ProfileImageViewActivity when the avatar is
 * tapped. For contacts flagged as added, it counts a view and writes the returned count back into
 * the card. finish and onDestroy both dismiss the popup and then null the field, so only the first
 * of them dismisses it.
 */
package com.ralvolin.rtt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvolin.rtt.model.ContactModel;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.HttpUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.StringUtil;

import java.util.ArrayList;

public class ProfileViewActivity extends Activity {
    /**
     * Non-null only while the card is shown.
     */
    private PopupWindow mPopupWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view_container);
        Handler handler = new Handler();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                showProfileView();
            }
        };
        handler.postDelayed(task, 100);
    }

    protected void showProfileView() {
        Bundle bundle = getIntent().getExtras();
        final String name = bundle.getString("name");
        final String avatar = bundle.getString("avatar");
        String info = bundle.getString("info");
        String phone = bundle.getString("phone");
        // getInt returns 0 when the "views" extra is absent, so the card then reads "Views: 0".
        int views = bundle.getInt("views");
        final String key = bundle.getString("key");
        final boolean added = bundle.getBoolean("added");
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View popupView = layoutInflater.inflate(R.layout.activity_profile_view, null);

        final TextView profileName = (TextView) popupView.findViewById(R.id.profile_name);
        profileName.setText(name);

        final TextView profileView = (TextView) popupView.findViewById(R.id.profile_view_count);
        profileView.setText("Views: " + views);

        // A null or empty info leaves the info view with the layout's own text.
        if (info != null && !"".equals(info)) {
            final TextView profileInfo = (TextView) popupView.findViewById(R.id.profile_info);
            profileInfo.setText(info);
        }

        ImageView profileImage = (ImageView) popupView.findViewById(R.id.profile_avatar);
        // With no avatar, the image view keeps whatever the layout gives it, but it stays
        // clickable either way.
        if (!StringUtil.isNullOrWhiteSpace(avatar)) {
            ImageUtil.displayImage(profileImage, ContactUtil.getSecuredAvatar(this, avatar), null);
        }

        final ProfileViewActivity activity = this;
        profileImage.setClickable(true);
        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ProfileImageViewActivity.class);
                // These are the extra names ProfileImageViewActivity reads for its toolbar title
                // and its image.
                intent.putExtra("title", name);
                intent.putExtra("avatar", avatar);
                startActivity(intent);
            }
        });
        ImageUtil.setHighlight(profileImage);

        String phoneNumber = ContactUtil.formatNumber(ProfileViewActivity.this, phone);
        final TextView profilePhone = (TextView) popupView.findViewById(R.id.profile_phone);
        profilePhone.setText(phoneNumber);

        mPopupWindow = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // Only for added contacts: once the contact references are refreshed, the contact is
        // looked up again by key and its view count is increased through HttpUtil. A key with no
        // match changes nothing.
        if (added) {
            ContactUtil.updateContactReferences(ProfileViewActivity.this, new ContactUtil.ContactCallback() {
                @Override
                public void execute(ArrayList<ContactModel> contacts) {
                    ContactModel contact = ContactUtil.getContactByKey(activity, key);
                    if (contact != null) {
                        ContactUtil.increaseView(activity, contact, new HttpUtil.HttpRequestCallback<Double>() {
                            @Override
                            public void execute(Double obj) {
                                // The count arrives as a Double and intValue truncates it, so 42.0
                                // shows as "Views: 42".
                                contact.viewcount = obj.intValue();
                                profileView.setText("Views: " + contact.viewcount);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        super.finish();
        // Passing zero for both animations turns off the closing transition, so the card
        // disappears without animating.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Also when the activity goes without finish, e.g. on rotation.
        if (mPopupWindow != null) {
            mPopupWindow.dismiss();
            mPopupWindow = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch delivered to the activity closes the card. finish dismisses the popup before
        // the activity ends.
        finish();
        return super.onTouchEvent(event);
    }
}
