/*
 * Edits a single review or development item node on one pager page. It fills three text fields
 * from the item's reason, "activites" and endYearAgreedRating.review fields, and builds a
 * capability spinner from the criteria of the form's first dynamic page. The getters expose the
 * current edits for ReviewAndDevelopmentFragment.updateFormFromUI to write back, and they return
 * null before the views exist. The category from the arguments decides whether the difference row
 * shows, and the type decides which focus title is used. Comments can be opened only for an item
 * whose id is not -1.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;

public class ReviewAndDevelopmentItemFragment extends BaseItemFragment {
    private EditText reviewItemReason;
    private EditText reviewItemActivity;
    private EditText reviewItemDifference;

    private JsonNode selectedCriterion;

    private Spinner capSpinner;
    private TextView capabilityText;

    private String category;
    private String type;

    private TextView title;

    private static final String TAG = "ReviewDevItemFragment";

    /**
     * The base newInstance creates the arguments bundle, which this method then extends with the
     * category and type that onCreateView and updateLabels read.
     */
    public static ReviewAndDevelopmentItemFragment newInstance(String category, String type, JsonNode item, int position) {
        ReviewAndDevelopmentItemFragment fragment = newInstance(item, position, R.layout.fragment_review_development_item, ReviewAndDevelopmentItemFragment.class);
        fragment.getArguments().putString(ReviewAndDevelopmentFragment.ARG_CATEGORY, category);
        fragment.getArguments().putString("ARG_TYPE", type);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
 
        title = (TextView) view.findViewById(R.id.review_development_item_title);

        reviewItemReason = (EditText) view.findViewById(R.id.review_development_item_reason);
        reviewItemReason.setText(GeneralUtils.handleNullStringNode(item.path("reason")));

        reviewItemActivity = (EditText) view.findViewById(R.id.review_development_item_activity);
        reviewItemActivity.setText(GeneralUtils.handleNullStringNode(item.path("activites")));

        reviewItemDifference = (EditText) view.findViewById(R.id.review_development_item_difference);
        reviewItemDifference.setText(GeneralUtils.handleNullStringNode(item.path("endYearAgreedRating").path("review")));

        // The difference row is shown only in the development category; in review it stays hidden
        // but is still filled and still read back.
        LinearLayout differenceRow = (LinearLayout) view.findViewById(R.id.row_review_dev_difference);

        category = getArguments().getString(ReviewAndDevelopmentFragment.ARG_CATEGORY);

        if (category.equals(ReviewAndDevelopmentFragment.CAT_DEVELOPMENT)) {
            differenceRow.setVisibility(View.VISIBLE);
        } else {
            differenceRow.setVisibility(View.GONE);
        }

        type = getArguments().getString("ARG_TYPE");

        capabilityText = (TextView) view.findViewById(R.id.select_capability_text);

        // Every item page offers the criteria of the first dynamic page, in their stored order.
        final ArrayNode capList = (ArrayNode) getActiveForm().path("dynamicPageList").path(0).path("pagedef").path("criteria");
        // One extra slot for the prompt entry at index 0.
        String[] capDescArray = new String[capList.size() + 1];
        JsonNode storedCriterion = item.path("appraisalCriterion");

        capDescArray[0] = getMsg("epm2.review.selectCapability");
        capabilityText.setText(capDescArray[0]);

        // Spinner entries are shifted by one because of the leading prompt entry
        int counter = 1;
        int spinnerSelectionIndex = -1;
        for (JsonNode capability : capList) {
            capDescArray[counter] = capability.path("name").textValue();
           // Ids are compared as ints, and a missing id reads as 0. For example, a stored id of 7
           // against criteria ids [3, 7] matches at counter 2, which selects capList.get(1) and
           // spinner index 2.
           if (storedCriterion.path("id").asInt() == capability.path("id").asInt()) {
               selectedCriterion = capList.get(counter - 1);
               capabilityText.setText(capability.path("name").textValue());
               spinnerSelectionIndex = counter;
           }
           counter++;

        }

        capSpinner = setupSpinnerFromArray(view, R.id.select_capabilities, capDescArray);
        // If nothing matched, the index is still -1, selectedCriterion stays unset, and the text
        // keeps the prompt.
        capSpinner.setSelection(spinnerSelectionIndex);
        capSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Item " + position + " selected" + " of value: " + capDescArray[position]);
                // Position 0 is the prompt, which clears the choice to a NullNode; any other
                // position p maps to criterion p - 1.
                if (position > 0) {
                    selectedCriterion = capList.get(position - 1);
                } else {
                    selectedCriterion = NullNode.getInstance();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // An id of -1 marks an item that is not yet saved. A saved item opens a comment list keyed
        // by the form id, "review-item" and the item id.
        if (item.path("id").asInt() != -1) {
            setupFragmentActionButton(view, R.id.button_go_comments,
                    CommentListFragment.newInstance(getActiveForm().path("id").asText(),
                            "review-item", item.path("id").asText()));
        } else {
            //If the item has not been saved yet, merely ask the user to save first
            view.findViewById(R.id.button_go_comments).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GeneralUtils.showSimpleDialog(getActivity(), "Please save before adding comments");
                }
            });
        }

        return view;
    }

    @Override
    void refreshData() {
        
    }

    @Override
    void updateLabels() {
        switch (category) {
            case ReviewAndDevelopmentFragment.CAT_DEVELOPMENT:
                getActivity().setTitle(getMsg("epm2.development.tab.title"));
                break;
            case ReviewAndDevelopmentFragment.CAT_REVIEW:
                getActivity().setTitle(getMsg("epm2.review.tab.title"));
                break;
        }

        // Any type other than SELF, including the empty type of an untyped item, gets the TEAM
        // title.
        if (type.equals(ReviewAndDevelopmentFragment.TYPE_SELF)) {
            title.setText(getMsg("epm2.review.tab.focus." +  ReviewAndDevelopmentFragment.TYPE_SELF));
        } else {
            title.setText(getMsg("epm2.review.tab.focus." + ReviewAndDevelopmentFragment.TYPE_TEAM));
        }

        ((TextView)getView().findViewById(R.id.label_reviewReason)).setText(getMsg("epm2.review.tab.reason"));
        ((TextView)getView().findViewById(R.id.label_reviewActivity)).setText(getMsg("epm2.review.tab.activites"));
        ((TextView)getView().findViewById(R.id.label_reviewDifference)).setText(getMsg("epm2.review.tab.difference"));

        ((Button)getView().findViewById(R.id.button_go_comments)).setText(getMsg("epm2.button.viewAddComments"));

    }

    /**
     * Returns null only before onCreateView has found the field, and the parent skips the
     * write-back in that case.
     */
    public String getReason() {
        if (reviewItemReason != null) {
            return reviewItemReason.getText().toString();
        }
        return null;
    }

    public String getActivities() {
        if (reviewItemActivity != null) {
            return reviewItemActivity.getText().toString();
        }
        return null;
    }

    public String getDifference() {
        if (reviewItemDifference != null) {
            return reviewItemDifference.getText().toString();
        }
        return null;
    }

    public JsonNode getSelectedCriterion() {
        return selectedCriterion;
    }

    @Override
    protected void setEditability() {
        setEditabilityForTextField(reviewItemReason, EpmRole.appraisee, EpmRole.appraiser_first);
        setEditabilityForTextField(reviewItemActivity, EpmRole.appraisee, EpmRole.appraiser_first);
        setEditabilityForTextField(reviewItemDifference, EpmRole.appraisee, EpmRole.appraiser_first);

        // The text fields follow the appraisee and first-appraiser rule, while the spinner is
        // usable when the page is editable and the viewer is not the next-level manager. In the
        // other case the spinner is swapped for read-only text.
        if (isEditable() && !isNextLevelManager()) {
            capSpinner.setEnabled(true);
            capSpinner.setVisibility(View.VISIBLE);
            capabilityText.setVisibility(View.GONE);
            // Both branches copy the spinner's current label into the text, so the read-only view
            // shows the same choice as the spinner.
            capabilityText.setText((String)capSpinner.getSelectedItem());
        } else {
            capSpinner.setEnabled(false);
            capSpinner.setVisibility(View.GONE);
            capabilityText.setVisibility(View.VISIBLE);
            capabilityText.setText((String)capSpinner.getSelectedItem());
        }
    }
}
