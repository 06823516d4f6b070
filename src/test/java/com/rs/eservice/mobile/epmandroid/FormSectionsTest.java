package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        detail.findViewById(R.id.container_objective_employee_rating_stars).findViewById(R.id.rating_star_textview_5).performClick();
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
}
