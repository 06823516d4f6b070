/*
 * Robolectric test of the push path while MainActivity shows the dashboard. A message handed to
 * EserviceMessagingService makes MainActivity start AlertDialogActivity for a result with the
 * message body. Its neutral button closes it, and once the result is returned to MainActivity, the
 * form named by formId opens in AppraisalIndexFragment. A new token passed to onNewToken then
 * reaches the server under the signed-in staff ID.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushMessagingTest extends StandInTestBase {

    @Test
    public void messageOpensTheDialogAndTheFormAndNewTokenIsSaved() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
        // setupService creates the service and runs its onCreate, so its callbacks can be called
        // directly.
        EserviceMessagingService service = Robolectric.setupService(EserviceMessagingService.class);

        service.onMessageReceived(new RemoteMessage.Builder("epm@fcm.googleapis.com")
                .addData("formId", "5001").addData("body", "Ben commented on your appraisal").build());
        // The dialog is an activity started for a result from the main screen. The test builds it
        // from the very intent that was queued.
        waitUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        AlertDialogActivity dialogActivity = Robolectric.buildActivity(AlertDialogActivity.class, started.intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Ben commented on your appraisal", shadowOf(dialog).getMessage().toString());

        // The neutral button leads on to the form, unlike the negative one, which leaves the
        // dashboard showing.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(dialogActivity::isFinishing);
        // Robolectric does not pass the result back by itself, so the test returns it with the
        // original intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(dialogActivity).getResultCode(), shadowOf(dialogActivity).getResultIntent());
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof AppraisalIndexFragment);
        assertEquals(5001, main.currentForm_active.path("id").asInt());

        service.onNewToken("push-token-amy");
        // The token is looked up among E1001's stored tokens, so the service must send it for the
        // signed-in user.
        waitUntil(() -> server.deviceTokens("E1001").containsValue("push-token-amy"));
    }
}
