/*
 * Robolectric tests for edit mode on an appraisal form: the toolbar's edit item locks the form on
 * the server, and cancelling, saving, confirming or sending back ends edit mode and releases the
 * lock. serverForm reads the server's copy of the form so the tests can check the lock holder,
 * saved text and state directly. The tests also check which buttons and menu items each role sees,
 * which fields take input, and the cases of leaving a page before the lock answer, unlocking from
 * the change history, and a lock held by another user.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest extends StandInTestBase {

    /** The form as the stand-in holds it now, read with the app's own session. */
    private static JsonNode serverForm(int id) {
        // The callback sets the reference later, so an AtomicReference carries the result out of
        // it and the wait polls until it is set; onFailure does nothing, so a failed request
        // leaves it null.
        AtomicReference<JsonNode> form = new AtomicReference<>();
        BackendService.getEpmFormById(String.valueOf(id), new Callback<JsonNode>() {
            @Override public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                // Jackson's path returns a missing node rather than null when data has no element
                // 0, so the reference is still set in that case.
                form.set(response.body().path("data").path(0));
            }
            @Override public void onFailure(Call<JsonNode> call, Throwable t) { }
        });
        waitUntil(() -> form.get() != null);
        return form.get();
    }

    private static Menu menu(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
    }

    /**
     * Only VISIBLE counts; both INVISIBLE and GONE give false.
     */
    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appraiseeEditsCancelsAndSaves() {
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_applause);
        EditText self = main.findViewById(R.id.applause_selfAchievement);
        // A null key listener is how these tests recognise a read-only EditText: outside edit mode
        // the field takes no typing.
        assertNull(self.getKeyListener());
        assertTrue(menu(main).findItem(R.id.menu_edit).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_cancel_edit).isVisible());

        // Edit mode turns on only after the lock request answers, hence the wait before checking
        // the button bar and menu.
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertTrue(visible(main, R.id.main_button_bar));
        assertTrue(visible(main, R.id.main_button_save));
        assertFalse(visible(main, R.id.main_button_confirm));
        // While editing, the server's form names the signed-in user in lockedBy; cancelling must
        // set it back to JSON null.
        assertEquals("Amy Chan", serverForm(5001).path("lockedBy").path("displayName").asText());
        assertTrue(menu(main).findItem(R.id.menu_cancel_edit).isVisible());
        assertNotNull(self.getKeyListener());

        shadowOf(main).clickMenuItem(R.id.menu_cancel_edit);
        waitUntil(() -> !main.isEditMode());
        assertFalse(visible(main, R.id.main_button_bar));
        assertNull(self.getKeyListener());
        assertTrue(serverForm(5001).path("lockedBy").isNull());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        // Save ends edit mode, hides the button bar, stores the typed text in
        // applause.selfAchievement and leaves the form unlocked.
        self.setText("Led the CRM roll-out");
        main.findViewById(R.id.main_button_save).performClick();
        waitUntil(() -> !main.isEditMode());
        assertFalse(visible(main, R.id.main_button_bar));
        JsonNode saved = serverForm(5001);
        assertEquals("Led the CRM roll-out", saved.path("applause").path("selfAchievement").asText());
        assertTrue(saved.path("lockedBy").isNull());
    }

    @Test
    public void pageLeftBeforeTheLockIsAnswered() {
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_applause);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        // Back is pressed before the lock answer; the server still records the lock, the reopened
        // page is not in edit mode, and a new edit succeeds because the lock belongs to the same
        // user.
        main.onBackPressed(); // before the answer arrives
        assertEquals("Amy Chan", serverForm(5001).path("lockedBy").path("displayName").asText());
        main.findViewById(R.id.button_applause).performClick();
        waitUntil(() -> shown(main) instanceof ApplauseFragment && shown(main).isResumed());
        assertFalse(main.isEditMode());
        shadowOf(main).clickMenuItem(R.id.menu_edit); // the lock is hers
        waitUntil(main::isEditMode);
    }

    @Test
    public void managerConfirmsAfterTheDialog() {
        MainActivity main = signIn("M2001", "ben-2026");
        // As the first-level manager, confirm shows but send back does not; the dialog names the
        // appraisee and year, and its positive button moves the form to SECOND_APPRAISER_REV.
        openAppraisee(main, 0); // Amy Chan
        openSection(main, R.id.button_overall_ratings);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertTrue(visible(main, R.id.main_button_confirm));
        assertFalse(visible(main, R.id.main_button_sendback));

        main.findViewById(R.id.main_button_confirm).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Confirm the appraisal of Amy Chan (2026)?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !main.isEditMode());
        assertEquals("SECOND_APPRAISER_REV", serverForm(5001).path("state").asText());
    }

    @Test
    public void nextLevelManagerSendsBack() {
        MainActivity main = signIn("D3001", "dora-2026");
        // The next-level manager sees both confirm and send back; sending back form 5003 returns
        // it to UNDER_REVIEW and ends edit mode.
        openAppraisee(main, 2); // Amy Chan, Ben Lee, Carl Ng
        openSection(main, R.id.button_overall_ratings);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertTrue(visible(main, R.id.main_button_confirm));
        assertTrue(visible(main, R.id.main_button_sendback));

        main.findViewById(R.id.main_button_sendback).performClick();
        waitUntil(() -> !main.isEditMode());
        assertEquals("UNDER_REVIEW", serverForm(5003).path("state").asText());
    }

    @Test
    public void changeHistoryListsTheLockAndUnlocksIt() {
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_applause);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        // Leaving the page keeps the lock, so the change history lists it as the first row with a
        // visible unlock button while row 1 shows a plain date.
        main.onBackPressed();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        main.findViewById(R.id.button_change_history).performClick();
        waitUntil(() -> shown(main) instanceof ChangeHistoryListFragment);

        View held = row(main, 0);
        assertEquals("Amy Chan", ((TextView) held.findViewById(R.id.item_content)).getText().toString());
        assertEquals("Locked (editing)", ((TextView) held.findViewById(R.id.item_date)).getText().toString());
        assertTrue(held.findViewById(R.id.item_unlock).getVisibility() == View.VISIBLE);
        assertEquals("Tue, Jan 20, 2026", ((TextView) row(main, 1).findViewById(R.id.item_date)).getText().toString());

        // Unlocking rewrites row 0 later, so the wait polls until its label changes; then the
        // unlock button is hidden and lockedBy is null on the server.
        held.findViewById(R.id.item_unlock).performClick();
        waitUntil(() -> !"Locked (editing)".equals(((TextView) row(main, 0).findViewById(R.id.item_date)).getText().toString()));
        assertTrue(row(main, 0).findViewById(R.id.item_unlock).getVisibility() != View.VISIBLE);
        assertTrue(serverForm(5001).path("lockedBy").isNull());
    }

    @Test
    public void editRightsFollowRoleAndFormState() {
        MainActivity main = signIn("M2001", "ben-2026");
        // On his own form the manager is offered edit; on a form waiting for the next-level
        // manager the edit item is absent from the menu (findItem returns null) while logout is
        // still there.
        openSection(main, R.id.button_applause); // his own form 5004, UNDER_REVIEW
        assertTrue(menu(main).findItem(R.id.menu_edit).isVisible());

        openAppraisee(main, 1); // Amy Chan, Carl Ng: Carl's form waits for the next-level manager
        openSection(main, R.id.button_applause);
        assertNull(menu(main).findItem(R.id.menu_edit));
        assertNotNull(menu(main).findItem(R.id.menu_logout));

        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainActivity.TAB_TEAM_COMMENTS).select();
        // Opened from the TAB_TEAM_COMMENTS tab, index 0 is a form in UNDER_REVIEW whose applause
        // the manager may edit, so the team achievement field takes input.
        openAppraisee(main, 0); // Amy's form, UNDER_REVIEW: the manager may edit the applause too
        openSection(main, R.id.button_applause);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertNotNull(((EditText) main.findViewById(R.id.applause_teamAchievement)).getKeyListener());
    }

    @Test
    public void nextLevelManagerMayNotEditTheApplause() {
        // The next-level manager can enter edit mode on the applause page, but only save shows and
        // the team achievement field stays read-only.
        MainActivity main = signIn("D3001", "dora-2026");
        openAppraisee(main, 0); // Amy Chan, UNDER_REVIEW
        openSection(main, R.id.button_applause);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertTrue(visible(main, R.id.main_button_save));
        assertFalse(visible(main, R.id.main_button_confirm));
        assertFalse(visible(main, R.id.main_button_sendback));
        assertNull(((EditText) main.findViewById(R.id.applause_teamAchievement)).getKeyListener());
    }

    @Test
    public void editIsRefusedWhileSomeoneElseHoldsTheLock() throws Exception {
        // Another user takes the lock over HTTP with his own session cookie, outside the app; the
        // response is closed at once because only the lock matters.
        OkHttpClient http = new OkHttpClient();
        String cookie = sessionCookie("M2001", "ben-2026");
        http.newCall(new Request.Builder().url(server.url() + "api/epm/form/5001/lock").header("Cookie", cookie).build()).execute().close();

        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_applause);
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        // The refusal arrives as a toast naming the lock holder; the page stays out of edit mode,
        // with no button bar and the edit item still offered.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The form is being edited by Ben Lee"));
        assertFalse(main.isEditMode());
        assertFalse(visible(main, R.id.main_button_bar));
        assertTrue(menu(main).findItem(R.id.menu_edit).isVisible());
    }
}
