/*
 * Hosts NowPreferenceFragment under a toolbar titled with the settings string, and offers activity
 * results to the in-app purchase helper first. Default values from the settings XML are written
 * before the fragment is added.
 */
package com.ralvolin.rtt;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.ralvolin.rtt.fragment.NowPreferenceFragment;
import com.ralvolin.rtt.util.InAppPurchase;

public class SettingActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.profile_drawer_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With readAgain set to false, the defaults are applied only if they have not been applied
        // before, so values the user has already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings_view, false);

        // When the activity is re-created, the fragment manager restores the fragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            Fragment newFragment = new NowPreferenceFragment();
            getFragmentManager().beginTransaction()
                    .add(R.id.root_setting, newFragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The Up arrow finishes this screen rather than navigating to a parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!InAppPurchase.getCurrentHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it to the superclass
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
