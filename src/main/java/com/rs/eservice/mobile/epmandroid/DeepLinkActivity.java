/*
 * Receives the SSO redirect link and takes the last path segment of the incoming URI as the auth
 * code. It reuses the toolbar layout with the tabs hidden and initialises BackendService with this
 * activity. With a code, an SSOWebViewFragment carrying it under AUTHCODE fills the main
 * container; without one, an error dialog sends the user to LoginActivity. An intent with no data
 * shows only the empty layout.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class DeepLinkActivity extends AppCompatActivity {
    private static final String TAG = "DeepLinkActivity";
    private  String authCode = null;


    //redirect page deep linking intent for SSO
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_toolbar_tab);
        findViewById(R.id.tab_layout).setVisibility(View.GONE); //deep link part, no need to show tab layout
        setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));

        // Initialised before any fragment is attached below.
        BackendService.init(DeepLinkActivity.this);

        Uri intentData = getIntent().getData();
        if (intentData != null) {
            List<String> pathSegments = intentData.getPathSegments();
            // the auth code is the last path segment
            authCode = pathSegments.isEmpty() ? null : pathSegments.get(pathSegments.size() - 1);
            // A URI with no path segments gives a null code. That shows an error dialog, and its
            // OK button starts LoginActivity.
            if (authCode != null) {
                // No back-stack entry, so Back leaves the activity instead of returning to an
                // empty container.
                replaceFragment(getSSOFragment(), false);
            } else { //error SSO invalid callback: no authCode provided
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.sso_error_999);
                dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(DeepLinkActivity.this, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK makes LoginActivity the root of a
                        // fresh task and removes this activity and everything beneath it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        }

    }

    /**
     * The code is handed over once: the field is cleared after being copied into the arguments, so
     * a second call would pass a null AUTHCODE.
     */
    protected Fragment getSSOFragment() {
        Fragment fragment = new SSOWebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("AUTHCODE", authCode);
        fragment.setArguments(bundle);
        authCode = null;
        return fragment;
    }

    /**
     * Swaps the container's content and adds a back-stack entry only when asked.
     */
    protected void replaceFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.main_fragment_container, fragment);
        if (addToBackStack && (fragmentManager.getFragments() != null)) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }
}
