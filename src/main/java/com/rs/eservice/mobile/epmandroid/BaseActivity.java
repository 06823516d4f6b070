/*
 * Provides the common base for the app's activities. It gives them the shared application object,
 * an edit-mode flag and the current year, along with helpers for swapping fragments and the home
 * button. While an activity is resumed, it listens for a language-change broadcast and a local
 * notification broadcast; both receivers are registered in onResume and removed in onPause, and
 * the two must stay paired. A notification opens AlertDialogActivity for a result, and an OK
 * result continues into GeneralUtils.openAppFromNotification. logout calls the backend and, on an
 * rc of "success", returns to the login screen in a fresh task and clears local state.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Runs on the main thread when the system-wide language broadcast arrives, so subclasses can
     * refresh their text in updateLabels.
     */
    private final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLabels();
        }
    };
    /**
     * Forwards the notification's bundle to a dialog activity; the result is picked up in
     * onActivityResult under REQUEST_CODE_NOTIFICATION_DIALOG.
     */
    private final BroadcastReceiver notificationArrivedReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Intent dialogIntent = new Intent(context, AlertDialogActivity.class);
            dialogIntent.putExtra("messagePayload",intent.getBundleExtra("messagePayload"));
            startActivityForResult(dialogIntent,REQUEST_CODE_NOTIFICATION_DIALOG);
        }
    };

    protected static final int REQUEST_CODE_NOTIFICATION_DIALOG = 1000;

    protected EserviceApplication myApp;
    protected boolean editMode;
    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    /**
     * Captured once when the activity object is constructed, not re-read later.
     */
    protected int year = Calendar.getInstance().get(Calendar.YEAR);
    protected ProgressDialog progressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException unless the application class declared in the manifest is
        // EserviceApplication.
        myApp = (EserviceApplication) getApplication();
    }

    protected void replaceFragment(Fragment fragment, int id, boolean addToBackStack, String tag){
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(id, fragment, tag);
        // The back-stack entry is unnamed, so pressing Back reverses just this replacement.
        if (addToBackStack && fm.getFragments() != null) {
            ft.addToBackStack(null);
        }
        // The commit runs asynchronously, and calling it after the state has been saved throws
        // IllegalStateException.
        ft.commit();

    }

    protected void startActivity(Class clazz){
        this.startActivity(new Intent(getApplicationContext(),clazz));
    }

    protected void setEnableHomeButton(boolean enable){
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(enable);
            actionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter languageChangeFilter = new IntentFilter("com.rs.eservicemobileandroid.LANGUAGE_CHANGED");
        // This is a context-wide registration, unlike the local one below, and onPause must
        // unregister it, or the receiver leaks.
        registerReceiver(languageChangeReceiver, languageChangeFilter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rs.eservicemobileandroid.NOTIFICATION_RECEIVED");

        LocalBroadcastManager.getInstance(BaseActivity.this).registerReceiver(notificationArrivedReceiver,filter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK && requestCode==REQUEST_CODE_NOTIFICATION_DIALOG)
        {
              // Runs only when the notification dialog finished with RESULT_OK; other request
              // codes and a cancelled result do nothing here.
              GeneralUtils.openAppFromNotification(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this relies on onResume having run first.
        unregisterReceiver(languageChangeReceiver);
        LocalBroadcastManager.getInstance(BaseActivity.this).unregisterReceiver(notificationArrivedReceiver);
    }

    /**
     * A no-op hook that subclasses override to re-apply translated labels.
     */
    protected void updateLabels(){

    }
    protected void logout(){
        // The current dialog is passed in and the returned one is kept, so the callbacks below
        // dismiss the same instance.
        progressDialog = GeneralUtils.showProgress( this, progressDialog, 
                myApp.langresources.get("common.processingMessage"));
        BackendService.logout(new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()){
                    GeneralUtils.handleErrorBody(call,response,getApplicationContext());
                }else{
                    JsonNode json = response.body();
                    if (json.path("rc").textValue().equals("success")){

                        Intent intent = new Intent(getApplicationContext(),LoginActivity.class);
                        // NEW_TASK together with CLEAR_TASK discards every activity in the current
                        // task, so Back cannot return to a logged-in screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        // isLoggedIn is checked before clearAll runs, so the message choice still
                        // reflects the session that is ending.
                        Toast.makeText(getApplicationContext(), myApp.isLoggedIn() ? myApp.langresources.get("epayslip.message.common.0003") : getString(R.string.message_successful), Toast.LENGTH_LONG).show();
                        myApp.clearAll();
                        File picDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        // Removes the pictures kept in the app-specific external storage.
                        GeneralUtils.deleteDir(picDir);

                    }else{
                        GeneralUtils.parseResponseJson(response,json,getApplicationContext(),call);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                GeneralUtils.onHTTPError(TAG,getApplicationContext(),myApp.langresources.get("epayslip.message.common.0002"),call,t);
            }
        });
    }
}
