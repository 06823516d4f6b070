/*
 * Robolectric tests of the three password jobs, driven through the login and main screens against
 * the server object kept by the base class. A generated password leads through SMS verification of
 * a new device to ResetPasswordFragment, with the current password filled in. A forgotten password
 * is reset by two rounds of security questions, or answered by the server with an email or SMS
 * message. A change from the toolbar menu shows the server's refusals as toasts. The helpers at
 * the end enter staff IDs, confirm dialogs, fill the three password fields and answer questions by
 * their text.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Password jobs: forced change, forgotten password, change from the menu. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends StandInTestBase {

    /**
     * Answers keyed by the exact question text. answer() types only those whose question is on
     * screen and leaves any other question blank.
     */
    private static final Map<String, String> AMY_ANSWERS = Map.of(
            "What was the name of your first pet?", "Lucky",
            "In which city were you born?", "Hong Kong",
            "What was the name of your primary school?", "St. Mary",
            "What is your favourite food?", "Dim sum");

    @Test
    public void generatedPasswordMustBeChangedAfterSignIn() {
        // Set before the login screen starts. With this device ID the sign-in is met by SMS
        // verification first.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000001");
        LoginActivity login = startLogin();
        typeAndLogin(login, "E1003", "Tmp-4821");
        waitUntil(() -> loginScreen(login) instanceof SmsVerificationFragment); // a new device first
        login.findViewById(R.id.code_request_button).performClick();
        // Waits for the server to record the code it sent, then types that same code.
        waitUntil(() -> server.lastVerificationCode() != null);
        ((EditText) login.findViewById(R.id.sms_code)).setText(server.lastVerificationCode());
        login.findViewById(R.id.code_submit_button).performClick();
        waitUntil(() -> loginScreen(login) instanceof ResetPasswordFragment);
        EditText current = login.findViewById(R.id.password_curr);
        // The current-password field is shown and already holds the generated password, so
        // fillPasswords is called with null and leaves it alone.
        assertTrue(current.isShown());
        assertEquals("Tmp-4821", current.getText().toString());
        fillPasswords(login, null, "eva-2026-new", "eva-2026-new");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        // Signing in again with the new password proves the server stored it.
        signIn("E1003", "eva-2026-new");
    }

    @Test
    public void forgottenPasswordIsResetBySecurityQuestions() {
        LoginActivity login = startLogin();
        requestReset(login, "E1001");
        waitUntil(() -> loginScreen(login) instanceof SecQuestionsFragment);
        RecyclerView questions = login.findViewById(R.id.sec_questions_recycler);
        TextView title = login.findViewById(R.id.sec_questions_title);
        assertEquals(login.getString(R.string.title_sec_questions_type_a), title.getText().toString());

        // Only the born-in-city answer is wrong, so the first submit fails.
        waitUntil(() -> questions.getChildCount() == 2);
        answer(questions, Map.of("In which city were you born?", "Macau"));
        // The reloaded questions also number two, so the wait below also needs a new adapter
        // instance to tell the reload from the first set.
        RecyclerView.Adapter<?> first = questions.getAdapter();
        login.findViewById(R.id.secquestions_submit_button).performClick();
        waitUntil(() -> questions.getAdapter() != first && questions.getChildCount() == 2);
        assertEquals(login.getString(R.string.error_validate_sec_questions), ShadowToast.getTextOfLatestToast());

        answer(questions, AMY_ANSWERS);
        login.findViewById(R.id.secquestions_submit_button).performClick();
        waitUntil(() -> title.getText().toString().equals(login.getString(R.string.title_sec_questions_type_b)));
        // Waits for the second round's questions to be laid out. Row 0 must now ask about the
        // school, so answers are not typed into the rows of the first round.
        waitUntil(() -> questions.getChildCount() == 2 && question(questions, 0).contains("school"));
        answer(questions, AMY_ANSWERS);
        login.findViewById(R.id.secquestions_submit_button).performClick();

        waitUntil(() -> loginScreen(login) instanceof ResetPasswordFragment);
        // Unlike the forced change, a reset by questions hides the current-password field.
        // Afterwards the login screen, not the main screen, is started.
        assertFalse(login.findViewById(R.id.password_curr).isShown());
        fillPasswords(login, null, "amy-2026-new", "amy-2026-new");
        assertEquals(LoginActivity.class.getName(), nextStarted(login).getComponent().getClassName());

        signIn("E1001", "amy-2026-new");
    }

    @Test
    public void forgottenPasswordByEmailOrSmsShowsTheServersMessage() {
        LoginActivity login = startLogin();
        TextView message = login.findViewById(R.id.message);
        requestReset(login, "M2001");
        waitUntil(() -> message.getText().toString().equals("A password reset link has been sent to b***@example.com."));
        requestReset(login, "E1002");
        waitUntil(() -> message.getText().toString().contains("by SMS to the number ending in 4504"));
        // One message per request: email for M2001, SMS for E1002.
        assertEquals(2, server.outbox().size());
    }

    @Test
    public void passwordResetNeedsAKnownUsername() {
        LoginActivity login = startLogin();
        TextView message = login.findViewById(R.id.message);
        requestReset(login, "");
        // Read at once without waiting, so the empty staff ID is refused on the device before any
        // request. The same text also appears as a toast.
        assertEquals(login.getString(R.string.message_enter_username), message.getText().toString());
        assertEquals(login.getString(R.string.message_enter_username), ShadowToast.getTextOfLatestToast());
        requestReset(login, "X9999");
        waitUntil(() -> message.getText().toString().equals("No active user has this staff ID."));
        requestReset(login, "E1005"); // no reset mechanism set: the answer holds null
        waitUntil(() -> message.getText().toString().equals(login.getString(R.string.error_server_unexpected)));
    }

    @Test
    public void passwordIsChangedFromTheMenu() {
        MainActivity main = openPasswordChange();
        fillPasswords(main, "amy-2026", "amy-2026-new", "amy-2026-new");
        assertEquals(MainActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        signIn("E1001", "amy-2026-new");
    }

    @Test
    public void passwordChangeShowsTheServersRefusalAndCancelGoesBack() {
        MainActivity main = openPasswordChange();
        fillPasswords(main, "not-my-password", "amy-2026-new", "amy-2026-new");
        // Each refusal arrives as the latest toast text. The wait compares the whole text, so a
        // different wording fails it.
        waitUntil(() -> "The current password is not correct.".equals(ShadowToast.getTextOfLatestToast()));
        fillPasswords(main, "amy-2026", "amy-2026-new", "amy-2026-other");
        waitUntil(() -> "The new password and its confirmation do not match.".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.reset_cancel_button).performClick();
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
    }

    /**
     * Signs in as E1001, waits for the dashboard and fires the toolbar's reset-password item.
     * performIdentifierAction returns true only if the item was handled. It returns once
     * ResetPasswordFragment fills the main container.
     */
    private MainActivity openPasswordChange() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof DashboardFragment);
        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_resetpasswd, 0));
        waitUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof ResetPasswordFragment);
        return main;
    }

    /**
     * Types the staff ID, taps the reset link and presses the positive button of the latest alert
     * dialog. It then idles the main looper so the work that press posts has run before the caller
     * checks the message.
     */
    private static void requestReset(LoginActivity login, String staffId) {
        ((EditText) login.findViewById(R.id.username)).setText(staffId);
        login.findViewById(R.id.reset_password_link).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes any Activity because both the login and main screens host fields with these ids. Null
     * for current skips that field, for screens where it is prefilled or hidden.
     */
    private static void fillPasswords(Activity activity, String current, String password, String confirm) {
        if (current != null) {
            ((EditText) activity.findViewById(R.id.password_curr)).setText(current);
        }
        ((EditText) activity.findViewById(R.id.password_new)).setText(password);
        ((EditText) activity.findViewById(R.id.password_confirm)).setText(confirm);
        activity.findViewById(R.id.reset_submit_button).performClick();
    }

    private static String question(RecyclerView questions, int row) {
        // Reads by child index, which matches the adapter position only while every row is on
        // screen, as with the two rows here.
        return ((TextView) questions.getChildAt(row).findViewById(R.id.sec_question_text)).getText().toString();
    }

    /** Types the answer to each question shown that the map knows. */
    private static void answer(RecyclerView questions, Map<String, String> answers) {
        for (int i = 0; i < questions.getChildCount(); i++) {
            String answer = answers.get(question(questions, i));
            if (answer != null) {
                ((EditText) questions.getChildAt(i).findViewById(R.id.sec_question_answer)).setText(answer);
            }
        }
    }
}
