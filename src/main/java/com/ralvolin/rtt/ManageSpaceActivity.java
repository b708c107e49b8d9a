/*
 * Closes itself as soon as it is created, so no screen appears.
 */
package com.ralvolin.rtt;

import android.app.Activity;
import android.os.Bundle;

public class ManageSpaceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
