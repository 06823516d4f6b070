package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FormSectionsTest extends FormTestBase {

    @Test
    public void objectiveAddedWithTextsAndRatingIsSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ObjectiveListFragment list = openSection(main, R.id.button_objectives, ObjectiveListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.generic_list_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());

        edit(main);
        list.getView().findViewById(R.id.button_action_1).performClick();
        waitUntil(() -> shown(main) instanceof ObjectiveDetailFragment && shown(main).isResumed());
        View detail = shown(main).getView();
        ((EditText) detail.findViewById(R.id.objective_item_name)).setText("Mentor a new joiner");
        ((EditText) detail.findViewById(R.id.objective_item_detail)).setText("Weekly sessions");
        ((EditText) detail.findViewById(R.id.objective_item_actions)).setText("Pair on calls");
        ((EditText) detail.findViewById(R.id.objective_item_outcome)).setText("Joiner passed probation");
        tapStar(detail.findViewById(R.id.container_objective_employee_rating_stars), 5);
        save(main);

        JsonNode objectives = formOnServer("E1001", "amy-2026", 5001).path("objective").path("itemList");
        assertEquals(3, objectives.size());
        JsonNode added = objectives.path(2);
        assertEquals("Mentor a new joiner", added.path("subject").asText());
        assertEquals("Weekly sessions", added.path("description").asText());
        assertEquals("Pair on calls", added.path("agreedAction").asText());
        assertEquals("Joiner passed probation", added.path("endYearAgreededRating").path("review").asText());
        assertEquals("5", added.path("endYearEmployeeRating").path("rating").asText());
    }

    @Test
    public void managerRemovesAnObjective() throws Exception {
        MainActivity main = signIn("M2001", "ben-2026");
        toAppraiseeIndex(main, 0);
        ObjectiveListFragment list = openSection(main, R.id.button_objectives, ObjectiveListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.generic_list_recycler_view);
        edit(main);
        View remove = row(rows, 0).findViewById(R.id.objective_remove_item);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        assertEquals(1, rows.getAdapter().getItemCount());
        save(main);

        JsonNode objectives = formOnServer("E1001", "amy-2026", 5001).path("objective").path("itemList");
        assertEquals(1, objectives.size());
        assertEquals(700102, objectives.path(0).path("id").asInt());
    }

    @Test
    public void capabilityDetailIsRatedAndShownInTheList() throws Exception {
        MainActivity main = signIn("M2001", "ben-2026");
        toAppraiseeIndex(main, 0);
        CapabilityListFragment list = openSection(main, R.id.button_capabilities, CapabilityListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.generic_list_recycler_view);
        assertEquals(6, rows.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(main.getResources().getIdentifier("core" + (i + 1), "drawable", main.getPackageName()),
                    resOf(((ImageView) row(rows, i).findViewById(R.id.capability_icon)).getDrawable()));
        }

        row(rows, 0).performClick();
        waitUntil(() -> shown(main) instanceof CapabilityDetailFragment && shown(main).isResumed());
        View detail = shown(main).getView();
        assertEquals("Customer Focus", ((TextView) detail.findViewById(R.id.capability_item_name)).getText().toString());
        View description = detail.findViewById(R.id.capability_item_long_description);
        assertEquals(View.GONE, description.getVisibility());
        detail.findViewById(R.id.action_more).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(R.drawable.ic_collapse, resOf(((ImageView) detail.findViewById(R.id.action_more)).getDrawable()));
        edit(main);
        detail.findViewById(R.id.input_focus_next_year).performClick();
        tapStar(detail.findViewById(R.id.container_capability_manager_rating_stars), 3);
        tapStar(detail.findViewById(R.id.container_capability_agreed_rating_stars), 4);
        save(main);

        JsonNode item = formOnServer("E1001", "amy-2026", 5001).path("dynamicPageList").path(0).path("pageItemList").path(0);
        assertTrue(item.path("focusNextYear").asBoolean());
        assertEquals("4", item.path("endYearEmployeeRating").path("rating").asText());
        assertEquals("3", item.path("endYearManagerRating").path("rating").asText());
        assertEquals("4", item.path("endYearAgreedRating").path("rating").asText());
        main.onBackPressed();
        waitUntil(() -> shown(main) instanceof CapabilityListFragment && shown(main).isResumed());
        RecyclerView again = shown(main).getView().findViewById(R.id.generic_list_recycler_view);
        assertEquals(R.drawable.ic_star_rating_4, resOf(((ImageView) row(again, 0).findViewById(R.id.rating_star_4)).getDrawable()));
    }

    @Test
    public void reviewItemAddedWithTextsAndCapabilityIsSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ReviewAndDevelopmentFragment review = openSection(main, R.id.button_review, ReviewAndDevelopmentFragment.class);
        ViewPager pager = review.getView().findViewById(R.id.review_development_fragment_container);
        assertEquals(1, pager.getAdapter().getCount());
        edit(main);
        review.getView().findViewById(R.id.button_add_focus_team).performClick();
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        View page = page(pager, 1);
        ((EditText) page.findViewById(R.id.review_development_item_reason)).setText("Lead the team huddles");
        ((EditText) page.findViewById(R.id.review_development_item_activity)).setText("Run a huddle each morning");
        ((Spinner) page.findViewById(R.id.select_capabilities)).setSelection(2);
        layOut(page);
        save(main);

        JsonNode items = formOnServer("E1001", "amy-2026", 5001).path("appraisalReview").path("itemList");
        assertEquals(2, items.size());
        assertEquals("TEAM", items.path(1).path("type").asText());
        assertEquals("Lead the team huddles", items.path(1).path("reason").asText());
        assertEquals("Run a huddle each morning", items.path(1).path("activites").asText());
        assertEquals("Teamwork", items.path(1).path("appraisalCriterion").path("name").asText());

        main.onBackPressed();
        ReviewAndDevelopmentFragment development = openSection(main, R.id.button_development, ReviewAndDevelopmentFragment.class);
        ViewPager devPager = development.getView().findViewById(R.id.review_development_fragment_container);
        edit(main);
        ((EditText) page(devPager, 0).findViewById(R.id.review_development_item_difference)).setText("Owns cases end to end");
        save(main);
        assertEquals("Owns cases end to end", formOnServer("E1001", "amy-2026", 5001).path("appraisalReview")
                .path("itemList").path(0).path("endYearAgreedRating").path("review").asText());
    }

    /** The view of the pager's page at position, once the pager has laid it out. */
    static View page(ViewPager pager, int position) {
        pager.setCurrentItem(position);
        waitUntil(() -> {
            layOut(pager);
            ReviewAndDevelopmentItemFragment f = ((ReviewDevelopmentItemPagerAdapter) pager.getAdapter()).getFragmentByIndex(position);
            return f != null && f.getView() != null && f.isResumed();
        });
        return ((ReviewDevelopmentItemPagerAdapter) pager.getAdapter()).getFragmentByIndex(position).getView();
    }

    @Test
    public void mobilityAndAddedLanguageAreRatedAndSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        MobilityLanguageFragment section = openSection(main, R.id.button_mobility_language, MobilityLanguageFragment.class);
        ViewGroup mobility = section.getView().findViewById(R.id.mobility_buttons_panel);
        ViewGroup languages = section.getView().findViewById(R.id.language_panel);
        waitUntil(() -> languages.getChildCount() == 2);
        assertEquals(R.drawable.shape_segment_buttons_middle_pressed, resOf(mobility.getChildAt(1).getBackground()));
        edit(main);
        mobility.getChildAt(2).performClick();
        assertEquals(R.drawable.shape_segment_buttons_right_pressed, resOf(mobility.getChildAt(2).getBackground()));
        assertEquals(R.drawable.shape_segment_buttons_middle, resOf(mobility.getChildAt(1).getBackground()));

        section.getView().findViewById(R.id.button_add_language).performClick();
        assertEquals(3, languages.getChildCount());
        View added = languages.getChildAt(2);
        ((Spinner) added.findViewById(R.id.select_language)).setSelection(3);
        layOut(added);
        ViewGroup rating = added.findViewById(R.id.langauge_buttons_panel);
        rating.getChildAt(1).performClick();
        assertEquals(R.drawable.shape_segment_buttons_middle_pressed, resOf(rating.getChildAt(1).getBackground()));
        save(main);

        JsonNode form = formOnServer("E1001", "amy-2026", 5001);
        assertEquals("3", form.path("mobility").path("3").path("rating").asText());
        assertEquals("B", form.path("language").path("Thai").path("rating").asText());
        assertEquals("A", form.path("language").path("English").path("rating").asText());
        assertEquals(3, form.path("language").size());
    }

    @Test
    public void applauseTextsAreSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ApplauseFragment applause = openSection(main, R.id.button_applause, ApplauseFragment.class);
        edit(main);
        ((EditText) applause.getView().findViewById(R.id.applause_teamAchievement)).setText("Team won the award");
        ((EditText) applause.getView().findViewById(R.id.applause_selfAchievement)).setText("Passed the course");
        ((EditText) applause.getView().findViewById(R.id.applause_appreciation)).setText("Thanks to Ben");
        save(main);

        JsonNode stored = formOnServer("E1001", "amy-2026", 5001).path("applause");
        assertEquals("Team won the award", stored.path("teamAchievement").asText());
        assertEquals("Passed the course", stored.path("selfAchievement").asText());
        assertEquals("Thanks to Ben", stored.path("appreciation").asText());
    }

    @Test
    public void overallRatingByTheManagerIsSaved() throws Exception {
        MainActivity main = openIndex("M2001", "ben-2026");
        OverallRatingFragment own = openSection(main, R.id.button_overall_ratings, OverallRatingFragment.class);
        assertEquals(View.GONE, own.getView().findViewById(R.id.overall_NextMgr_Comment).getVisibility());
        assertEquals(View.GONE, own.getView().findViewById(R.id.label_overallrating_nextManagerComment).getVisibility());

        toAppraiseeIndex(main, 0);
        OverallRatingFragment overall = openSection(main, R.id.button_overall_ratings, OverallRatingFragment.class);
        View view = overall.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.overall_NextMgr_Comment).getVisibility());
        assertEquals("Dora Wong", ((TextView) view.findViewById(R.id.next_mgr_comment_label)).getText().toString());
        edit(main);
        view.findViewById(R.id.input_tooNewToRate).performClick();
        tapStar(view.findViewById(R.id.container_overall_rating_stars), 4);
        ((EditText) view.findViewById(R.id.overall_Mgr_Comment)).setText("A strong year");
        save(main);

        JsonNode form = formOnServer("E1001", "amy-2026", 5001);
        assertTrue(form.path("tooNewToRate").asBoolean());
        assertEquals("4", form.path("overallRating").asText());
        assertEquals("A strong year", form.path("overallMgrComment").asText());
    }

    static int starRes(View stars, int n) {
        return resOf(((ImageView) stars.findViewById(stars.getResources().getIdentifier(
                "rating_star_" + n, "id", stars.getContext().getPackageName()))).getDrawable());
    }

    @Test
    public void starTapsSelectClearAndMarkNotApplicable() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ObjectiveListFragment list = openSection(main, R.id.button_objectives, ObjectiveListFragment.class);
        row(list.getView().findViewById(R.id.generic_list_recycler_view), 0).performClick();
        waitUntil(() -> shown(main) instanceof ObjectiveDetailFragment && shown(main).isResumed());
        View own = shown(main).getView().findViewById(R.id.container_objective_employee_rating_stars);
        View manager = shown(main).getView().findViewById(R.id.container_objective_manager_rating_stars);
        assertEquals(R.drawable.ic_star_rating_4, starRes(own, 4));
        tapStar(own, 2); // not in edit mode: ignored
        assertEquals(R.drawable.ic_star_rating_4, starRes(own, 4));
        assertEquals(R.drawable.ic_star_empty, starRes(own, 2));

        edit(main);
        tapStar(own, 4); // the saved rating tapped again: cleared
        assertEquals(R.drawable.ic_star_empty, starRes(own, 4));
        tapStar(own, 2);
        assertEquals(R.drawable.ic_star_rating_2, starRes(own, 2));
        tapStar(own, 2);
        assertEquals(R.drawable.ic_star_empty, starRes(own, 2));
        TextView na = own.findViewById(R.id.rating_star_textview_na);
        tapStar(own, 0);
        assertEquals(main.getColor(R.color.rating_selected), na.getCurrentTextColor());
        tapStar(manager, 3); // the manager's column is not hers
        assertEquals(R.drawable.ic_star_empty, starRes(manager, 3));
        save(main);

        JsonNode item = formOnServer("E1001", "amy-2026", 5001).path("objective").path("itemList").path(0);
        assertEquals("NA", item.path("endYearEmployeeRating").path("rating").asText());
        assertTrue(item.path("endYearManagerRating").path("rating").isNull());
    }

    static String dialogText() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void reviewItemsStayWithinTheirCounts() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        java.util.Map<String, String> msg = ((EserviceApplication) main.getApplication()).langresources;
        ReviewAndDevelopmentFragment review = openSection(main, R.id.button_review, ReviewAndDevelopmentFragment.class);
        View view = review.getView();
        ViewPager pager = view.findViewById(R.id.review_development_fragment_container);
        edit(main);
        view.findViewById(R.id.review_dev_remove_item).performClick();
        assertEquals(msg.get("epm2.review.error.minItemCount.SELF"), dialogText());
        view.findViewById(R.id.button_add_focus_self).performClick();
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        view.findViewById(R.id.button_add_focus_self).performClick();
        assertEquals(msg.get("epm2.review.error.maxItemCount.SELF"), dialogText());
        view.findViewById(R.id.button_add_focus_team).performClick();
        waitUntil(() -> pager.getAdapter().getCount() == 3);
        view.findViewById(R.id.button_add_focus_team).performClick();
        assertEquals(msg.get("epm2.review.error.maxItemCount.TEAM"), dialogText());
        assertEquals(3, pager.getAdapter().getCount());

        page(pager, 2);
        view.findViewById(R.id.review_dev_remove_item).performClick(); // the team item: 0 are enough
        waitUntil(() -> pager.getAdapter().getCount() == 2);
        page(pager, 0);
        view.findViewById(R.id.review_dev_remove_item).performClick();
        waitUntil(() -> pager.getAdapter().getCount() == 1);
        ShadowAlertDialog.reset();
        page(pager, 0);
        view.findViewById(R.id.review_dev_remove_item).performClick();
        assertEquals(msg.get("epm2.review.error.minItemCount.SELF"), dialogText());
        save(main);
        JsonNode items = formOnServer("E1001", "amy-2026", 5001).path("appraisalReview").path("itemList");
        assertEquals(1, items.size());
        assertEquals(0, items.path(0).path("reason").asText().length());
    }

    static boolean editable(View view, int field) {
        return ((EditText) view.findViewById(field)).getKeyListener() != null;
    }

    @Test
    public void eachRoleEditsOnlyItsOwnParts() throws Exception {
        MainActivity amy = openIndex("E1001", "amy-2026");
        View overall = openSection(amy, R.id.button_overall_ratings, OverallRatingFragment.class).getView();
        assertFalse(editable(overall, R.id.overall_Emp_Comment));
        edit(amy);
        assertTrue(editable(overall, R.id.overall_Emp_Comment));
        assertFalse(editable(overall, R.id.overall_Mgr_Comment));
        assertFalse(editable(overall, R.id.overall_NextMgr_Comment));
        assertFalse(overall.findViewById(R.id.input_tooNewToRate).isEnabled());
        tapStar(overall.findViewById(R.id.container_overall_rating_stars), 4);
        assertEquals(R.drawable.ic_star_empty, starRes(overall.findViewById(R.id.container_overall_rating_stars), 4));
        amy.onBackPressed();
        View objectives = openSection(amy, R.id.button_objectives, ObjectiveListFragment.class).getView();
        assertEquals(View.VISIBLE, objectives.findViewById(R.id.button_action_1).getVisibility());
        assertEquals(View.GONE, row(objectives.findViewById(R.id.generic_list_recycler_view), 0)
                .findViewById(R.id.objective_remove_item).getVisibility());
        tapMenu(amy, R.id.menu_cancel_edit); // unlocks the form for Dora
        waitUntil(() -> !amy.isEditMode());

        MainActivity dora = signIn("D3001", "dora-2026");
        toAppraiseeIndex(dora, 0);
        overall = openSection(dora, R.id.button_overall_ratings, OverallRatingFragment.class).getView();
        edit(dora);
        assertTrue(editable(overall, R.id.overall_NextMgr_Comment));
        assertFalse(editable(overall, R.id.overall_Emp_Comment));
        assertFalse(editable(overall, R.id.overall_Mgr_Comment));
        dora.onBackPressed();
        ReviewAndDevelopmentFragment review = openSection(dora, R.id.button_review, ReviewAndDevelopmentFragment.class);
        View page = page(review.getView().findViewById(R.id.review_development_fragment_container), 0);
        assertEquals(View.GONE, review.getView().findViewById(R.id.button_add_focus_self).getVisibility());
        assertFalse(editable(page, R.id.review_development_item_reason));
        assertEquals(View.GONE, page.findViewById(R.id.select_capabilities).getVisibility());
        assertEquals("Ownership", ((TextView) page.findViewById(R.id.select_capability_text)).getText().toString());
    }
}
