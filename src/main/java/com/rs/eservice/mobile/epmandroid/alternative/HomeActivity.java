/*
 * Shows the home screen with a portrait: onCreate sets the layout first so that the portrait frame
 * exists, then puts a new PortraitFragment into it through the base replaceFragment helper.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import android.os.Bundle;

import com.rs.eservice.mobile.epmandroid.BaseActivity;
import com.rs.eservice.mobile.epmandroid.PortraitFragment;
import com.rs.eservice.mobile.epmandroid.R;

public class HomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_activity_home);
        replaceFragment(new PortraitFragment(), R.id.portrait_frame, false, null);
    }
}
