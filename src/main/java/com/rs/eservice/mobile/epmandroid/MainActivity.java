/*
 * Runs the main screen: a toolbar menu plus a four-tab bar whose selection swaps fragments into
 * one container. onCreate builds the tabs and wires the selection listener. It then either fetches
 * the language strings first, holding a progress dialog, or uses the cached ones, before it labels
 * the tabs and shows the self dashboard. Each tab's tag carries a TAB_ constant, so selecting,
 * removing and dispatching go by tag rather than by position. The resetpw flag records that the
 * reset-password fragment is showing; a tab change or a back press clears it.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * These values double as tab tags and as the order of tabArray, which pairs index by index
     * with the icon array in onCreate and with tabTitleKeys.
     */
    public static final int TAB_HOME = 0;       // Self Review
    public static final int TAB_MY_APPRAISEE = 1;
    public static final int TAB_TEAM_COMMENTS = 2;
    public static final int TAB_SETTINGS = 3;

    private boolean isMenuClicked = false;
    private TabLayout tabLayout;
    private boolean resetpw = false; // show the reset password menu click
    public JsonNode currentForm_self = NullNode.instance;  //The epm of the current user
    public JsonNode currentForm_active = NullNode.instance; //The epm of the employee on display, matches above unless manager has been browsing employees
    public boolean isLangUpdating = false;
    private Menu menu; // ResetPassword menu on tool bar

    //Tab Positions
    private int[] tabArray = {TAB_HOME, TAB_MY_APPRAISEE, TAB_TEAM_COMMENTS, TAB_SETTINGS};

    /**
     * Keys are looked up in myApp.langresources by the same index as tabArray, so index 2 labels
     * the team-comments tab.
     */
    private String[] tabTitleKeys = new String[] {"epm2.dashboard.tab.title", "menu.myAppraisee", "menu.myTeamComment", "epayslip.menu.settings.do"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set up global toolbar(Menu);
        setContentView(R.layout.activity_toolbar_tab);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(myToolbar);
        setEnableHomeButton(false);
        setTitle("ePM");

        // path() yields a missing node when the field is absent, and textValue() then returns
        // null, which is passed on to the language fetch.
        String language = myApp.getMe().path("displayLanguage").textValue();

        //Setup Tabs
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        int[] tabIconArray = {R.drawable.ic_home, R.drawable.ic_clipboard, R.drawable.ic_meeting, R.drawable.ic_settings};
        for (int i = 0; i < tabArray.length; i++ ) {
            TabLayout.Tab tab = tabLayout.newTab();
            View tabCustomView = getLayoutInflater().inflate(R.layout.widget_tab_button, null);
            ImageView tabIcon = (ImageView) tabCustomView.findViewById(R.id.tab_icon);
            tabIcon.setImageResource(tabIconArray[i]);
            tab.setCustomView(tabCustomView);
            // The tag, not the position, feeds the switch in onTabSelected, so dispatch stays
            // right even after removeTabByTag shifts positions.
            tab.setTag(tabArray[i]);    //TODO Maybe more meaningful to set the mapping string here
            tabLayout.addTab(tab);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener(){
            @Override
            public void onTabSelected(final TabLayout.Tab tab) {
                // Any tab change replaces the reset-password screen, so the flag must drop here or
                // a later back press would see it as still shown.
                resetpw = false;  // change tab
                Map<String, Object> argMap = new HashMap<>();
                switch ((int) (tab.getTag())) {
                    case TAB_HOME:
                        // Returning home resets the displayed form to the user's own, undoing any
                        // employee a manager browsed to via the other tabs.
                        currentForm_active = currentForm_self;
                        replaceFragment(DashboardFragment.newInstance("TYPE_SELF", null, null), R.id.main_fragment_container, true, null);
                        break;
                    case TAB_MY_APPRAISEE:
                        replaceFragment(EmployeeListFragment.newInstance("LIST_TYPE_APPRAISEE"), R.id.main_fragment_container, true, null);
                        break;
                    case TAB_TEAM_COMMENTS:
                        replaceFragment(EmployeeListFragment.newInstance("LIST_TYPE_EMPLOYEE"), R.id.main_fragment_container, true, null);
                        break;
                    case TAB_SETTINGS:
                        replaceFragment(new SettingsFragment(), R.id.main_fragment_container, true, null);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        //Set default selected tab to TAB_HOME and set descriptions
        markTabSelected(TAB_HOME);

        //If language hashmap empty get new ones from server, then initialize dashboard
        if (myApp.langresources.size() == 0) {
            // With no strings cached, tab labels and the dashboard wait for the callback, so
            // titles are never read from an empty map.
            progressDialog = GeneralUtils.showProgress(this, progressDialog, "Processing");
            updateLangresources(language, new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object result, boolean success) {
                    progressDialog.dismiss();
                    myApp.langresources = (HashMap<String, String>) result;
                    updateLabels();
                    initSelfDashboard();
                }
            });
        } else {
            updateLabels();
            initSelfDashboard();
        }
    }

    /**
     * The same fragment the home tab opens, added with the same container and flags.
     */
    private void initSelfDashboard() {
        replaceFragment(DashboardFragment.newInstance("TYPE_SELF", null, null), R.id.main_fragment_container, true, null);
    }

    private void updateLangresources(String language, GeneralUtils.GenericCallBack callBack) {
        GeneralUtils.updateLangresources(language, false, getApplicationContext(), callBack);
    }

    @Override
    public void updateLabels() {
        // The menu field may still be null before the options menu exists; in that case only the
        // tab titles are updated.
        if (myApp.langresources != null && this.menu != null) {
            menu.findItem(R.id.menu_logout).setTitle(myApp.langresources.get("menu.logout"));
            menu.findItem(R.id.menu_resetpasswd).setTitle(myApp.langresources.get("login.button.resetPassword"));
        }
        for (int i = 0; i < tabArray.length; i++) {
            // Tab i is read by position and labelled with tabTitleKeys[i], so this relies on the
            // tabs still matching tabArray's order.
            View tabCustomView = tabLayout.getTabAt(i).getCustomView();
            TextView tabLabel = (TextView) tabCustomView.findViewById(R.id.tab_title);
            tabLabel.setText(myApp.langresources.get(tabTitleKeys[i]));
        }
    }

    /**
     * Scans every tab and selects the one whose tag equals tabTag; an unknown tag selects nothing.
     */
    protected void markTabSelected(int tabTag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++ ) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if ((int) (tab.getTag()) == tabTag) {
                tabLayout.getTabAt(i).select();
            }
        }
    }

    /**
     * Tags are unique as built in onCreate, so a matching tag removes one tab and leaves the rest
     * in order.
     */
    protected void removeTabByTag(int tabTag) {
        for (int i = 0; i < tabLayout.getTabCount(); i++ ) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if ((int) (tab.getTag()) == tabTag) {
                tabLayout.removeTab(tab);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While this flag is set, every menu item is consumed with no action.
        if (isMenuClicked) {
            return true;
        }
        switch (item.getItemId()) {

            case R.id.menu_logout:
                logout();
                return true;

            case R.id.menu_resetpasswd:
                // Set before the swap so onBackPressed knows it is leaving the reset-password
                // screen.
                resetpw = true;
                replaceFragment(ResetPasswordFragment.newInstance(null, null),  R.id.main_fragment_container, true, null);
                return true;

            default:
                // Returning false lets other handlers process the item.
                return false;
        }
    }
    @Override
    public void onBackPressed() {
        if (resetpw) {  // press back button when showing reset pass word
            resetpw = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Deletes the app's external pictures folder and cache folder as temporary files when the
        // activity is destroyed.
        GeneralUtils.deleteDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES)); //clean temp files
        GeneralUtils.deleteDir(getCacheDir());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
