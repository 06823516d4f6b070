/*
 * Robolectric tests of the password sign-in flow, each run against the local server that the base
 * class starts before every test, with the registered device id already written to ANDROID_ID.
 * Each test types credentials through typeAndLogin and then idles the main looper with waitUntil
 * until a server answer changes the screen. nextStarted is used to read the intent an activity
 * fires, because Robolectric records started activities without launching them. The tests follow
 * the form to the main screen, to SMS verification or back to the login screen, and check what the
 * application object keeps afterwards.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.Cookie;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends StandInTestBase {

    @Test
    public void passwordSignInOpensTheDashboard() {
        // signIn only waits for the main screen's current form, so the dashboard fragment may
        // still be on its way when it returns.
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
        EserviceApplication app = (EserviceApplication) main.getApplication();
        // getMe holds the signed-in user's JSON, and its staffId must be the id typed on the form.
        assertEquals("E1001", app.getMe().path("staffId").asText());
    }

    @Test
    public void signInErrorsShowOnTheForm() {
        LoginActivity login = startLogin();
        TextView message = login.findViewById(R.id.message);
        // A password of only spaces is refused on the form itself, before any request, so the
        // message is checked at once without waiting.
        typeAndLogin(login, "E1001", "  ");
        assertEquals(login.getString(R.string.error_input_format), message.getText().toString());
        typeAndLogin(login, "E1001", "wrong-password");
        // A wrong password needs the server's answer, so this waits for the message to change.
        waitUntil(() -> message.getText().toString().equals(login.getString(R.string.error_login_wrong_credential)));
        // With the server down, the next attempt fails to connect and the form must show the
        // not-reachable text instead.
        server.shutdown();
        typeAndLogin(login, "E1001", "amy-2026");
        waitUntil(() -> message.getText().toString().equals(login.getString(R.string.error_server_not_reachable)));
        // None of the three failed attempts may have started another activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newDeviceIsVerifiedBySmsCode() {
        LoginActivity login = startLogin();
        typeAndLogin(login, "E1004", "fay-2026");
        // E1004 has no registered device, so correct credentials lead to the SMS step rather than
        // to MainActivity.
        waitUntil(() -> loginScreen(login) instanceof SmsVerificationFragment);
        Button request = login.findViewById(R.id.code_request_button);
        request.performClick();
        // The button turns disabled once the code request is sent and the countdown starts.
        waitUntil(() -> !request.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // ten seconds into the 60 s countdown (a tick may still be due)
        int left = Integer.parseInt(request.getText().toString().replaceAll("\\D", ""));
        assertTrue(String.valueOf(left), left == 49 || left == 50);
        // The label must be the verification_code_wait string formatted with that same count.
        assertEquals(login.getString(R.string.verification_code_wait, left), request.getText().toString());
        assertFalse(request.isEnabled());

        EditText code = login.findViewById(R.id.sms_code);
        // Appending a digit makes the code one character longer, so it can never match and the
        // server refuses it with a toast.
        code.setText(server.lastVerificationCode() + "0");
        login.findViewById(R.id.code_submit_button).performClick();
        waitUntil(() -> login.getString(R.string.message_verification_fail).equals(ShadowToast.getTextOfLatestToast()));
        code.setText(server.lastVerificationCode());
        login.findViewById(R.id.code_submit_button).performClick();
        // The correct code starts MainActivity, and the request button's label goes back to the
        // request text, so the countdown no longer shows.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(login.getString(R.string.verification_code_request), request.getText().toString());

        signIn("E1004", "fay-2026"); // the device is registered now
    }

    @Test
    public void leavingTheSmsStepWhileACodeIsCheckedIsSafe() {
        // A controller is kept, instead of calling startLogin, so the activity can be recreated
        // mid-request.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        typeAndLogin(screen.get(), "E1004", "fay-2026");
        waitUntil(() -> loginScreen(screen.get()) instanceof SmsVerificationFragment);
        ((EditText) screen.get().findViewById(R.id.sms_code)).setText("123456");
        screen.get().findViewById(R.id.code_submit_button).performClick();
        // The progress dialog is taken while the code check is still pending, so it can be watched
        // after its activity is gone.
        Dialog progress = ShadowDialog.getLatestDialog();
        LoginActivity login = screen.recreate().get(); // a rotation before the answer comes
        // The old dialog must close when the answer arrives, even though the activity that showed
        // it was recreated.
        waitUntil(() -> !progress.isShowing());
        // The recreated activity starts again on the plain login form, not on the SMS step.
        assertTrue(loginScreen(login) instanceof LoginFragment);
    }

    @Test
    public void unknownDeviceNeedsVerificationAndCancelLogsOut() throws Exception {
        // This overrides the registered id that the base class set in its @Before, so even E1001,
        // who is registered on that id, is sent to SMS verification.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        LoginActivity login = startLogin();
        typeAndLogin(login, "E1001", "amy-2026");
        waitUntil(() -> loginScreen(login) instanceof SmsVerificationFragment);
        // The first cookie the app stored is kept, so the server-side session can be checked after
        // logout.
        Cookie session = BackendService.cookiesMap.values().iterator().next().get(0);
        login.findViewById(R.id.sms_cancel_button).performClick();
        Intent next = nextStarted(login);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK means the new login screen replaces the whole task and back cannot return to
        // the SMS step.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(((EserviceApplication) login.getApplication()).getMe());
        // A fresh client without the app's cookie store sends the saved cookie by hand, so the 401
        // shows that the server ended the session, not just the app.
        try (Response me = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/me")
                .header("Cookie", session.name() + "=" + session.value()).build()).execute()) {
            assertEquals(401, me.code()); // the session ended on the server
        }
    }

    @Test
    public void playServicesNoticeTogglesItsMessage() {
        LoginActivity login = startLogin();
        TextView message = login.findViewById(R.id.google_play_service_message);
        // In this runtime the notice area is shown with the not-available text, while the message
        // itself stays hidden until the icon is tapped.
        assertTrue(login.findViewById(R.id.google_play_service_msg_area).isShown());
        assertEquals(login.getString(R.string.message_googleplay_not_avail), message.getText().toString());
        assertFalse(message.isShown());
        // Each tap on the icon toggles the message's visibility.
        login.findViewById(R.id.google_play_service_msg_icon).performClick();
        assertTrue(message.isShown());
        login.findViewById(R.id.google_play_service_msg_icon).performClick();
        assertFalse(message.isShown());
    }

    @Test
    public void logoutFromTheMenuClearsTheAppData() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        // performIdentifierAction returns true only when the logout item was found and handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_logout, 0));
        Intent next = nextStarted(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        EserviceApplication app = (EserviceApplication) main.getApplication();
        assertNull(app.getMe());
        // Logout must also empty the language resources held by the application.
        assertTrue(app.langresources.isEmpty());
    }
}
