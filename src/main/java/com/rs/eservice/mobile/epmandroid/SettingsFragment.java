/*
 * Shows the settings screen for the logged-in user and handles a language change made there. Each
 * step first points the PreferenceManager at a preferences file named after the current user's
 * staffId. This keeps each user's settings apart, and it means the change listener is registered
 * and unregistered on the same file. onCreatePreferences seeds the "language" key from the user's
 * displayLanguage, loads the XML and relabels the screen through updatePreferenceTitle. When the
 * user picks another language, onSharedPreferenceChanged reloads the text resources, stores the
 * new code on the user object, relabels the screen and broadcasts the change, using the activity's
 * isLangUpdating flag so only one update runs at a time.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "SettingsFragment";

    /**
     * Holds the current user (getMe) and the text resources. It is set in onCreate before
     * super.onCreate because PreferenceFragmentCompat calls onCreatePreferences from its own
     * onCreate, and that method reads this field.
     */
    private EserviceApplication myApp;

    /**
     * Host activity whose isLangUpdating flag keeps language updates from overlapping; it is
     * assigned in onActivityCreated, so it is only usable after the activity exists.
     */
    private MainActivity myActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        myApp = (EserviceApplication) getActivity().getApplication();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myActivity = (MainActivity) getActivity();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesName(myApp.getMe().path("staffId").textValue());

        // update shared pref for language based on myApp.getMe().path("displayLanguage")
        SharedPreferences.Editor sharedPrefsEditor = prefMgr.getSharedPreferences().edit();
        // The key is seeded before the XML is loaded so the language ListPreference opens on the
        // user's current language. commit writes synchronously, and the change listener is only
        // registered later in onResume, so this write does not start a language update.
        sharedPrefsEditor.putString("language", myApp.getMe().path("displayLanguage").textValue());
        sharedPrefsEditor.commit();

        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // Titles and summaries come from the loaded text resources rather than the XML.
        updatePreferenceTitle();

        // A click swaps AboutFragment into the main fragment container, and returning true marks
        // the click as handled.
        Preference aboutPref = findPreference("aboutRoad");
        // About button click listener
        aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((BaseActivity)getActivity()).replaceFragment(new AboutFragment(), R.id.main_fragment_container, true, null);

                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceManager prefMgr = getPreferenceManager();
        // The file is named again before registering so the listener watches the same file that
        // onCreatePreferences wrote.
        prefMgr.setSharedPreferencesName(myApp.getMe().path("staffId").textValue());

        prefMgr.getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The file name is read from the current user, so the listener is only unregistered while
        // a user is still logged in.
        if (myApp.isLoggedIn()) {
            PreferenceManager prefMgr = getPreferenceManager();
            prefMgr.setSharedPreferencesName(myApp.getMe().path("staffId").textValue());
            prefMgr.getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void updatePreferenceTitle() {
        // Breadcrumb text
        getActivity().setTitle(myApp.langresources.get("epayslip.menu.settings.do"));

        //------------------Update preference title-------------------
        PreferenceManager prefMgr = getPreferenceManager();
        prefMgr.setSharedPreferencesName(myApp.getMe().path("staffId").textValue());

        // Titles are applied by position, so this order must match the first five preferences in
        // the XML: language, version, last logon date, about, notice to user.
        String [] prefTitle = {
            myApp.langresources.get("epayslip.common.language"),
            myApp.langresources.get("epayslip.common.version"),
            myApp.langresources.get("common.label.lastLogonDate"),
            "About R.O.A.D",
            myApp.langresources.get("common.label.noticeToUser")
        };

        for (int i = 0; i < prefTitle.length; i++) {
            prefMgr.getPreferenceScreen().getPreference(i).setTitle(prefTitle[i]);
        }

        // Index 0 is cast to the language ListPreference; its entries are relabelled in the order
        // en, zh_CN, zh_TW, th_TH, which must match the entry values in the XML.
        ListPreference langPref = (ListPreference) prefMgr.getPreferenceScreen()
                .getPreference(0);
        langPref.setEntries(new String[]{
            myApp.langresources.get("common.locale.en"),
            myApp.langresources.get("common.locale.zh_CN"),
            myApp.langresources.get("common.locale.zh_TW"),
            myApp.langresources.get("common.locale.th_TH")
        });

        // The summary key is built from the language code, for example displayLanguage "zh_TW"
        // looks up "common.locale.zh_TW".
        langPref.setSummary(myApp.langresources.get("common.locale." + myApp.getMe().path("displayLanguage").textValue()));

        //--------------------Update version and last logon info-------------------
        prefMgr.getPreferenceScreen()
            .getPreference(1)
            .setSummary(GeneralUtils.getAppVersion(getActivity()));

        // Parses the stored last logon timestamp with the UTC ISO pattern and shows it in the
        // longer weekday, month, day, time form.
        prefMgr.getPreferenceScreen()
            .getPreference(2)
            .setSummary(GeneralUtils.convertDateFormatStr(
                    myApp.getMe().path("lastLogonDate").textValue(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "EEE, MMM d, yyyy HH:mm:ss")
            );
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        switch (key) {
            case "language":
                // A change that arrives while an update is running is ignored, so resources are
                // never loaded twice in parallel.
                if (!myActivity.isLangUpdating) {
                    myActivity.isLangUpdating = true;

                    final String newLang = sharedPreferences.getString(key, "");

                    // Choosing the language the user already has ends the update at once and only
                    // clears the flag.
                    if (!newLang.equals(myApp.getMe().path("displayLanguage").textValue())) {
                        GeneralUtils.updateLangresources(
                                newLang, true, getActivity(),
                                new GeneralUtils.GenericCallBack() {
                                    @Override
                                    public void onComplete(Object obj, boolean isSuccessful) {
                                        if (isSuccessful) {
                                            // On success the result is the new text resource map.
                                            // displayLanguage is updated so later comparisons and
                                            // the summary use the new code, and then the screen
                                            // relabels itself and other receivers are told through
                                            // the broadcast.
                                            myApp.langresources = (HashMap<String, String>) obj;
                                            ((ObjectNode) myApp.getMe()).put("displayLanguage", newLang);
                                            updatePreferenceTitle();

                                            Intent broadCastIntent = new Intent("com.rs.eservicemobileandroid.LANGUAGE_CHANGED");
                                            getActivity().sendBroadcast(broadCastIntent);

                                            myActivity.isLangUpdating = false;
                                        }
                                        else {
                                            // The flag is cleared on failure too, otherwise no
                                            // later language change could start.
                                            myActivity.isLangUpdating = false;
                                        }
                                    }
                                });
                    } else {
                        myActivity.isLangUpdating = false;
                    }
                }
        }


    }
}
