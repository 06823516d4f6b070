/*
 * Shows a pushed message as a dialog and reports the user's choice to the caller as the activity
 * result. The text comes from the "body" entry of the "messagePayload" bundle extra. "Open the
 * form" returns RESULT_OK with the launching intent, and "Ignore" returns RESULT_CANCELED.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AlertDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The launching intent must carry this bundle, because the message below is read from it
        // without a null check.
        Bundle messagePayload = getIntent().getBundleExtra("messagePayload");

        final EserviceApplication myApp = (EserviceApplication)(this.getApplication());

        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setMessage(messagePayload.getString("body"));
        ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Open the form", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Returning the launching intent hands its extras, including the payload, back to
                // the caller.
                setResult(AppCompatActivity.RESULT_OK, getIntent());
                finish();
            }
        });

        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "Ignore", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Only the Ignore path clears the notification data held by the application; "Open
                // the form" leaves it in place.
                myApp.setNotificationData(null);
                setResult(AppCompatActivity.RESULT_CANCELED);
                finish();
            }
        });
        ad.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
