/*
 * Shows one capability item of the active appraisal form and lets the viewer edit its three
 * end-of-year ratings and its focus-next-year flag. onCreateView copies the item into the views
 * and places three RatingStarFragment children under fixed tags. Later, updateFormFromUI finds
 * those children by the same tags and writes their ratings and the checkbox state back into the
 * same item of the active form. Because pageEditable is set, BasePageFragment may show its save,
 * confirm and send-back bar and its form menu. It also calls updateFormFromUI before each save or
 * form action and on pause.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class CapabilityDetailFragment extends BaseDetailFragment {
    private static final String TAG = "CapabilityDetailFrag";
    private static final String TAG_CAP_EMP_RATING_FRAGMENT = "TAG_CAP_EMP_RATING_FRAGMENT";
    private static final String TAG_CAP_MGR_RATING_FRAGMENT = "TAG_CAP_MGR_RATING_FRAGMENT";
    private static final String TAG_CAP_AGREED_RATING_FRAGMENT = "TAG_CAP_AGREED_RATING_FRAGMENT";

    private CheckBox input_focus_next_year;

    private String empRating;
    private String mgrRating;
    private String agreedRating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Marks the page as editable for BasePageFragment, whose onResume button bar and options
        // menu both check this flag.
        pageEditable = true;
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        ImageView imageView = rootView.findViewById(R.id.capability_icon);
        imageView.setImageResource(item.path("iconResid").asInt());
        getActivity().setTitle(item.path("appraisalCriterion").path("name").asText());

        TextView textView = rootView.findViewById(R.id.capability_item_name);
        textView.setText(item.path("appraisalCriterion").path("name").asText());

        textView = rootView.findViewById(R.id.capability_item_short_description);
        textView.setText(Html.fromHtml(item.path("appraisalCriterion").path("shortDescription").asText()));

        final WebView wv = rootView.findViewById(R.id.capability_item_long_description);
        // Each entry of delimitedDescription becomes one list entry, so an array of two strings a
        // and b gives <ul><li>a</li><li>b</li></ul>. The text is inserted as HTML without
        // escaping.
        ArrayNode delimitedDescription = (ArrayNode) item.path("appraisalCriterion").path("delimitedDescription");
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        for (JsonNode desc : delimitedDescription) {
            sb.append("<li>").append(desc.asText()).append("</li>");
        }
        sb.append("</ul>");
        wv.loadDataWithBaseURL(null, sb.toString(), "text/html", "utf-8", null);
        // The long description starts collapsed. The action_more icon toggles it and swaps the
        // expand and collapse images.
        wv.setVisibility(View.GONE);

        // Opens the comment list for this form, keyed by the form id and this item's id.
        setupFragmentActionButton(rootView, R.id.button_go_comments, CommentListFragment.newInstance(getActiveForm().path("id").asText(), "dynform-item", item.path("id").asText()));


        // toggle description
        final ImageView ivToggleDetails = rootView.findViewById(R.id.action_more);
        ivToggleDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wv.getVisibility() == View.VISIBLE) {
                    wv.setVisibility(View.GONE);
                    ivToggleDetails.setImageResource(R.drawable.ic_expand);
                } else {
                    wv.setVisibility(View.VISIBLE);
                    ivToggleDetails.setImageResource(R.drawable.ic_collapse);
                }
            }
        });

        // focus_next_year
        input_focus_next_year = rootView.findViewById(R.id.input_focus_next_year);
        input_focus_next_year.setChecked(item.path("focusNextYear").booleanValue());

        // rating fragments
        empRating = item.path("endYearEmployeeRating").path("rating").asText();
        mgrRating = item.path("endYearManagerRating").path("rating").asText();
        agreedRating = item.path("endYearAgreedRating").path("rating").asText();

        // All three star fragments share the rating scheme of the first dynamic page. The second
        // argument is false only for the rater: the appraisee for the employee rating, and the
        // manager for the manager and agreed ratings.
        final JsonNode ratingSchemeNode = getActiveForm().path("dynamicPageList").path(0).path("pagedef").path("appraisalRatingScheme");
        ((BaseActivity) getActivity()).replaceFragment(RatingStarFragment.newInstance(empRating, (isAppraisee() ? false : true), ratingSchemeNode), R.id.container_capability_employee_rating_stars, false, TAG_CAP_EMP_RATING_FRAGMENT);
        ((BaseActivity) getActivity()).replaceFragment(RatingStarFragment.newInstance(mgrRating, (isManager() ? false : true), ratingSchemeNode), R.id.container_capability_manager_rating_stars, false, TAG_CAP_MGR_RATING_FRAGMENT);
        ((BaseActivity) getActivity()).replaceFragment(RatingStarFragment.newInstance(agreedRating, (isManager() ? false : true), ratingSchemeNode), R.id.container_capability_agreed_rating_stars, false, TAG_CAP_AGREED_RATING_FRAGMENT);

        return rootView;
    }

    @Override
    void updateLabels() {
        // Label texts come from the message catalogue by key, so they follow the loaded language.
        TextView label = getView().findViewById(R.id.label_focus_next_year);
        label.setText(getMsg("epm2.common.focusNextYear"));
        label = getView().findViewById(R.id.label_employee_rating);
        label.setText(getMsg("epm2.common.appraiseeRating"));
        label = getView().findViewById(R.id.label_manager_rating);
        label.setText(getMsg("epm2.common.managerRating"));
        label = getView().findViewById(R.id.label_agreed_rating);
        label.setText(getMsg("epm2.common.agreedRating"));
        Button button = getView().findViewById(R.id.button_go_comments);
        button.setText(getMsg("epm2.button.viewAddComments"));
    }

    @Override
    void refreshData() {
    }

    // used in BasePageFragment to override to save data on screen
    @Override
    protected void updateFormFromUI() {
        // The tags must match the ones given to replaceFragment in onCreateView, or the lookup
        // finds no star fragment.
        empRating = ((RatingStarFragment) this.getFragmentManager().findFragmentByTag(TAG_CAP_EMP_RATING_FRAGMENT)).getRating();
        // The rating object is changed in place inside the active form, so the next save or action
        // posts the new value. It is reached through the first dynamic page at itemIndex.
        ObjectNode forEmp = (ObjectNode) getActiveForm().path("dynamicPageList").path(0).path("pageItemList").path(itemIndex).path("endYearEmployeeRating");
        forEmp.put("rating", empRating);

        mgrRating = ((RatingStarFragment) this.getFragmentManager().findFragmentByTag(TAG_CAP_MGR_RATING_FRAGMENT)).getRating();
        ObjectNode forMgr = (ObjectNode) getActiveForm().path("dynamicPageList").path(0).path("pageItemList").path(itemIndex).path("endYearManagerRating");
        forMgr.put("rating", mgrRating);

        agreedRating = ((RatingStarFragment) this.getFragmentManager().findFragmentByTag(TAG_CAP_AGREED_RATING_FRAGMENT)).getRating();
        ObjectNode agreed = (ObjectNode) getActiveForm().path("dynamicPageList").path(0).path("pageItemList").path(itemIndex).path("endYearAgreedRating");
        agreed.put("rating", agreedRating);

        // The checkbox state is stored on the page item itself, next to the three rating objects.
        boolean isChecked = input_focus_next_year.isChecked();
        ObjectNode pageItem = (ObjectNode) getActiveForm().path("dynamicPageList").path(0).path("pageItemList").path(itemIndex);
        pageItem.put("focusNextYear", isChecked);

    }

    @Override
    protected void setEditability() {
        super.setEditability();

        // The focus checkbox is enabled only when isFieldEditable accepts the appraisee or
        // first-appraiser role.
        if (isFieldEditable(EpmRole.appraisee, EpmRole.appraiser_first)) {
            input_focus_next_year.setEnabled(true);
        } else {
            input_focus_next_year.setEnabled(false);
        }
    }
}
