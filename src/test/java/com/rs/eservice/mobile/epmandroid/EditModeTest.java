package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class EditModeTest extends StandInTestBase {

    /** The form as the stand-in holds it now, read with the app's own session. */
    private static JsonNode serverForm(int id) {
        AtomicReference<JsonNode> form = new AtomicReference<>();
        BackendService.getEpmFormById(String.valueOf(id), new Callback<JsonNode>() {
            @Override public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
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

    private static boolean visible(MainActivity main, int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void appraiseeEditsCancelsAndSaves() {
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_applause);
        assertTrue(menu(main).findItem(R.id.menu_edit).isVisible());
        assertFalse(menu(main).findItem(R.id.menu_cancel_edit).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        assertTrue(visible(main, R.id.main_button_bar));
        assertTrue(visible(main, R.id.main_button_save));
        assertFalse(visible(main, R.id.main_button_confirm));
        assertEquals("Amy Chan", serverForm(5001).path("lockedBy").path("displayName").asText());
        assertTrue(menu(main).findItem(R.id.menu_cancel_edit).isVisible());

        shadowOf(main).clickMenuItem(R.id.menu_cancel_edit);
        waitUntil(() -> !main.isEditMode());
        assertFalse(visible(main, R.id.main_button_bar));
        assertTrue(serverForm(5001).path("lockedBy").isNull());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        waitUntil(main::isEditMode);
        ((EditText) main.findViewById(R.id.applause_selfAchievement)).setText("Led the CRM roll-out");
        main.findViewById(R.id.main_button_save).performClick();
        waitUntil(() -> !main.isEditMode());
        assertFalse(visible(main, R.id.main_button_bar));
        JsonNode saved = serverForm(5001);
        assertEquals("Led the CRM roll-out", saved.path("applause").path("selfAchievement").asText());
        assertTrue(saved.path("lockedBy").isNull());
    }

    @Test
    public void managerConfirmsAfterTheDialog() {
        MainActivity main = signIn("M2001", "ben-2026");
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
}
