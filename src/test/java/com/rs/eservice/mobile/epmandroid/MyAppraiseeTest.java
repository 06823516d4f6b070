package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: the My Appraisee tab. */
@RunWith(RobolectricTestRunner.class)
public class MyAppraiseeTest extends StandInTestBase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void managerListsFiltersAndOpensAppraisees() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> main.currentForm_self.path("id").asInt() == 5004);
        main.findViewById(R.id.widget_year_previous).performClick();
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

    @Test
    public void localFilterIgnoresCaseAndStartsFromTheFullList() {
        MainActivity main = signIn("M2001", "ben-2026");
        waitUntil(() -> shown(main) instanceof DashboardFragment);
        EmployeeListFragment tab = tapTab(main, MainActivity.TAB_MY_APPRAISEE, EmployeeListFragment.class);
        RecyclerView list = tab.getView().findViewById(R.id.generic_list_recycler_view);
        row(list, 0);
        SearchView search = tab.getView().findViewById(R.id.generic_list_search_view);
        search.setQuery("AN", false);
        assertEquals("Eva Tan", text(row(list, 1), R.id.user_displayname));
        assertEquals(2, list.getAdapter().getItemCount());
        search.setQuery("anx", false);
        assertEquals(0, list.getAdapter().getItemCount());
        search.setQuery("n", false);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
