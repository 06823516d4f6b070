/*
 * Shows the review or development items of the active form as swipeable pages, with one
 * ReviewAndDevelopmentItemFragment per entry, and a tab strip kept in step with the pager. When
 * the form has an itemList, reviewList is that same node, so items added or removed through this
 * class or its adapter change the form directly. Adding and removing enforce per-type counts from
 * minCountMap and maxCountMap. Removing first copies page edits into the list with
 * updateFormFromUI and then rebuilds the adapter. onCreateView sets the add buttons' visibility
 * from the category, and setEditability narrows it further by role and the employee's grade.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Pager of review or development items taken from the active form's appraisalReview.itemList. The
 * category comes from ARG_CATEGORY.
 */
public class ReviewAndDevelopmentFragment extends BaseDetailFragment {

    /**
     * Key under which newInstance stores the category and onCreateView reads it back.
     */
    public static final String ARG_CATEGORY = "ARG_CATEGORY";
    public static final String CAT_DEVELOPMENT = "CAT_DEVELOPMENT";
    public static final String CAT_REVIEW = "CAT_REVIEW";

    /**
     * Values of an item's "type" field, which are also the keys of the count maps and the suffixes
     * of the max/min error message keys.
     */
    public static final String TYPE_SELF = "SELF";
    public static final String TYPE_TEAM = "TEAM";

    /**
     * Starts as a detached empty array and is replaced by the form's itemList node in refreshData
     * when that node exists.
     */
    private ArrayNode reviewList = JsonNodeFactory.instance.arrayNode();

    private ViewPager viewPager;
    private ReviewDevelopmentItemPagerAdapter reviewItemPagerAdapter;

    private Button addFocusSelfButton;
    private Button addFocusTeamButton;

    private String category;

    private static final String TAG = "ReviewAndDevFragment";

    /**
     * Min and max count of review items for each type
     */
    private Map<String, Integer> minCountMap = new HashMap<String, Integer>() {
        {
            put(TYPE_SELF, 1);
            put(TYPE_TEAM, 0);
        }
    };

    /**
     * addItem refuses a type once its count reaches this value, so a third SELF item or a second
     * TEAM item is rejected; the total of 3 is also the pager's offscreen limit.
     */
    private Map<String, Integer> maxCountMap = new HashMap<String, Integer>() {
        {
            put(TYPE_SELF, 2);
            put(TYPE_TEAM, 1);
        }
    };

