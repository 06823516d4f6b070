/*
 * Robolectric tests of the My Appraisee tab, each signing in through the base class helpers and
 * reading the tab's RecyclerView and SearchView. A manager (M2001) sees five appraisees, filters
 * them by name and opens a form from a row. An employee without appraisees gets a dialog instead.
 * One test rebinds a recycled row while a photo download is still running, to check that a late
 * photo cannot land in a row that now shows someone else. The text and photoColor helpers read one
 * row's views for the assertions.
 */
package com.rs.eservice.mobile.epmandroid;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The My Appraisee tab. */
@RunWith(RobolectricTestRunner.class)
public class MyAppraiseeTest extends StandInTestBase {

    /**
     * Casts the view found by id to TextView, so it throws if the id is missing from the row or
     * names another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The background colour of the row's photo, 0 while it has none. */
    private static int photoColor(View row) {
        Drawable photo = ((ImageView) row.findViewById(R.id.image_photo)).getDrawable();
        // A null drawable fails the instanceof check and gives 0. A bitmap whose corner pixel is
        // fully transparent also reads as 0, so it would count as no photo.
        return photo instanceof BitmapDrawable ? ((BitmapDrawable) photo).getBitmap().getPixel(0, 0) : 0;
    }

    /**
     * The row is bound in turn to Amy (position 0), Carl (1) and Eva (2). The 500 ms sleep leaves
     * Carl's photo request in flight when Eva is bound. The test passes only if the row ends with
     * Eva's colour and its photo_frame holds exactly one child.
     */
    @Test
    public void rowReboundBeforeItsPhotoCameGetsOnlyItsOwnPhoto() throws InterruptedException {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        EmployeeListFragment tab = tapTab(main, MainActivity.TAB_MY_APPRAISEE, EmployeeListFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.generic_list_recycler_view);
        View row = row(list, 0);
        // Waits for the first photo, so the row is laid out and its own download has finished
        // before any rebinding.
        waitUntil(() -> photoColor(row) != 0);
        RecyclerView.Adapter adapter = list.getAdapter();
        adapter.bindViewHolder(list.getChildViewHolder(row), 1); // Carl, whose photo then comes
        Thread.sleep(500);
        adapter.bindViewHolder(list.getChildViewHolder(row), 2); // Eva, before Carl's photo is shown
        // Runs one main-looper task per pass instead of idling, so the photo callbacks arrive one
        // at a time. The loop gives up after 500 passes of 10 ms each, about 5 seconds.
        for (int i = 0; i < 500 && photoColor(row) == 0; i++) { // the main looper's tasks in turn
            shadowOf(getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertEquals(0xFF4BACC6, photoColor(row)); // Eva's, not Carl's
        assertEquals(1, ((ViewGroup) row.findViewById(R.id.photo_frame)).getChildCount());
    }

    /**
     * The year is first moved back to 2025, but each row still reads "2026 Overall Rating".
     * Opening Carl's form then puts the dashboard on form 5003 and the year back to 2026.
     */
    @Test
    public void managerListsFiltersAndOpensAppraisees() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> main.currentForm_self.path("id").asInt() == 5004);
        main.findViewById(R.id.widget_year_previous).performClick();
        // After the year changes there is no active form, so the later wait on form 5003 can only
        // pass once Carl's form is opened.
        waitUntil(() -> main.year == 2025 && main.currentForm_active.isMissingNode());
        EmployeeListFragment tab = tapTab(main, MainActivity.TAB_MY_APPRAISEE, EmployeeListFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.generic_list_recycler_view);
        View amy = row(list, 0);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Amy Chan", text(amy, R.id.user_displayname));
        assertEquals("Customer Service Officer", text(amy, R.id.user_position));
        assertEquals("2026 Overall Rating", text(amy, R.id.employee_card_rating_desc));
        waitUntil(() -> ((ImageView) amy.findViewById(R.id.image_photo)).getDrawable() != null);

        SearchView search = tab.getView().findViewById(R.id.generic_list_search_view);
        search.setQuery("NG", false);
        View carl = row(list, 0);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Carl Ng", text(carl, R.id.user_displayname));
        ImageView fifthStar = carl.findViewById(R.id.rating_star_5);
        assertEquals(R.drawable.ic_star_rating_5, shadowOf(fifthStar.getDrawable()).getCreatedFromResId());
        search.setQuery("", false);
        row(list, 0);
        assertEquals(5, list.getAdapter().getItemCount());

        // "gus" matches one appraisee whose form kind is refused with a dialog instead of being
        // opened.
        search.setQuery("gus", false);
        row(list, 0).performClick();
        assertEquals("This form is not supported in mobile app", dialogMessage());

        search.setQuery("carl", false);
        row(list, 0).performClick();
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active.path("id").asInt() == 5003);
        assertEquals(2026, main.year);
    }

    @Test
    public void userWithoutAppraiseesIsTold() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        tapTab(main, MainActivity.TAB_MY_APPRAISEE, EmployeeListFragment.class);
        waitUntil(() -> "You have no appraisees.".equals(dialogMessage()));
    }

    /**
     * The tab is tapped directly, without tapTab, so the query is typed while the list is still
     * loading. The later counts show the loaded list honours it.
     */
    @Test
    public void localFilterIgnoresCaseAndStartsFromTheFullList() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(MainActivity.TAB_MY_APPRAISEE).view.performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        EmployeeListFragment tab = (EmployeeListFragment) shown(main);
        SearchView search = tab.getView().findViewById(R.id.generic_list_search_view);
        search.setQuery("A", false); // typed before the appraisees have loaded
        RecyclerView list = tab.getView().findViewById(R.id.generic_list_recycler_view);
        row(list, 0);
        search.setQuery("AN", false);
        assertEquals("Eva Tan", text(row(list, 1), R.id.user_displayname));
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("anx", false);
        assertEquals(0, list.getAdapter().getItemCount());
        // "anx" leaves nothing, yet "n" then finds three rows, so each query filters the full list
        // rather than the previous result. Matching ignores case: "AN" and "an" both find Eva Tan.
        search.setQuery("n", false);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
