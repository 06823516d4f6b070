package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import okhttp3.HttpUrl;

import standin.StandInServer;

/**
 * Starts the stand-in server on localhost:8080 for each test and drives the app as a user would:
 * from LoginActivity, the launcher.
 */
public abstract class StandInTestBase {
    protected StandInServer server;

    @Before
    public void startServer() {
        String url = RuntimeEnvironment.getApplication().getString(R.string.server_url);
        server = StandInServer.start(HttpUrl.parse(url).port());
    }

    @After
    public void stopServer() {
        server.shutdown();
    }

    /** Idles the main looper, where Retrofit delivers its callbacks, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static LoginActivity startLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the credentials on the login form and taps the login button. */
    protected static void typeAndLogin(Activity login, String staffId, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(staffId);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Signs in from the login form and opens the main screen that the app starts. */
    protected static MainActivity signIn(String staffId, String password) {
        LoginActivity login = startLogin();
        typeAndLogin(login, staffId, password);
        Intent main = nextStarted(login);
        assertNotNull(main);
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The fragment in the main screen's main_fragment_container. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Taps a tab of the main screen (MainActivity.TAB_...) and waits for its fragment. */
    protected static <T extends Fragment> T tapTab(MainActivity main, int tab, Class<T> fragment) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
        waitUntil(() -> fragment.isInstance(shown(main)));
        return fragment.cast(shown(main));
    }

    /** Scrolls the list to the position and returns that row once it is laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The message of the latest alert dialog shown (progress dialogs too), or null. */
    protected static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
