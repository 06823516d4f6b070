/*
 * Robolectric tests of the Settings tab and of GeneralUtils.convertDateFormatStr. The tab lists
 * language, version, a date and an About entry. Choosing a language changes the tab titles, the
 * screen title and the preference labels, and saves the choice so the next sign-in reads it from
 * the user data. Language changes made in quick succession, or while the server is down, are
 * checked through MainActivity.isLangUpdating and the tab titles.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;

/** The Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTestBase {

    private static String tabTitle(MainActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Reads the custom view's title, so it throws for a tab built without that view.
        return ((TextView) tabs.getTabAt(tab).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    /** Taps a preference of the settings list as a user would. */
    private static void tapPreference(SettingsFragment settings, int index) {
        // Clicks the list row itself rather than calling the preference, so the preference's own
        // click handling runs.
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
        // Formatted through local(), so the assertion holds in any device time zone.
        assertEquals(local("2026-01-06T02:00:00Z", "EEE, MMM d, yyyy HH:mm:ss"), screen.getPreference(2).getSummary().toString());

        tapPreference(settings, 0);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the language choices is Simplified Chinese, as the labels that follow
        // show.
        choices.getListView().performItemClick(null, 1, 1);
        waitUntil(() -> "主页".equals(tabTitle(main, MainActivity.TAB_HOME)));
        assertEquals("我的被评核人", tabTitle(main, MainActivity.TAB_MY_APPRAISEE));
        assertEquals("团队评论", tabTitle(main, MainActivity.TAB_TEAM_COMMENTS));
        assertEquals("设置", tabTitle(main, MainActivity.TAB_SETTINGS));
        assertEquals("设置", main.getTitle().toString());
        assertEquals("语言", screen.getPreference(0).getTitle().toString());
        assertEquals("简体中文", screen.getPreference(0).getSummary().toString());

        tapPreference(settings, 3);
        waitUntil(() -> shown(main) instanceof AboutFragment);

        // A fresh sign-in reads displayLanguage from the returned user data, so the choice was
        // stored beyond this activity.
        MainActivity again = signIn("M2001", "ben-2026");
        assertEquals("zh_CN", ((EserviceApplication) again.getApplication()).getMe().path("displayLanguage").asText());
    }

    /** An instant in the device's time zone, as the settings and comment lists show dates. */
    private static String local(String instant, String format) {
        // SimpleDateFormat uses the device's default time zone and locale, the same ones the
        // screens use.
        return new SimpleDateFormat(format).format(Date.from(Instant.parse(instant)));
    }

    @Test
    public void datesAreReadAsUtcAndShownLocally() {
        // An input ending in a literal 'Z' is read as UTC and shown in local time. The local()
        // result is the expected value.
        assertEquals(local("2026-02-03T03:00:00Z", "EEE, MMM d, yyyy"),
                GeneralUtils.convertDateFormatStr("2026-02-03T03:00:00.000Z", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "EEE, MMM d, yyyy"));
        // Input without a zone keeps its clock time: only the layout changes.
        assertEquals("06/01/2026 23:30", GeneralUtils.convertDateFormatStr("2026-01-06 23:30", "yyyy-MM-dd HH:mm", "dd/MM/yyyy HH:mm"));
        assertEquals("", GeneralUtils.convertDateFormatStr(null, "yyyy-MM-dd", "dd/MM/yyyy"));
        assertEquals("", GeneralUtils.convertDateFormatStr("", "yyyy-MM-dd", "dd/MM/yyyy"));
        // Null and empty give an empty string, while text that does not parse comes back
        // unchanged.
        assertEquals("soon", GeneralUtils.convertDateFormatStr("soon", "yyyy-MM-dd", "dd/MM/yyyy"));
    }

    @Test
    public void languageSwitchWaitsForTheFetchRunning() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        SettingsFragment settings = tapTab(main, MainActivity.TAB_SETTINGS, SettingsFragment.class);
        ListPreference language = settings.findPreference("language");
        language.setValue("zh_CN");
        // Set while the zh_CN fetch is still running. After the flag clears, the tabs still show
        // the zh_CN labels.
        language.setValue("th_TH");
        waitUntil(() -> !main.isLangUpdating);
        assertEquals("主页", tabTitle(main, MainActivity.TAB_HOME));

        server.shutdown();
        language.setValue("en");
        // The flag is set at once, before the failed request returns. Once it clears, an
        // unreachable-server toast appears and the labels stay in Chinese.
        assertTrue(main.isLangUpdating);
        waitUntil(() -> !main.isLangUpdating);
        assertEquals(main.getString(R.string.error_server_not_reachable), ShadowToast.getTextOfLatestToast());
        assertEquals("主页", tabTitle(main, MainActivity.TAB_HOME));
    }
}
