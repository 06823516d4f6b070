/*
 * Drives the main screen under Robolectric against the server from the base class. It signs in as
 * different staff and uses the dashboard, tabs, appraisal index and notify panel the way a user
 * would. Form, chart and photo data are awaited with waitUntil conditions rather than read
 * straight after a tap. Sent messages are checked afterwards through the server's outbox. The
 * cases cover the current year, a previous year, a year with no form, tab titles, an unreachable
 * server, and screens left before their answers arrive.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTestBase {

    /**
     * Looks up the fragment attached to a specific container id, which is needed for nested slots
     * such as the dashboard's chart area.
     */
    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Amy (E1001) has form 5001 for 2026 and form 5002 for 2025, as the ids and years asserted
     * below show.
     */
    @Test
    public void dashboardShowsTheFormOfTheYear() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> shown(main, R.id.dashboard_chart) instanceof ChartWebViewFragment);
        assertEquals("Amy Chan", text(main, R.id.user_displayname));
        assertEquals("2", text(main, R.id.dashboard_text_objective_count));
        assertEquals("2026(Under review)", text(main, R.id.widget_year_text));
        // The photo counts as loaded only once the image view holds a BitmapDrawable, so this
        // waits for that drawable instead of any earlier one.
        waitUntil(() -> ((ImageView) main.findViewById(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);

        WebView chart = main.findViewById(R.id.webview_chart);
        String url = shadowOf(chart).getLastLoadedUrl();
        // The chart URL is built from the form id 5001 plus a further id under the server's base
        // URL, so a different active form would change this path.
        assertEquals(server.url() + "api/epm/form/5001/50012/radar-chart.html", url);
        // The WebView's cookie store must hold the session cookie for the chart URL, otherwise the
        // chart page would load outside the signed-in session.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID"));

        main.findViewById(R.id.action_show_rating_info).performClick();
        AlertDialog info = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The dialog's first child holds the rating rows, and the assertion below reads one row by
        // its fixed child index, so reordering that layout breaks it.
        ViewGroup scores = (ViewGroup) ((ViewGroup) shadowOf(info).getView()).getChildAt(0);
        assertEquals("Far exceeds expectations", ((TextView) scores.getChildAt(11)).getText().toString());

        main.findViewById(R.id.widget_year_previous).performClick();
        // Going to the previous year swaps the active form, and waiting for id 5002 makes sure the
        // year text and stars are read from the 2025 form.
        waitUntil(() -> main.currentForm_active.path("id").asInt() == 5002);
        assertEquals("2025(Confirmed by appraiser)", text(main, R.id.widget_year_text));
        ImageView star4 = main.findViewById(R.id.dashboard_rating_stars).findViewById(R.id.rating_star_4);
        assertEquals(R.drawable.ic_star_rating_4, shadowOf(star4.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
    }

    /**
     * Tapping rating info before any dashboard form has arrived must not open the dialog.
     */
    @Test
    public void ratingInfoBeforeTheDashboardDataIsIgnored() {
        MainActivity main = signIn("E1001", "amy-2026");
        // Shutting the server before switching back to Home makes that tab's form request fail,
        // and the not-reachable toast below confirms the failure happened.
        server.shutdown();
        selectTab(main, MainActivity.TAB_SETTINGS);
        selectTab(main, MainActivity.TAB_HOME); // its form can't load now
        waitUntil(() -> main.getString(R.string.error_server_not_reachable).equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.action_show_rating_info).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        // A null latest dialog or one that is not showing both pass, since either means the tap
        // was ignored.
        assertTrue(info == null || !info.isShowing());
    }

    @Test
    public void screensLeftBeforeTheirAnswersArrive() {
        // Ben (M2001) sees Amy at row 0 of his appraisees, and each step below leaves a screen
        // while its request may still be running.
        MainActivity main = signIn("M2001", "ben-2026");
        tapTab(main, MainActivity.TAB_MY_APPRAISEE, EmployeeListFragment.class);
        row(main, 0).performClick();
        // Committing the transaction now creates Amy's dashboard and starts its form request
        // before back is pressed.
        main.getSupportFragmentManager().executePendingTransactions(); // Amy's dashboard asks for her form
        main.onBackPressed();
        openAppraisee(main, 0);
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        main.findViewById(R.id.button_notify).performClick();
        ((EditText) main.findViewById(R.id.message_notify)).setText("See you at ten.");
        main.findViewById(R.id.button_notify_send).performClick();
        main.onBackPressed(); // before the message is sent
        // The notify message still reaches the server after its screen was left, and a size of
        // exactly 1 shows it was sent once.
        waitUntil(() -> server.outbox().size() == 1);
        main.onBackPressed();
        openAppraisee(main, 1);
    }

    @Test
    public void dashboardOfAYearWithoutAForm() {
        MainActivity main = signIn("D3001", "dora-2026");
        // Dora (D3001) has no 2026 form, so currentForm_active is a missing node, and the
        // dashboard then shows a zero objective count and no chart fragment.
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active.isMissingNode());
        assertEquals("0", text(main, R.id.dashboard_text_objective_count));
        assertFalse(shown(main, R.id.dashboard_chart) instanceof ChartWebViewFragment);
        assertEquals("2026(没有表格)", text(main, R.id.widget_year_text)); // Dora reads zh_CN
        assertEquals("已设定的主要目标", text(main, R.id.dashboard_text_objective_summary));
    }

    /**
     * Reads the title from each tab's custom view, which is where the language-mapped text is set.
     */
    private static String tabTitle(MainActivity main, int i) {
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        return ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText().toString();
    }

    private static void selectTab(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(i).select();
        // Idling the main looper runs the queued fragment switch, so shown() reflects the newly
        // selected tab straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tabsSwitchScreensAndAreTitledFromTheLanguageMap() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment && !main.currentForm_active.isNull());
        assertEquals("Home", tabTitle(main, 0));
        assertEquals("My appraisees", tabTitle(main, 1));
        assertEquals("Team comments", tabTitle(main, 2));
        assertEquals("Settings", tabTitle(main, 3));

        selectTab(main, MainActivity.TAB_MY_APPRAISEE);
        // Both list tabs use the same fragment, told apart only by its listType argument.
        assertEquals("LIST_TYPE_APPRAISEE", shown(main).getArguments().getString("listType"));
        assertEquals("My appraisees", main.getTitle().toString());
        selectTab(main, MainActivity.TAB_TEAM_COMMENTS);
        assertEquals("LIST_TYPE_EMPLOYEE", shown(main).getArguments().getString("listType"));
        assertEquals("Team comments", main.getTitle().toString());
        selectTab(main, MainActivity.TAB_SETTINGS);
        assertTrue(shown(main) instanceof SettingsFragment);
        assertEquals("Settings", main.getTitle().toString());
        selectTab(main, MainActivity.TAB_HOME);
        assertTrue(shown(main) instanceof DashboardFragment);
        assertEquals("Home", main.getTitle().toString());
    }

    @Test
    public void appraisalIndexFollowsTheConfigAndNotifiesTheAppraiser() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment && !main.currentForm_active.isNull());
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        // All ten section buttons are expected to be visible for Amy's 2026 form.
        for (int id : new int[] {R.id.button_objectives, R.id.button_capabilities, R.id.button_review, R.id.button_development,
                R.id.button_mobility_language, R.id.button_applause, R.id.button_overall_ratings, R.id.button_peer_comments,
                R.id.button_attachments, R.id.button_change_history}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        Button notify = main.findViewById(R.id.button_notify);
        assertEquals("Notify appraiser", notify.getText().toString());
        notify.performClick();
        ((EditText) main.findViewById(R.id.message_notify)).setText("Please review my objectives.");
        main.findViewById(R.id.button_notify_send).performClick();
        // Amy's toast names Ben Lee as the recipient because he is her appraiser.
        waitUntil(() -> "Your message has been sent to Ben Lee.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.outbox().get(0).startsWith("[stand-in e-mail to Ben Lee"));
        assertTrue(server.outbox().get(0).endsWith("Please review my objectives."));
        // After a send, the edit area collapses and the notify button is visible again.
        assertEquals(View.GONE, main.findViewById(R.id.layout_notify_editarea).getVisibility());
        assertEquals(View.VISIBLE, notify.getVisibility());
    }

    @Test
    public void managerNotifiesTheAppraiseeAndClosedYearsHideSections() {
        // Ben sees Amy as her appraiser, so the index button reads "Notify appraisee" instead of
        // "Notify appraiser".
        MainActivity main = signIn("M2001", "ben-2026");
        openAppraisee(main, 0); // Amy Chan
        assertEquals("Amy Chan", text(main, R.id.user_displayname));
        assertEquals("Go to appraisal", text(main, R.id.button_appraisal_detail));
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        Button notify = main.findViewById(R.id.button_notify);
        assertEquals("Notify appraisee", notify.getText().toString());
        notify.performClick();
        ((EditText) main.findViewById(R.id.message_notify)).setText("Please add your comment.");
        main.findViewById(R.id.button_notify_send).performClick();
        waitUntil(() -> "Your message has been sent to Amy Chan.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.outbox().get(0).startsWith("[stand-in e-mail to Amy Chan"));

        // 2025: no mobility page and no attachments in that cycle
        main.findViewById(R.id.widget_year_previous).performClick();
        // Button visibility is read only after the 2025 form has loaded, because the sections
        // shown follow the active form's year.
        waitUntil(() -> main.currentForm_active.path("year").asInt() == 2025);
        assertEquals(View.GONE, main.findViewById(R.id.button_mobility_language).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.button_attachments).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.button_objectives).getVisibility());
        assertEquals("2025(Confirmed by appraiser)", text(main, R.id.widget_year_text));
    }
}
