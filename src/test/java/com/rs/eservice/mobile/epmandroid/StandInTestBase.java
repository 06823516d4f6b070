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

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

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

    /**
     * Runs the main looper one task at a time until the condition holds, then gives the answers
     * asked for meanwhile time to come: they wait in the queue until the looper runs again.
     */
    protected static void stepUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        Thread.sleep(300);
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

    /** Signs in from the login form, opens the main screen that the app starts and waits for its form. */
    protected static MainActivity signIn(String staffId, String password) {
        LoginActivity login = startLogin();
        typeAndLogin(login, staffId, password);
        Intent intent = nextStarted(login);
        assertNotNull(intent);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitUntil(() -> !main.currentForm_active.isNull());
        return main;
    }

    /** The screen shown in the login flow's fragment container. */
    protected static androidx.fragment.app.Fragment loginScreen(androidx.fragment.app.FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.login_main_fragment_container);
    }

    /** The device id registered for every user in data.json but E1004 (Settings.Secure.ANDROID_ID). */
    protected static final String DEVICE_ID = "3f2a9c81d4e6b705";

    @Before
    public void useRegisteredDevice() {
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    /** The fragment shown in the main screen's container. */
    protected static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** From the loaded dashboard, taps the button to the appraisal index and then a section button. */
    protected static void openSection(MainActivity main, int sectionButton) {
        waitUntil(() -> shown(main) instanceof DashboardFragment && !main.currentForm_active.isNull());
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        main.findViewById(sectionButton).performClick();
        waitUntil(() -> !(shown(main) instanceof AppraisalIndexFragment));
    }

    /** Waits until the list on screen has that row and returns its view. */
    protected static View row(MainActivity main, int row) {
        waitUntil(() -> shown(main) instanceof BaseListFragment && ((BaseListFragment) shown(main)).recyclerAdapter != null
                && ((BaseListFragment) shown(main)).recyclerAdapter.getItemCount() > row);
        return row(((BaseListFragment) shown(main)).recyclerView, row);
    }

    /** Taps the My Appraisee tab and opens the dashboard of the appraisee in that row, once it has loaded. */
    protected static void openAppraisee(MainActivity main, int row) {
        JsonNode before = main.currentForm_active;
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainActivity.TAB_MY_APPRAISEE).select();
        waitUntil(() -> shown(main) instanceof EmployeeListFragment);
        row(main, row).performClick();
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active != before);
    }

    /** Taps a tab of the main screen (MainActivity.TAB_...) and waits for its fragment. */
    protected static <T extends Fragment> T tapTab(MainActivity main, int tab, Class<T> fragment) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).view.performClick();
        waitUntil(() -> fragment.isInstance(shown(main)));
        return fragment.cast(shown(main));
    }

    /** Measures and lays out the view on a large screen, as a frame would. */
    protected static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Scrolls the list to the position and returns that row once it is laid out. */
    protected static View row(View list, int position) {
        RecyclerView rows = (RecyclerView) list;
        rows.scrollToPosition(position);
        waitUntil(() -> {
            layOut(rows);
            return rows.findViewHolderForAdapterPosition(position) != null;
        });
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Signs in over plain HTTP from this test's registered device, as another client would; returns the session cookie. */
    protected String sessionCookie(String staffId, String password) throws IOException {
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        String cookie;
        try (Response r = http.newCall(new Request.Builder().url(server.url() + "j_security_check")
                .post(new FormBody.Builder().add("j_username", staffId + "-000").add("j_password", password).build()).build()).execute()) {
            cookie = r.header("Set-Cookie").split(";")[0];
        }
        http.newCall(new Request.Builder().url(server.url() + "api/mydevice/check").header("Cookie", cookie)
                .post(RequestBody.create(MediaType.get("application/json"), "{\"data\":[{\"deviceId\":\"" + DEVICE_ID + "\"}]}")).build()).execute().close();
        return cookie;
    }

    /** The message of the latest alert dialog shown (progress dialogs too), or null. */
    protected static String dialogMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
