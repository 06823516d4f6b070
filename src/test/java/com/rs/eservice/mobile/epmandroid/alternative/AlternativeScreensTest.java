/*
 * Tests of the screens in the alternative package, each built directly with Robolectric after a
 * password sign-in from the login form. The sign-in's MainActivity intent is checked but never
 * launched, so only the signed-in state in the application carries over to these screens.
 * HomeActivity2 is checked for its greeting animation, its button height, the activity each button
 * starts and its logout. HomeActivity is checked for its portrait and photo, and ChatActivity for
 * messages over a WebSocket on localhost:8080, where a second OkHttp client joins the same channel
 * to send and listen.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.rs.eservice.mobile.epmandroid.EserviceApplication;
import com.rs.eservice.mobile.epmandroid.LoginActivity;
import com.rs.eservice.mobile.epmandroid.MainActivity;
import com.rs.eservice.mobile.epmandroid.R;
import com.rs.eservice.mobile.epmandroid.StandInTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The screens in alternative/, each opened after signing in through LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class AlternativeScreensTest extends StandInTestBase {

    /** Signs in on the login form; the app's own MainActivity is left unopened. */
    private static void signInOnly(String staffId, String password) {
        LoginActivity login = startLogin();
        typeAndLogin(login, staffId, password);
        // The intent only confirms the sign-in succeeded; no MainActivity is built from it.
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void homeMenuAnimatesAndOpensEachScreen() {
        signInOnly("E1001", "amy-2026");
        // Built with no intent, as these screens are opened here.
        HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
        TextView greeting = home.findViewById(R.id.home_greeting);
        assertEquals("Welcome Sam Taylor", greeting.getText().toString());
        // The greeting starts pinned to the parent's bottom edge.
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, ((ConstraintLayout.LayoutParams) greeting.getLayoutParams()).bottomToBottom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After 100 ms of looper time the animation has moved it, so the bottom constraint is
        // unset.
        assertEquals(ConstraintLayout.LayoutParams.UNSET, ((ConstraintLayout.LayoutParams) greeting.getLayoutParams()).bottomToBottom);
        View myAppraisal = home.findViewById(R.id.myappraisal_button);
        // The height is 120 dp in pixels, within one pixel; at density 2.0 that is 240 px.
        assertEquals(120 * home.getResources().getDisplayMetrics().density, myAppraisal.getLayoutParams().height, 1);

        myAppraisal.performClick();
        // nextStarted takes each intent off the queue, so every check below sees only the next
        // button's intent.
        assertEquals(MainActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.messages_button).performClick();
        assertEquals(DashboardActivity.class.getName(), nextStarted(home).getComponent().getClassName());
        home.findViewById(R.id.peer_comments_button).performClick();
        assertEquals(ChatActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.findViewById(R.id.logout_button).performClick();
        Intent login = nextStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // CLEAR_TASK means back cannot return to the home screen after logout.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(((EserviceApplication) home.getApplication()).getMe());
    }

    @Test
    public void homeShowsOwnPortraitAndPhoto() {
        signInOnly("E1001", "amy-2026");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The photo view is waited for first, then its drawable, since the image arrives after the
        // view.
        waitUntil(() -> home.findViewById(R.id.image_photo) != null);
        assertEquals("Amy Chan", ((TextView) home.findViewById(R.id.user_displayname)).getText().toString());
        ImageView photo = home.findViewById(R.id.image_photo);
        waitUntil(() -> photo.getDrawable() != null);
    }

    @Test
    public void chatSendsAndReceivesOnTheChannel() throws Exception {
        signInOnly("E1001", "amy-2026");
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // This second client listens on the same chat URL, and every text frame it receives goes
        // into the queue.
        WebSocket carl = new OkHttpClient().newWebSocket(new Request.Builder().url("ws://localhost:8080/chat").build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket socket, String text) {
                        heard.add(text);
                    }
                });
        // The second client joins channel XYZ before the chat screen opens, so it hears what the
        // screen sends.
        carl.send("{\"sender\":\"carl\",\"channel\":\"XYZ\",\"type\":\"JOIN\"}");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class).setup();
        ChatActivity chat = screen.get();
        // The first frame heard after the screen is built must be a JOIN frame that contains
        // "abc".
        String join = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(join, join.contains("\"JOIN\"") && join.contains("\"abc\""));

        ((EditText) chat.findViewById(R.id.chatInput)).setText("Hello from Amy");
        chat.findViewById(R.id.chatSend).performClick();
        RecyclerView list = chat.findViewById(R.id.chatList);
        // row scrolls to and lays out the first message, so its views can be read.
        View mine = row(list, 0);
        // A message sent from this screen is shown on the right-hand side, with the left-hand side
        // gone.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.chatItemRight).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.chatItemLeft).getVisibility());
        assertEquals("Hello from Amy", ((TextView) mine.findViewById(R.id.chatContentRight)).getText().toString());
        // The second client must also receive the sent text over the socket.
        String relayed = heard.poll(10, TimeUnit.SECONDS);
        assertTrue(relayed, relayed.contains("Hello from Amy"));

        carl.send("{\"sender\":\"carl\",\"channel\":\"XYZ\",\"type\":\"CHAT\",\"content\":\"Hi Amy\"}");
        // A message from the other client is added as a second row, shown on the left.
        waitUntil(() -> list.getAdapter().getItemCount() == 2);
        View theirs = row(list, 1);
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.chatItemLeft).getVisibility());
        assertEquals("Hi Amy", ((TextView) theirs.findViewById(R.id.chatContentLeft)).getText().toString());

        screen.destroy(); // leaving the chat closes its socket
        // The pause gives the socket time to close before the other client sends again.
        Thread.sleep(500);
        carl.send("{\"sender\":\"carl\",\"channel\":\"XYZ\",\"type\":\"CHAT\",\"content\":\"Still there?\"}");
        Thread.sleep(500);
        // Idling delivers anything that still came in; the list must stay at two rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Code 1000 is the WebSocket normal-closure code.
        carl.close(1000, null);
    }
}
