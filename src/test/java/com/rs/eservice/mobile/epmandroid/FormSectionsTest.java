/*
 * Robolectric tests for the form's sections: objectives, capabilities, review and development,
 * mobility and languages, applause and overall ratings. Each test opens a section from the form
 * index, enters edit mode, changes fields by typing, tapping rating stars or pressing segment
 * buttons, then saves and reads the stored form back to check the JSON fields written. Other tests
 * check the minimum and maximum counts of review items, which role may edit which field, how star
 * taps toggle, and that leaving a page before its requested list arrives does not break the
 * screens that follow.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FormSectionsTest extends FormTestBase {

    @Test
    public void managerRemovesAndAddsObjectivesWithTextsAndRatings() throws Exception {
        MainActivity main = signIn("M2001", "ben-2026");
        toAppraiseeIndex(main, 0);
        // openSection returns the section's view once the given fragment class is shown; the
        // objective list starts with two rows.
        View list = openSection(main, R.id.button_objectives, ObjectiveListFragment.class);
        View rows = list.findViewById(R.id.generic_list_recycler_view);
        assertEquals(2, count(rows));
        edit(main);
        // Removing the first objective drops the row count to one before any save; the stored list
        // then starts with id 700102, the former second item.
        row(rows, 0).findViewById(R.id.objective_remove_item).performClick();
        assertEquals(1, count(rows));
        // button_action_1 opens an empty objective detail whose labels read Agreed actions and
        // Outcome.
        list.findViewById(R.id.button_action_1).performClick();
        View detail = await(main, ObjectiveDetailFragment.class).getView();
        assertEquals("Agreed actions", text(detail, R.id.label_objective_action));
        assertEquals("Outcome", text(detail, R.id.label_objective_outcome));
        type(detail, R.id.objective_item_name, "Mentor a new joiner");
        type(detail, R.id.objective_item_detail, "Weekly sessions");
        type(detail, R.id.objective_item_actions, "Pair on calls");
        type(detail, R.id.objective_item_outcome, "Joiner passed probation");
        // tapStar presses the star at the given index in a rating container; the manager's 5 and
        // the agreed 4 are stored as the strings "5" and "4".
        tapStar(detail.findViewById(R.id.container_objective_manager_rating_stars), 5);
        tapStar(detail.findViewById(R.id.container_objective_agreed_rating_stars), 4);
        save(main);

        JsonNode objectives = amysForm().path("objective").path("itemList");
        assertEquals(2, objectives.size());
        assertEquals(700102, objectives.path(0).path("id").asInt());
        JsonNode added = objectives.path(1);
        assertEquals("Mentor a new joiner", added.path("subject").asText());
        assertEquals("Weekly sessions", added.path("description").asText());
        assertEquals("Pair on calls", added.path("agreedAction").asText());
        // The outcome text is stored as the review of endYearAgreededRating, spelled as the form
        // spells it, not in a field of its own.
        assertEquals("Joiner passed probation", added.path("endYearAgreededRating").path("review").asText());
        assertEquals("5", added.path("endYearManagerRating").path("rating").asText());
        assertEquals("4", added.path("endYearAgreededRating").path("rating").asText());
    }

    @Test
    public void objectiveIsAddedToAFormWithoutAnObjectiveList() {
        MainActivity main = signIn("M2001", "ben-2026");
        toAppraiseeIndex(main, 2); // Eva Tan, no objectives yet: her form as sent without the list
        ((com.fasterxml.jackson.databind.node.ObjectNode) main.currentForm_active.path("objective")).remove("itemList");
        // With itemList removed just above, adding an objective must create the list on save, so
        // element 0 holds the new subject.
        View list = openSection(main, R.id.button_objectives, ObjectiveListFragment.class);
        edit(main);
        list.findViewById(R.id.button_action_1).performClick();
        type(await(main, ObjectiveDetailFragment.class).getView(), R.id.objective_item_name, "Learn the hotline system");
        save(main);
        assertEquals("Learn the hotline system", main.currentForm_active.path("objective").path("itemList").path(0).path("subject").asText());
    }

    @Test
    public void capabilityIsRatedInItsDetailAndShownInTheList() throws Exception {
        MainActivity main = signIn("M2001", "ben-2026");
        toAppraiseeIndex(main, 0);
        View rows = openSection(main, R.id.button_capabilities, CapabilityListFragment.class).findViewById(R.id.generic_list_recycler_view);
        assertEquals(6, count(rows));
        // The six capability rows show the drawables named core1 to core6 in order; getIdentifier
        // gives 0 for a missing name, so a missing drawable also fails the match.
        for (int i = 0; i < 6; i++) {
            assertEquals(main.getResources().getIdentifier("core" + (i + 1), "drawable", main.getPackageName()),
                    image(row(rows, i), R.id.capability_icon));
        }

        row(rows, 0).performClick();
        View detail = await(main, CapabilityDetailFragment.class).getView();
        assertEquals("Customer Focus", text(detail, R.id.capability_item_name));
        assertEquals(image(row(rows, 0), R.id.capability_icon), image(detail, R.id.capability_icon));
        View description = detail.findViewById(R.id.capability_item_long_description);
        assertTrue(shadowOf((android.webkit.WebView) description).getLastLoadDataWithBaseURL().data
                .contains("<li>Resolves 90% of issues at the first contact</li>")); // as HTML, not URL-encoded
        // The long description starts GONE; action_more shows it and swaps its own icon to
        // ic_collapse.
        assertEquals(View.GONE, description.getVisibility());
        detail.findViewById(R.id.action_more).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(R.drawable.ic_collapse, image(detail, R.id.action_more));
        edit(main);
        // A click on input_focus_next_year is stored as focusNextYear true.
        detail.findViewById(R.id.input_focus_next_year).performClick();
        tapStar(detail.findViewById(R.id.container_capability_manager_rating_stars), 3);
        tapStar(detail.findViewById(R.id.container_capability_agreed_rating_stars), 4);
        save(main);

        // The employee rating of 4 already on the form survives the save next to the new manager
        // rating 3 and agreed rating 4.
        JsonNode item = amysForm().path("dynamicPageList").path(0).path("pageItemList").path(0);
        assertTrue(item.path("focusNextYear").asBoolean());
        assertEquals("4", item.path("endYearEmployeeRating").path("rating").asText());
        assertEquals("3", item.path("endYearManagerRating").path("rating").asText());
        assertEquals("4", item.path("endYearAgreedRating").path("rating").asText());
        main.onBackPressed();
        View again = await(main, CapabilityListFragment.class).getView().findViewById(R.id.generic_list_recycler_view);
        // Back on the rebuilt list, the first row's fourth star shows ic_star_rating_4.
        assertEquals(R.drawable.ic_star_rating_4, star(row(again, 0), 4));
    }

    /** The view of the pager's page at position, once the pager has laid it out. */
    static View page(View section, int position) {
        ViewPager pager = section.findViewById(R.id.review_development_fragment_container);
        ReviewDevelopmentItemPagerAdapter pages = (ReviewDevelopmentItemPagerAdapter) pager.getAdapter();
        // setCurrentItem only selects the page; the wait lays the pager out on each pass until the
        // adapter has a resumed fragment at that position, since getFragmentByIndex can give null
        // before then.
        pager.setCurrentItem(position);
        waitUntil(() -> {
            layOut(pager);
            return pages.getFragmentByIndex(position) != null && pages.getFragmentByIndex(position).isResumed();
        });
        return pages.getFragmentByIndex(position).getView();
    }

    static int pages(View section) {
        // The count comes from the pager's adapter, so it follows items as they are added or
        // removed.
        return ((ViewPager) section.findViewById(R.id.review_development_fragment_container)).getAdapter().getCount();
    }

    @Test
    public void reviewItemIsAddedWithTextsAndCapabilityAndSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        View review = openSection(main, R.id.button_review, ReviewAndDevelopmentFragment.class);
        assertEquals(1, pages(review));
        edit(main);
        review.findViewById(R.id.button_add_focus_team).performClick();
        // A team item and then a self item grow the pager from one page to three; the saved list
        // shows the team item at index 1.
        waitUntil(() -> pages(review) == 2);
        review.findViewById(R.id.button_add_focus_self).performClick();
        waitUntil(() -> pages(review) == 3);
        type(page(review, 0), R.id.review_development_item_reason, "Fewer callbacks");
        View page = page(review, 1);
        type(page, R.id.review_development_item_reason, "Lead the huddles");
        type(page, R.id.review_development_item_activity, "One each morning");
        ((Spinner) page.findViewById(R.id.select_capabilities)).setSelection(2);
        // layOut lets the spinner's selection take effect; position 2 is stored as the
        // appraisalCriterion named Teamwork.
        layOut(page);
        page(review, 2); // saved from the last page
        save(main);

        assertEquals("Fewer callbacks", amysForm().path("appraisalReview").path("itemList").path(0).path("reason").asText());
        JsonNode added = amysForm().path("appraisalReview").path("itemList").path(1);
        assertEquals("TEAM", added.path("type").asText());
        assertEquals("Lead the huddles", added.path("reason").asText());
        // The key activites is checked as the form spells it.
        assertEquals("One each morning", added.path("activites").asText());
        assertEquals("Teamwork", added.path("appraisalCriterion").path("name").asText());

        main.onBackPressed();
        View development = openSection(main, R.id.button_development, ReviewAndDevelopmentFragment.class);
        edit(main);
        // In the development section the add-self button is GONE, and the difference field is
        // stored as the review of endYearAgreedRating on the same first item.
        assertEquals(View.GONE, development.findViewById(R.id.button_add_focus_self).getVisibility());
        type(page(development, 0), R.id.review_development_item_difference, "Owns cases end to end");
        save(main);
        assertEquals("Owns cases end to end", amysForm().path("appraisalReview").path("itemList").path(0)
                .path("endYearAgreedRating").path("review").asText());
    }

    static int background(ViewGroup buttons, int index) {
        // Gives the resource id the child's background was created from, which tells a pressed
        // segment shape from a plain one.
        return shadowOf(buttons.getChildAt(index).getBackground()).getCreatedFromResId();
    }

    @Test
    public void mobilityAndAnAddedLanguageAreRatedAndSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        // Going to the language comments and back makes the section build its view again; the
        // checks run on the rebuilt view after both stored languages are laid out.
        openSection(main, R.id.button_mobility_language, MobilityLanguageFragment.class).findViewById(R.id.button_go_comments_lang).performClick();
        await(main, CommentListFragment.class);
        main.onBackPressed(); // the same screen builds its view again
        View section = await(main, MobilityLanguageFragment.class).getView();
        ViewGroup mobility = section.findViewById(R.id.mobility_buttons_panel);
        ViewGroup languages = section.findViewById(R.id.language_panel);
        waitUntil(() -> languages.getChildCount() == 2);
        // The stored mobility choice shows on the middle button, and the second language's first
        // button is pressed.
        assertEquals(R.drawable.shape_segment_buttons_middle_pressed, background(mobility, 1));
        ViewGroup cantonese = languages.getChildAt(1).findViewById(R.id.langauge_buttons_panel);
        assertEquals(R.drawable.shape_segment_buttons_left_pressed, background(cantonese, 0));
        edit(main);
        // Pressing a segment presses it and clears the previous one; mobility button 2 is stored
        // as rating "3" under key "3", and the second language's third button as "C".
        cantonese.getChildAt(2).performClick();
        mobility.getChildAt(2).performClick();
        assertEquals(R.drawable.shape_segment_buttons_right_pressed, background(mobility, 2));
        assertEquals(R.drawable.shape_segment_buttons_middle, background(mobility, 1));

        section.findViewById(R.id.button_add_language).performClick();
        View added = languages.getChildAt(2);
        ((Spinner) added.findViewById(R.id.select_language)).setSelection(3);
        // The added row takes spinner position 3, and its middle button gives rating "B" under
        // that language's key.
        layOut(added);
        ViewGroup rating = added.findViewById(R.id.langauge_buttons_panel);
        rating.getChildAt(1).performClick();
        assertEquals(R.drawable.shape_segment_buttons_middle_pressed, background(rating, 1));
        save(main);

        JsonNode form = amysForm();
        assertEquals("3", form.path("mobility").path("3").path("rating").asText());
        assertEquals("B", form.path("language").path("Thai").path("rating").asText());
        assertEquals("A", form.path("language").path("English").path("rating").asText());
        assertEquals("C", form.path("language").path("Cantonese").path("rating").asText());
        // Three languages in all: the two already stored and the one added.
        assertEquals(3, form.path("language").size());
    }

    @Test
    public void languagesStayWhenMissingFromTheListOrSavedBeforeIt() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ((ObjectNode) main.currentForm_active.path("language")).putObject("Swahili").put("rating", "B"); // not in the list
        // A language not in the selectable list is put straight into the form; saving must keep it
        // even while the rebuilt view still waits for the list.
        View section = openSection(main, R.id.button_mobility_language, MobilityLanguageFragment.class);
        edit(main);
        section.findViewById(R.id.button_go_comments_lang).performClick();
        await(main, CommentListFragment.class);
        main.onBackPressed(); // the view is built again and asks for the language list again
        save(main); // before the list arrives
        JsonNode stored = amysForm().path("language");
        // Size 3 shows the two stored languages survive next to the unknown one.
        assertEquals(3, stored.size());
        assertEquals("B", stored.path("Swahili").path("rating").asText());
    }

    @Test
    public void pagesLeftBeforeTheirListsCameBack() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        main.findViewById(R.id.button_mobility_language).performClick();
        // Back is pressed while the section's request is still pending, and later while the
        // comment list's is; the test only needs the section to come up again afterwards.
        stepUntil(() -> shown(main) instanceof MobilityLanguageFragment && shown(main).getView() != null); // it has asked for the languages
        main.onBackPressed();
        View section = openSection(main, R.id.button_mobility_language, MobilityLanguageFragment.class);
        section.findViewById(R.id.button_go_comments_lang).performClick();
        stepUntil(() -> shown(main) instanceof CommentListFragment && shown(main).getView() != null); // it has asked for the comments
        main.onBackPressed();
        await(main, MobilityLanguageFragment.class);
    }

    @Test
    public void applauseTextsAreSaved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        View applause = openSection(main, R.id.button_applause, ApplauseFragment.class);
        edit(main);
        type(applause, R.id.applause_teamAchievement, "Team won the award");
        type(applause, R.id.applause_selfAchievement, "Passed the course");
        type(applause, R.id.applause_appreciation, "Thanks to Ben");
        save(main);

        JsonNode stored = amysForm().path("applause");
        assertEquals("Team won the award", stored.path("teamAchievement").asText());
        assertEquals("Passed the course", stored.path("selfAchievement").asText());
        assertEquals("Thanks to Ben", stored.path("appreciation").asText());
    }

    @Test
    public void overallRatingOfTheManagerIsSaved() throws Exception {
        // On the manager's own form the next-level comment and its label are GONE; on the
        // appraisee's form it shows, labelled with the next-level manager's name.
        MainActivity main = openIndex("M2001", "ben-2026"); // his own form has no next-level manager
        View own = openSection(main, R.id.button_overall_ratings, OverallRatingFragment.class);
        assertEquals(View.GONE, own.findViewById(R.id.overall_NextMgr_Comment).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.label_overallrating_nextManagerComment).getVisibility());

        toAppraiseeIndex(main, 0);
        View overall = openSection(main, R.id.button_overall_ratings, OverallRatingFragment.class);
        assertEquals(View.VISIBLE, overall.findViewById(R.id.overall_NextMgr_Comment).getVisibility());
        assertEquals("Dora Wong", text(overall, R.id.next_mgr_comment_label));
        edit(main);
        // The click sets tooNewToRate true, four stars are stored as overallRating "4" and the
        // text as overallMgrComment.
        overall.findViewById(R.id.input_tooNewToRate).performClick();
        tapStar(overall.findViewById(R.id.container_overall_rating_stars), 4);
        type(overall, R.id.overall_Mgr_Comment, "A strong year");
        save(main);

        JsonNode form = amysForm();
        assertTrue(form.path("tooNewToRate").asBoolean());
        assertEquals("4", form.path("overallRating").asText());
        assertEquals("A strong year", form.path("overallMgrComment").asText());
    }

    @Test
    public void starTapsSelectClearAndMarkNotApplicable() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        row(openSection(main, R.id.button_objectives, ObjectiveListFragment.class).findViewById(R.id.generic_list_recycler_view), 0).performClick();
        View detail = await(main, ObjectiveDetailFragment.class).getView();
        View own = detail.findViewById(R.id.container_objective_employee_rating_stars);
        View manager = detail.findViewById(R.id.container_objective_manager_rating_stars);
        // The saved employee rating of 4 lights star 4 with its rating drawable while star 2 stays
        // empty.
        assertEquals(R.drawable.ic_star_rating_4, star(own, 4));
        tapStar(own, 2); // not in edit mode: ignored
        assertEquals(R.drawable.ic_star_rating_4, star(own, 4));
        assertEquals(R.drawable.ic_star_empty, star(own, 2));

        edit(main);
        tapStar(own, 4); // the saved rating tapped: cleared
        assertEquals(R.drawable.ic_star_empty, star(own, 4));
        // Tapping a star selects it and tapping it again clears it; index 0 is the NA cell, marked
        // by its text color rather than a drawable.
        tapStar(own, 2);
        assertEquals(R.drawable.ic_star_rating_2, star(own, 2));
        tapStar(own, 2);
        assertEquals(R.drawable.ic_star_empty, star(own, 2));
        tapStar(own, 0);
        assertEquals(main.getColor(R.color.rating_selected), ((TextView) own.findViewById(R.id.rating_star_textview_na)).getCurrentTextColor());
        tapStar(manager, 3); // the manager's column is not hers
        assertEquals(R.drawable.ic_star_empty, star(manager, 3));
        // The NA choice is stored as the string "NA", and the manager rating she cannot touch
        // stays an empty string.
        save(main);

        JsonNode item = amysForm().path("objective").path("itemList").path(0);
        assertEquals("NA", item.path("endYearEmployeeRating").path("rating").asText());
        assertEquals("", item.path("endYearManagerRating").path("rating").asText());
    }

    static String dialogText() {
        // Message of the most recent AlertDialog shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void reviewItemsStayWithinTheirCounts() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        // Expected error texts come from the application's langresources map, keyed by rule and
        // item type.
        Map<String, String> msg = ((EserviceApplication) main.getApplication()).langresources;
        View review = openSection(main, R.id.button_review, ReviewAndDevelopmentFragment.class);
        View remove = review.findViewById(R.id.review_dev_remove_item);
        edit(main);
        // With one self item, removing it is refused with the minimum message; a second self item
        // is allowed and a third refused, one team item is allowed and a second refused, leaving
        // three pages.
        remove.performClick();
        assertEquals(msg.get("epm2.review.error.minItemCount.SELF"), dialogText());
        review.findViewById(R.id.button_add_focus_self).performClick();
        waitUntil(() -> pages(review) == 2);
        review.findViewById(R.id.button_add_focus_self).performClick();
        assertEquals(msg.get("epm2.review.error.maxItemCount.SELF"), dialogText());
        review.findViewById(R.id.button_add_focus_team).performClick();
        waitUntil(() -> pages(review) == 3);
        review.findViewById(R.id.button_add_focus_team).performClick();
        assertEquals(msg.get("epm2.review.error.maxItemCount.TEAM"), dialogText());
        assertEquals(3, pages(review));

        // Resetting the dialog record lets the later null check show that the removals below raise
        // no dialog.
        ShadowAlertDialog.reset();
        type(page(review, 1), R.id.review_development_item_reason, "Kept on removal");
        page(review, 2);
        // Remove acts on the current page, so each page call chooses the item removed: first the
        // team item, then the original self item.
        remove.performClick(); // the team item: none are required
        page(review, 0);
        remove.performClick(); // one of the two self items
        assertEquals(1, pages(review));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        page(review, 0);
        remove.performClick();
        // Down to one self item, the last remove is refused again; the saved list keeps the typed
        // item, so its text survived the other pages' removal.
        assertEquals(msg.get("epm2.review.error.minItemCount.SELF"), dialogText());
        save(main);
        assertEquals(1, amysForm().path("appraisalReview").path("itemList").size());
        assertEquals("Kept on removal", amysForm().path("appraisalReview").path("itemList").path(0).path("reason").asText());
    }

    @Test
    public void itemWithoutTypeIsRemovedAndAnEmptyListIgnoresRemove() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        ((ObjectNode) main.currentForm_active.path("appraisalReview").path("itemList").path(0)).remove("type"); // the only item
        // With its type removed, the only item falls under no minimum count, so remove deletes it;
        // a second remove on the empty pager does nothing.
        View review = openSection(main, R.id.button_review, ReviewAndDevelopmentFragment.class);
        edit(main);
        review.findViewById(R.id.review_dev_remove_item).performClick();
        assertEquals(0, pages(review));
        review.findViewById(R.id.review_dev_remove_item).performClick();
        assertEquals(0, pages(review));
    }

    static boolean editable(View view, int field) {
        // A field counts as editable when its EditText has a key listener.
        return ((EditText) view.findViewById(field)).getKeyListener() != null;
    }

    @Test
    public void eachRoleEditsOnlyItsOwnParts() throws Exception {
        MainActivity amy = openIndex("E1001", "amy-2026");
        View overall = openSection(amy, R.id.button_overall_ratings, OverallRatingFragment.class);
        assertFalse(editable(overall, R.id.overall_Emp_Comment));
        edit(amy);
        assertTrue(editable(overall, R.id.overall_Emp_Comment));
        assertFalse(editable(overall, R.id.overall_Mgr_Comment));
        assertFalse(editable(overall, R.id.overall_NextMgr_Comment));
        assertFalse(overall.findViewById(R.id.input_tooNewToRate).isEnabled());
        // The appraisee's tap on the overall rating is ignored, so star 4 stays empty.
        tapStar(overall.findViewById(R.id.container_overall_rating_stars), 4);
        assertEquals(R.drawable.ic_star_empty, star(overall.findViewById(R.id.container_overall_rating_stars), 4));
        amy.onBackPressed();
        View objectives = openSection(amy, R.id.button_objectives, ObjectiveListFragment.class);
        // In edit mode the appraisee may add objectives, but the remove icon on existing rows is
        // GONE.
        assertEquals(View.VISIBLE, objectives.findViewById(R.id.button_action_1).getVisibility());
        assertEquals(View.GONE, row(objectives.findViewById(R.id.generic_list_recycler_view), 0)
                .findViewById(R.id.objective_remove_item).getVisibility());
        tapMenu(amy, R.id.menu_cancel_edit); // unlocks the form for Dora
        waitUntil(() -> !amy.isEditMode());

        // A second activity signs in as the next-level manager; edit succeeds because the cancel
        // above released the lock.
        MainActivity dora = signIn("D3001", "dora-2026");
        toAppraiseeIndex(dora, 0);
        overall = openSection(dora, R.id.button_overall_ratings, OverallRatingFragment.class);
        edit(dora);
        assertTrue(editable(overall, R.id.overall_NextMgr_Comment));
        assertFalse(editable(overall, R.id.overall_Emp_Comment));
        assertFalse(editable(overall, R.id.overall_Mgr_Comment));
        dora.onBackPressed();
        // On review pages the next-level manager cannot add a self item, type a reason or pick a
        // capability; the capability shows as plain text with the spinner GONE.
        View review = openSection(dora, R.id.button_review, ReviewAndDevelopmentFragment.class);
        View page = page(review, 0);
        assertEquals(View.GONE, review.findViewById(R.id.button_add_focus_self).getVisibility());
        assertFalse(editable(page, R.id.review_development_item_reason));
        assertEquals(View.GONE, page.findViewById(R.id.select_capabilities).getVisibility());
        assertEquals("Ownership", text(page, R.id.select_capability_text));
    }
}
