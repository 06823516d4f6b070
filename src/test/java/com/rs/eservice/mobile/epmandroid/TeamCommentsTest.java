/*
 * Tests of the Team Comments tab for a plain receiver, E1002, and for an appraiser, M2001. They
 * cover the employee list, the give-comments screen with its year switcher, adding a comment, and
 * the comments-from-others view. The helpers read a TextView's text by id, take the generic list's
 * RecyclerView from whichever fragment is shown, and bind a row a second time to count the photo
 * views in its frame.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Team Comments tab and the give-comments screen. */
@RunWith(RobolectricTestRunner.class)
public class TeamCommentsTest extends StandInTestBase {

    /**
     * Casts the view with that id to TextView and returns its text as a String.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Looks in the fragment currently shown, so it follows the screen as the tests move between
     * fragments.
     */
    private static RecyclerView list(MainActivity main) {
        return shown(main).getView().findViewById(R.id.generic_list_recycler_view);
    }

    /** Binds the row again, as scrolling does, and counts the photo views in its frame. */
    private static int photosAfterRebind(MainActivity main, View row) {
        ((RecyclerView.Adapter) list(main).getAdapter()).bindViewHolder(list(main).getChildViewHolder(row), 0);
        // After a second bind, a count of 1 shows that binding replaces the frame's photo rather
        // than adding another.
        return ((ViewGroup) row.findViewById(R.id.photo_frame)).getChildCount();
    }

    @Test
    public void receiverGetsCommentsForEachYear() {
        MainActivity main = signIn("E1002", "carl-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        tapTab(main, MainActivity.TAB_TEAM_COMMENTS, EmployeeListFragment.class);
        View amy = row(list(main), 0);
        // E1002 has exactly one person on this tab.
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Amy Chan", text(amy, R.id.user_displayname));
        assertEquals("Customer Service Officer", text(amy, R.id.user_position));
        assertEquals(1, photosAfterRebind(main, amy));

        amy.performClick();
        waitUntil(() -> shown(main) instanceof TeamCommentProvideFragment);
        View screen = shown(main).getView();
        assertEquals("Amy Chan", text(screen, R.id.user_displayname));
        // The screen's own list holds the comments given this year, with one there before anything
        // is added.
        assertEquals("Amy always helps out when the queue is long.", text(row(list(main), 0), R.id.comment_item_content));
        assertEquals(1, photosAfterRebind(main, row(list(main), 0)));

        ((EditText) screen.findViewById(R.id.input_comment)).setText("Thanks for covering my shift.");
        // The add button turns enabled only once the input holds text, which may take a looper
        // pass.
        waitUntil(() -> screen.findViewById(R.id.button_add_comment).isEnabled());
        screen.findViewById(R.id.button_add_comment).performClick();
        // Once the server accepts, the new comment joins the list as a second row, after the
        // existing one.
        waitUntil(() -> list(main).getAdapter().getItemCount() == 2);
        assertEquals("Thanks for covering my shift.", text(row(list(main), 1), R.id.comment_item_content));
        // The input field is emptied after a successful add.
        assertEquals("", text(screen, R.id.input_comment));

        // Going back a year reloads the list with that year's single comment and a label naming
        // the year.
        screen.findViewById(R.id.widget_year_previous).performClick();
        waitUntil(() -> list(main).getAdapter().getItemCount() == 1
                && text(row(list(main), 0), R.id.comment_item_content).equals("Great teamwork during the CRM move."));
        assertEquals("2025 Comments from you", text(screen, R.id.widget_year_text));

        screen.findViewById(R.id.button_commentFromOthers).performClick();
        // A receiver who is not the appraiser is refused with a dialog message instead of a new
        // screen.
        waitUntil(() -> "You can only view this if you are the appraiser".equals(dialogMessage()));
    }

    @Test
    public void appraiserSearchesAndReadsCommentsFromOthers() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        EmployeeListFragment tab = tapTab(main, MainActivity.TAB_TEAM_COMMENTS, EmployeeListFragment.class);
        SearchView search = tab.getView().findViewById(R.id.generic_list_search_view);
        // Passing true submits the query, and no match gives a dialog plus an empty list.
        search.setQuery("hana", true);
        waitUntil(() -> "No record found for this criteria".equals(dialogMessage()));
        assertEquals(0, list(main).getAdapter().getItemCount());
        // Submitting a new query replaces the list with the one match.
        search.setQuery("carl", true);
        View carl = row(list(main), 0);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Carl Ng", text(carl, R.id.user_displayname));

        carl.performClick();
        waitUntil(() -> shown(main) instanceof TeamCommentProvideFragment);
        shown(main).getView().findViewById(R.id.button_commentFromOthers).performClick();
        // As appraiser, the same button opens the received-comments list, here with one comment
        // written by Amy Chan.
        waitUntil(() -> shown(main) instanceof TeamCommentReceivedListFragment);
        View comment = row(list(main), 0);
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Carl explains the CRM patiently to new joiners.", text(comment, R.id.comment_item_content));
        assertEquals("Amy Chan", text(comment, R.id.user_displayname));
        assertEquals(1, photosAfterRebind(main, comment));
    }
}
