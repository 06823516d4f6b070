/*
 * Supplies shared behaviour to the app's fragments. It reads and writes the form JSON and the year
 * kept on the hosting activity, and works out whether the signed-in user is the form's employee,
 * manager or next-level manager; from that and the form state it decides what may be edited. While
 * resumed it listens for four app broadcasts (language, year, edit mode, data) and forwards them
 * to updateLabels, refreshData, setEditability and dataChanged, which subclasses fill in. The host
 * must be a BaseActivity, and a MainActivity for the form and role helpers, since each accessor
 * casts getActivity() directly.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Calendar;

public abstract class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    protected ProgressDialog progressDialog;

    /**
     * Called on every resume and on each language-change broadcast; subclasses set their texts
     * from getMsg here.
     */
    abstract void updateLabels();

    /**
     * Called after a year-change broadcast has stored the new year on the host activity.
     */
    abstract void refreshData();

    /**
     * Creates a fragment of the given class through its no-argument constructor and attaches args.
     * If reflection fails, the stack trace is printed and null is returned instead of an
     * exception.
     */
    public static <T extends Fragment> T newInstance(Bundle args, Class<T> fragmentClass) {
        Fragment fragment = null;
        try {
            fragment = fragmentClass.newInstance();
            fragment.setArguments(args);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return (T) fragment;
    }

    /**
     * Gets the EserviceApplication class instance from the hosting activity.
     */
    protected EserviceApplication getMyApp() {
        return ((BaseActivity) getActivity()).myApp;
    }

    protected JsonNode getMyForm() {
        return ((MainActivity) getActivity()).currentForm_self;
    }

    protected void setMyForm(JsonNode form) {
        ((MainActivity) getActivity()).currentForm_self = form;
    }

    protected JsonNode getActiveForm() {
        return ((MainActivity) getActivity()).currentForm_active;
    }

    protected void setActiveForm(JsonNode form) {
        ((MainActivity) getActivity()).currentForm_active = form;
    }

    protected boolean isAppraisee() {
        // Compares the active form's employee id with the signed-in user's id as text. isManager
        // and isNextLevelManager do the same with the manager and nextLevelManager fields.
        return ((MainActivity) getActivity()).currentForm_active.path("employee").path("id").asText().equals(getMyApp().getMe().path("id").asText());
    }

    protected boolean isManager() {
        return ((MainActivity) getActivity()).currentForm_active.path("manager").path("id").asText().equals(getMyApp().getMe().path("id").asText());
    }

    protected boolean isNextLevelManager() {
        return ((MainActivity) getActivity()).currentForm_active.path("nextLevelManager").path("id").asText().equals(getMyApp().getMe().path("id").asText());
    }

    protected boolean isFormUser() {
        return isAppraisee() || isManager() || isNextLevelManager();
    }

    protected boolean hasNextLevelManager() {
        // Only an explicit JSON null makes this false; an absent field yields a missing node,
        // which is not null.
        return !((MainActivity) getActivity()).currentForm_active.path("nextLevelManager").isNull();
    }

    protected boolean isEditable() {
        return ((BaseActivity) getActivity()).isEditMode();
    }

    /**
     * Decides from the active form's state and the user's role, without looking at the host's edit
     * mode. APPRAISER_CONF, DEACTIVATED and CLOSED are locked, UNDER_REVIEW is open to any of the
     * three form users, SECOND_APPRAISER_REV only to the next-level manager, and every other state
     * gives false. For example, the manager of a form in SECOND_APPRAISER_REV gets false.
     */
    protected boolean formEditable() {

        String formState = getActiveForm().path("state").asText();

        if (Arrays.asList("APPRAISER_CONF","DEACTIVATED","CLOSED").contains(formState)) {
            return false;
        }
        if (formState.equals("UNDER_REVIEW") && isFormUser()) {
            return true;
        }
        return formState.equals("SECOND_APPRAISER_REV") && isNextLevelManager();
    }

    protected int getContextYear() {
        return ((BaseActivity) getActivity()).year;
    }

    protected void setContextYear(int year) {
        ((BaseActivity) getActivity()).year = year;
    }

    protected String getMsg(String key) {
        return getMyApp().langresources.get(key);
    }

    /**
     * With the host's edit mode off the result is false. Otherwise it becomes true as soon as the
     * user holds any listed role, and later iterations keep it true. Passing (appraisee,
     * appraiser_first) for the form's manager gives true; passing no roles gives false.
     */
    protected boolean isFieldEditable(EpmRole... editableForRoles) {

        if (!isEditable()) {
            return false;
        }

        boolean editable = false;

        for (EpmRole role : editableForRoles) {
            switch (role) {

                case appraisee:
                    if(!editable && !isAppraisee()){
                        editable = false;
                    } else {
                        editable = true;
                    }
                    break;

                case appraiser_first:
                    if(!editable && !isManager()){
                        editable = false;
                    } else {
                        editable = true;
                    }
                    break;

                case appraiser_second:
                    if(!editable && !isNextLevelManager()){
                        editable = false;
                    } else {
                        editable = true;
                    }
                    break;

            }
        }

        return editable;
    }

    /***
     * On resume subscribe to the broadcasts. These are manually managed
     * receivers since they should only be listening when the fragment is in focus.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Labels are refreshed here because language broadcasts sent while paused were not
        // received.
        updateLabels();
        IntentFilter intentFilter = new IntentFilter("com.rs.eservicemobileandroid.LANGUAGE_CHANGED");
        // Each registration here is undone in onPause; Android throws when unregistering a
        // receiver that is not registered, so the two lists must stay in step.
        getActivity().registerReceiver(languageChangeReceiver, intentFilter);
        intentFilter = new IntentFilter("com.rs.eservicemobileandroid.INTENT_YEAR_CHANGED");
        getActivity().registerReceiver(yearChangeReceiver, intentFilter);
        intentFilter = new IntentFilter("com.rs.eservicemobileandroid.EDITMODE_CHANGED");
        getActivity().registerReceiver(editModeChangeReceiver, intentFilter);
        intentFilter = new IntentFilter("com.rs.eservicemobileandroid.INTENT_DATA_CHANGED");
        getActivity().registerReceiver(dataChangeReceiver, intentFilter);
    }

    /***
     * Language titles is set here.
     *
     */
    protected final BroadcastReceiver languageChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateLabels();
        }
    };

    /***
     * Update the view when the user changes to another year.
     *
     */
    protected final BroadcastReceiver yearChangeReceiver = new BroadcastReceiver() {
        // The year arrives as the ARG_YEAR extra, falling back to the current calendar year, and
        // is stored on the host before refreshData so subclasses read the new value through
        // getContextYear.
        @Override
        public void onReceive(Context context, Intent intent) {
            ((BaseActivity) getActivity()).year = intent.getIntExtra("ARG_YEAR", Calendar.getInstance().get(Calendar.YEAR));
            refreshData();
        }
    };

    /***
     * Hook up an action depending on view mode
     *
     */
    protected final BroadcastReceiver editModeChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setEditability();
        }
    };

    /***
     * Hook up an action when the data changes
     *
     */
    protected final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dataChanged();
        }
    };

    /***
     * Called when the data changes; subclasses may override.
     *
     */
    protected void dataChanged(){

    }

    /***
     * Enable or disable the widgets that allow the user to change values
     *
     */
    protected void setEditability(){

    }

    /**
     * Fills the spinner with the options in array order, so a selected position equals the array
     * index, and returns it for the caller to attach a listener or selection.
     */
    protected Spinner setupSpinnerFromArray(View view, int spinnerId, String[] options) {
        Spinner spinner = (Spinner) view.findViewById(spinnerId);

        // Create an ArrayAdapter using the string array and a default spinner layout
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, options);

        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Apply the adapter to the spinner
        spinner.setAdapter(adapter);

        return spinner;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "Calling onPause");
        super.onPause();
        // The same four receivers registered in onResume, so no broadcasts reach the fragment
        // while it is paused.
        getActivity().unregisterReceiver(languageChangeReceiver);
        getActivity().unregisterReceiver(yearChangeReceiver);
        getActivity().unregisterReceiver(editModeChangeReceiver);
        getActivity().unregisterReceiver(dataChangeReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a dialog a subclass may have left showing so it does not outlive the fragment.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Makes an EditText read-only by removing its key listener and parking it in the view's tag,
     * and editable again by restoring that listener, switching text colour either way. The view's
     * tag is taken over for this purpose.
     */
    protected void setEditabilityForTextField(EditText widget, EpmRole... editableForRoles){
        if (isFieldEditable(editableForRoles)) {
            // We restore the key listener saved in the tag
            if (widget.getKeyListener() == null && widget.getTag() != null && widget.getTag() instanceof KeyListener) {
                // We set saved key listener
                widget.setKeyListener((KeyListener) widget.getTag());
            }
            // We want to show it editable
            widget.setTextColor(getResources().getColor(R.color.textEditable));
        } else {
            // We save widget's key listener and assign it to tag, so we can retrieve it later
            if (widget.getKeyListener() != null) {
                // Saved only when a listener is present, so a second read-only call does not
                // replace the stash with null.
                widget.setTag(widget.getKeyListener());
            }
            // We make text non-editable
            widget.setKeyListener(null);
            // We want to show it non-editable
            widget.setTextColor(getResources().getColor(R.color.textUnEditable));
        }
    }
}