    public static ReviewAndDevelopmentFragment newInstance(String category) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CATEGORY, category);
        ReviewAndDevelopmentFragment fragment = new ReviewAndDevelopmentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        pageEditable = true;

        View view = inflater.inflate(
                R.layout.fragment_review_development, container, false);

        category = getArguments().getString(ARG_CATEGORY);

        viewPager = (ViewPager) view.findViewById(R.id.review_development_fragment_container);
        // Every item's page stays held, so updateFormFromUI reads the edits of all of them.
        viewPager.setOffscreenPageLimit(maxCountMap.get(TYPE_SELF) + maxCountMap.get(TYPE_TEAM));

        // Must come after viewPager is found, because it sets the adapter on it, and before
        // setupWithViewPager, so that the tabs are built from that adapter's pages.
        refreshData();

        ImageView removeItem = (ImageView) view.findViewById(R.id.review_dev_remove_item);
        removeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeItem();
            }
        });

        addFocusSelfButton = (Button) view.findViewById(R.id.button_add_focus_self);
        addFocusSelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewAndDevelopmentFragment.this.addItem(TYPE_SELF);
            }
        });
        addFocusTeamButton = (Button) view.findViewById(R.id.button_add_focus_team);
        addFocusTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReviewAndDevelopmentFragment.this.addItem(TYPE_TEAM);
            }
        });

        /**
         * Force hide both buttons for CAT_DEVELOPMENT
         */
        if (category.equals(CAT_DEVELOPMENT)) {
            addFocusSelfButton.setVisibility(View.GONE);
            addFocusTeamButton.setVisibility(View.GONE);
        }
        else {
            addFocusSelfButton.setVisibility(View.VISIBLE);
            addFocusTeamButton.setVisibility(View.VISIBLE);
        }

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.review_development_tab_layout);
        // Passing true makes the tabs follow later adapter changes, such as pages added by addItem
        // or a new adapter set by removeItem.
        tabLayout.setupWithViewPager(viewPager, true);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }


    @Override
    protected void setEditability() {
        super.setEditability();
        // Both buttons stay hidden for development. Otherwise they appear only when the appraisee
        // or first appraiser may edit, and the team button also needs employee.grade_1 to be "M"
        // or "S". For example, a review for grade "S" shows both buttons, and one for any other
        // grade shows only the self button.
        if (!category.equals(CAT_DEVELOPMENT) && isFieldEditable(EpmRole.appraisee, EpmRole.appraiser_first)) {
            addFocusSelfButton.setVisibility(View.VISIBLE);
            if (getActiveForm().path("employee").path("grade_1").asText().equals("M")
                    || getActiveForm().path("employee").path("grade_1").asText().equals("S")) {
                addFocusTeamButton.setVisibility(View.VISIBLE);
            } else {
                addFocusTeamButton.setVisibility(View.GONE);
            }
        } else {
            addFocusTeamButton.setVisibility(View.GONE);
            addFocusSelfButton.setVisibility(View.GONE);
        }
    }

    private void addItem(final String type) {
        // The max check runs before any role check, so the dialog appears even on a read-only
        // page; for TEAM it shows the message keyed "epm2.review.error.maxItemCount.TEAM".
        if (getItemCount(reviewList, type) >= maxCountMap.get(type)) {
            GeneralUtils.showSimpleDialog(getActivity(), getMsg("epm2.review.error.maxItemCount." + type));
            return;
        }

        if (isEditable()
                && (isAppraisee() || isManager())
                ) {
            // The blank "reviewitem" node arrives in a callback. It is tagged with the requested
            // type and appended through the adapter, which adds it to the shared list and
            // refreshes all pages.
            GeneralUtils.getEpmNewItem(getActivity(), "reviewitem", new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object value, boolean success) {
                    ObjectNode newReviewItem = (ObjectNode) value;
                    newReviewItem.put("type", type);
                    reviewItemPagerAdapter.addItem(newReviewItem);
                    viewPager.setCurrentItem(reviewItemPagerAdapter.getCount(), true);
                }
            });
        }
    }

    /**
     * Removal keeps each type at or above its minimum: at least 1 SELF item and 0 TEAM items. An
     * item of another type, such as one without a type, has no minimum. An empty list has nothing
     * to remove.
     */
    private void removeItem() {
        if (isFieldEditable(EpmRole.appraisee, EpmRole.appraiser_first) && reviewList.size() > 0) {

            int currentItem = viewPager.getCurrentItem();
            // The page index equals the list index because the adapter builds page i from element
            // i.
            String type = reviewList.get(currentItem).path("type").asText();

            // With two SELF items, removing one passes (2 > 1); with one left, the
            // minItemCount.SELF dialog is shown. A TEAM item can always be removed, since its
            // count is at least 1 and its minimum is 0.
            if (!minCountMap.containsKey(type) || getItemCount(reviewList, type) > minCountMap.get(type)) {
                // The pages are built anew from the list, so the edits on them go into it first.
                updateFormFromUI();
                reviewList.remove(currentItem);

                // A fresh adapter is used instead of notifying the old one, so every page is
                // rebuilt from the shortened list and the remaining items take their new
                // positions.
                reviewItemPagerAdapter = new ReviewDevelopmentItemPagerAdapter(getChildFragmentManager(), reviewList, category);
                viewPager.setAdapter(reviewItemPagerAdapter);

                //If the removed item was the final item going back one to set the focus properly
                if (currentItem == reviewItemPagerAdapter.getCount()) {
                    // For example, removing index 2 of three items leaves a count of 2, so focus
                    // moves to index 1.
                    viewPager.setCurrentItem(currentItem - 1, true);
                } else {
                    viewPager.setCurrentItem(currentItem, true);
                }
            } else {
                GeneralUtils.showSimpleDialog(getActivity(), getMsg("epm2.review.error.minItemCount." + type));
            }
        }
    }

    /**
     * Returns 0 for a non-array node. An item with no "type" field reads as "", so it matches only
     * a request for the empty type.
     */
    private int getItemCount(JsonNode list, String type) {
        int counter = 0;

        if (!list.isArray()) {
            return 0;
        }

        for (JsonNode review : list) {
            if (review.path("type").asText().equals(type)) {
                counter++;
            }
        }

        return counter;
    }

    @Override
    void updateLabels() {
        // Any other category leaves the title and instruction unchanged.
        switch (category) {
            case CAT_DEVELOPMENT:
                getActivity().setTitle(getMsg("epm2.development.tab.title"));
                ((TextView) getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(getMsg("epm2.development.tab.instruction")));
                break;
            case CAT_REVIEW:
                getActivity().setTitle(getMsg("epm2.review.tab.title"));
                ((TextView) getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(getMsg("epm2.review.tab.instruction")));
                break;
        }
        // The button texts are set whatever the category, even though the development category
        // hides both buttons.
        addFocusTeamButton.setText(getMsg("epm2.review.tab.addTeamItem"));
        addFocusSelfButton.setText(getMsg("epm2.review.tab.addSelfItem"));
    }

    @Override
    void refreshData() {
        // If itemList is missing, reviewList keeps its current value, which is initially the
        // detached empty array, so items added then do not reach the form.
        if (!getActiveForm().path("appraisalReview").path("itemList").isMissingNode()) {
            reviewList = (ArrayNode) getActiveForm().path("appraisalReview").path("itemList");
        }

        // Each call replaces the adapter, and with it the adapter's record of page fragments.
        reviewItemPagerAdapter = new ReviewDevelopmentItemPagerAdapter(getChildFragmentManager(), reviewList, category);
        viewPager.setAdapter(reviewItemPagerAdapter);
    }

    @Override
    protected void updateFormFromUI() {
        // Only pages the adapter holds are written back; the pager holds every item's page.
        for (int i = 0; i < reviewList.size(); i++) {
            // A page whose fragment is not instantiated returns null and keeps its stored values.
            ReviewAndDevelopmentItemFragment fragment = reviewItemPagerAdapter.getFragmentByIndex(i);
            if (fragment != null) {
                // Each getter returns null until its page's views exist, so a field is overwritten
                // only once the page has been built.
                if (fragment.getReason() != null) {
                    ((ObjectNode) reviewList.path(i)).put("reason", fragment.getReason());
                }
                if (fragment.getActivities() != null) {
                    ((ObjectNode) reviewList.path(i)).put("activites", fragment.getActivities());
                }
                if (fragment.getDifference() != null) {
                    ((ObjectNode) reviewList.path(i).path("endYearAgreedRating")).put("review", fragment.getDifference());
                }
                ((ObjectNode) reviewList.path(i)).set("appraisalCriterion", fragment.getSelectedCriterion());
            }
        }
    }
}
