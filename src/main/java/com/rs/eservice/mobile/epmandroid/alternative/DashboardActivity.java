/*
 * Hosts a chart web-view fragment inside the toolbar-and-tab layout: onCreate sets the layout,
 * then places the fragment in the main container through the base replaceFragment helper.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import android.os.Bundle;

import com.rs.eservice.mobile.epmandroid.BaseActivity;
import com.rs.eservice.mobile.epmandroid.ChartWebViewFragment;
import com.rs.eservice.mobile.epmandroid.R;

public class DashboardActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_tab);

        replaceFragment(ChartWebViewFragment.newInstance(),R.id.main_fragment_container, false, null);
    }




}
