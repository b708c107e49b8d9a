/*
 * Shows one profile picture full screen under a toolbar titled from the launching intent, with an
 * Up arrow that closes the screen. The "title" and "avatar" extras are the ones
 * ProfileViewActivity sends. An avatar that StringUtil counts as null or whitespace shows the
 * bundled blank profile drawable instead.
 */
package com.ralvolin.rtt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.ralvolin.rtt.adapter.ImageViewAdapter;
import com.ralvolin.rtt.util.ContactUtil;
import com.ralvolin.rtt.util.ImageUtil;
import com.ralvolin.rtt.util.StringUtil;

public class ProfileImageViewActivity extends AppCompatActivity {
    private ViewPager mImagePager;
    private ImageViewAdapter mImageViewAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        String name = getString(R.string.app_profile_image_page_title);
        String avatar = "";
        if (intent != null) {
            name = intent.getStringExtra("title");
            avatar = intent.getStringExtra("avatar");
        }
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView imageView = (ImageView) findViewById(R.id.profile_image_view);
        if (!StringUtil.isNullOrWhiteSpace(avatar)) {
            // Loads from the address that ContactUtil.getSecuredAvatar builds from the avatar
            // value, not from the raw value.
            ImageUtil.displayImage(imageView, ContactUtil.getSecuredAvatar(this, avatar), null);
        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.blank_profile));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Up arrow only finishes this screen and returns to whatever launched it; it does not
        // navigate to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
