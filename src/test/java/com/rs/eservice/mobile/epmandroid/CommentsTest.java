/*
 * Robolectric tests that drive the signed-in MainActivity through the comment screens and check
 * what the list rows show. One test opens an objective's comments, checks the existing first row,
 * then adds a comment and expects it as the next row with the input cleared. The other opens the
 * peer comments received, switches to the previous year's form, and finally leaves the list before
 * its answer comes to check that the progress dialog still goes away.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends StandInTestBase {

    /**
     * Reads the text of the view with the given id inside a list row; the cast assumes that view
     * is a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void commentOnAnObjectiveIsListedAndAdded() {
        // The appraisee signs in and reaches the comment list through the objective list, the
        // first objective's detail and its comments button, waiting for each fragment because each
        // screen change completes later.
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_objectives);
        row(main, 0).performClick();
        waitUntil(() -> shown(main) instanceof ObjectiveDetailFragment);
        main.findViewById(R.id.button_go_comments).performClick();
        waitUntil(() -> shown(main) instanceof CommentListFragment);

        View first = row(main, 0);
        assertEquals("Ben Lee", text(first, R.id.user_displayname));
        assertEquals("Please add how you will measure the resolution rate.", text(first, R.id.comment_item_content));

        ((EditText) main.findViewById(R.id.input_comment)).setText("I will use the monthly CRM report.");
        // The new comment is expected as row 1, after the existing one, shown under the signed-in
        // user's name, and the input box must be emptied.
        main.findViewById(R.id.button_add_comment).performClick();
        View added = row(main, 1);
        assertEquals("Amy Chan", text(added, R.id.user_displayname));
        assertEquals("I will use the monthly CRM report.", text(added, R.id.comment_item_content));
        assertEquals("", ((EditText) main.findViewById(R.id.input_comment)).getText().toString());
    }

    @Test
    public void peerCommentsReceivedForTheForm() {
        MainActivity main = signIn("E1001", "amy-2026");
        openSection(main, R.id.button_peer_comments);
        assertTrue(shown(main) instanceof TeamCommentReceivedListFragment);
        View first = row(main, 0);
        assertEquals("Carl Ng", text(first, R.id.user_displayname));
        assertEquals("Amy always helps out when the queue is long.", text(first, R.id.comment_item_content));
        assertEquals("Peer comments", main.getTitle().toString());

        // Stepping to the previous year changes currentForm_active, so the wait checks the first
        // row's content for that year's comment rather than only the fragment type.
        main.onBackPressed();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        main.findViewById(R.id.widget_year_previous).performClick();
        waitUntil(() -> main.currentForm_active.path("year").asInt() == 2025);
        main.findViewById(R.id.button_peer_comments).performClick();
        waitUntil(() -> "Great teamwork during the CRM move.".equals(text(row(main, 0), R.id.comment_item_content)));

        main.onBackPressed();
        main.findViewById(R.id.button_peer_comments).performClick();
        // executePendingTransactions makes the list current at once, so back is pressed while its
        // request is still pending; its progressDialog must still stop showing after the fragment
        // is gone.
        main.getSupportFragmentManager().executePendingTransactions();
        TeamCommentReceivedListFragment left = (TeamCommentReceivedListFragment) shown(main);
        main.onBackPressed(); // before the comments came
        waitUntil(() -> !left.progressDialog.isShowing());
    }
}
