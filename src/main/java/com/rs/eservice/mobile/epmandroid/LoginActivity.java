package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Hosts the login flow screens in login_main_fragment_container, starting with LoginFragment.
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    private EserviceApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_flow);

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // The toolbar must be set as the action bar first, or getSupportActionBar() below would
        // have no bar to hide.
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();

        myApp = (EserviceApplication) getApplication();

        //Initialise Backend service
        BackendService.init(this);

        // Notification extras from the launching intent are stored on the application object so
        // they can be read after this activity is gone.
        JsonNode notificationData = GeneralUtils.getNotificationData(getIntent());

        //Pass notification data to application container
        myApp.setNotificationData(notificationData);


        // Not added to the back stack, so Back from the login form leaves the activity. onCreate
        // does not check savedInstanceState, so re-creation places a fresh LoginFragment.
        replaceFragment(new LoginFragment(), false);
    }


    /**
     * A convenience method to perform a {@link FragmentTransaction} that
     * replace the current Fragment in {@code R.id.login_main_fragment_container} with the provided
     * Fragment. Optionally, this adds the transaction to the back stack.
     *
     * @param newFragment The new Fragment to place in the container.
     * @param addToBackStack An option to add this transaction to the back stack.
     */
    protected void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        transaction.replace(R.id.login_main_fragment_container, newFragment);
        if (addToBackStack && manager.getFragments() != null) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

}
