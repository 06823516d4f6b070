/*
 * Robolectric tests of push notifications that carry a formId and body. A notification tapped in
 * the tray starts LoginActivity with those extras. They are kept on the application, used once
 * after sign-in to open the form and its year, and then cleared. A message arriving while
 * MainActivity is open goes through EserviceMessagingService and is shown in an
 * AlertDialogActivity. The dialog's result is handed back to MainActivity, and a negative answer
 * clears the data and leaves the dashboard in place.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Notifications, opened from the system tray and arriving while the app is open. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends StandInTestBase {

    /**
     * The Robolectric application cast to the app's own class, so the tests can read the pending
     * notification data it holds.
     */
    private final EserviceApplication app = (EserviceApplication) RuntimeEnvironment.getApplication();

    @Test
    public void notifiedFormOpensOnceAfterSignIn() {
        Intent tapped = new Intent(app, LoginActivity.class)
                .putExtra("formId", "5002").putExtra("body", "Your 2025 appraisal was confirmed.");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tapped).setup().get();
        // The extras are already stored when LoginActivity is set up, before any sign-in.
        assertEquals("5002", app.getNotificationData().path("formId").asText());

        typeAndLogin(login, "E1001", "amy-2026");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        assertEquals(5002, main.currentForm_active.path("id").asInt());
        assertEquals(2025, main.year);
        // Null here shows the data was consumed, so a later screen cannot open the form a second
        // time.
        assertNull(app.getNotificationData());
    }

    @Test
    public void notificationWhileOpenAsksFirst() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.currentForm_active.path("id").asInt() == 5001);

        Robolectric.setupService(EserviceMessagingService.class).onMessageReceived(new RemoteMessage.Builder("epm@fcm.googleapis.com")
                .addData("formId", "5002").addData("body", "Your 2025 appraisal was confirmed.").build());
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, nextStarted(main)).setup().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your 2025 appraisal was confirmed.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(dialog::isFinishing);
        // Robolectric does not pass the finished activity's result back by itself, so the test
        // delivers it to MainActivity.
        shadowOf(main).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertNull(app.getNotificationData());
        // Runs the posted main-looper tasks first, so any navigation the negative answer might
        // cause has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof DashboardFragment);
    }
}
