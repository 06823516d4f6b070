package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J29: notifications, opened from the system tray and arriving while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends StandInTestBase {

    private final EserviceApplication app = (EserviceApplication) RuntimeEnvironment.getApplication();

    @Test
    public void notifiedFormOpensOnceAfterSignIn() {
        Intent tapped = new Intent(app, LoginActivity.class)
                .putExtra("formId", "5002").putExtra("body", "Your 2025 appraisal was confirmed.");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        assertEquals("5002", app.getNotificationData().path("formId").asText());

        typeAndLogin(login, "E1001", "amy-2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        assertEquals(5002, main.currentForm_active.path("id").asInt());
        assertEquals(2025, main.year);
        assertNull(app.getNotificationData());
    }

    /** Does what the push service does with a message: stores its data and tells the open screen. */
    private AlertDialogActivity pushArrives(MainActivity main, String formId, String body) {
        Bundle payload = new Bundle();
        payload.putString("formId", formId);
        payload.putString("body", body);
        app.setNotificationData(GeneralUtils.getNotificationData(new Intent().putExtras(payload)));
        LocalBroadcastManager.getInstance(main).sendBroadcast(
                new Intent("com.rs.eservicemobileandroid.NOTIFICATION_RECEIVED").putExtra("messagePayload", payload));
        Intent dialog = nextStarted(main);
        return Robolectric.buildActivity(AlertDialogActivity.class, dialog).setup().get();
    }

    private static void answer(MainActivity main, AlertDialogActivity dialog, int button) {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(button).performClick();
        waitUntil(dialog::isFinishing);
        shadowOf(main).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    @Test
    public void notificationWhileOpenAsksFirst() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.currentForm_active.path("id").asInt() == 5001);

        AlertDialogActivity dialog = pushArrives(main, "5002", "Your 2025 appraisal was confirmed.");
        assertEquals("Your 2025 appraisal was confirmed.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        answer(main, dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNull(app.getNotificationData());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof DashboardFragment);

        dialog = pushArrives(main, "5002", "Your 2025 appraisal was confirmed.");
        answer(main, dialog, DialogInterface.BUTTON_NEUTRAL);
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        assertEquals(5002, main.currentForm_active.path("id").asInt());
        assertNull(app.getNotificationData());
    }
}
