package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceScreen;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J28: the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTestBase {

    private static String tabTitle(MainActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    /** Taps a preference of the settings list as a user would. */
    private static void tapPreference(SettingsFragment settings, int index) {
        row(settings.getListView(), index).performClick();
    }

    @Test
    public void languageSwitchRelabelsAndIsStored() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        SettingsFragment settings = tapTab(main, MainActivity.TAB_SETTINGS, SettingsFragment.class);
        PreferenceScreen screen = settings.getPreferenceScreen();
        assertEquals("Settings", main.getTitle().toString());
        assertEquals("Language", screen.getPreference(0).getTitle().toString());
        assertEquals("English", screen.getPreference(0).getSummary().toString());
        assertEquals("1.3.2", screen.getPreference(1).getSummary().toString());
        System.out.println("LASTLOGON " + screen.getPreference(2).getSummary());

        tapPreference(settings, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        choices.getListView().performItemClick(null, 1, 1);
        waitUntil(() -> "主页".equals(tabTitle(main, MainActivity.TAB_HOME)));
        assertEquals("设置", main.getTitle().toString());
        assertEquals("语言", screen.getPreference(0).getTitle().toString());
        assertEquals("简体中文", screen.getPreference(0).getSummary().toString());

        tapPreference(settings, 3);
        waitUntil(() -> shown(main) instanceof AboutFragment);

        MainActivity again = signIn("M2001", "ben-2026");
        assertEquals("zh_CN", ((EserviceApplication) again.getApplication()).getMe().path("displayLanguage").asText());
    }
}
