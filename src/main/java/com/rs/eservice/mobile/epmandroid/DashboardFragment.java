/*
 * Shows one appraisal year at a glance: the staff member's portrait, a year selector, a chart, the
 * number of objectives that have a subject, and the overall rating as stars, plus a button into
 * the appraisal detail. The factory packs type, id and staff JSON into arguments, and onCreateView
 * reads them, mounts the portrait and year child fragments and calls refreshData. refreshData
 * fetches the form for the id and context year and stores it as the active form. Only after that
 * does it build the chart, the rating dialog and the counters, because all of them read
 * getActiveForm. A null id marks the user's own appraisal.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class DashboardFragment extends BasePageFragment {
    private static final String TAG = "DashboardFragment";

    private String type;
    private String id;
    private View dashboard_rating_stars;
    private TextView dashboard_text_objective_count;
    private AlertDialog dialog;


    /**
     * The three values are stored under ARG_TYPE, ARG_ID and ARG_STAFF_JSON and read back in
     * onCreateView; the bundle is handed to the inherited factory together with the class to
     * create.
     */
    public static DashboardFragment newInstance(String type, String id, String staffJson) {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_TYPE", type);
        bundle.putString("ARG_ID", id);
        bundle.putString("ARG_STAFF_JSON", staffJson);
        return newInstance(bundle, DashboardFragment.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // The staff JSON is forwarded as-is to the portrait child fragment and is not parsed here.
        String staffJson = getArguments().getString("ARG_STAFF_JSON");
        ((BaseActivity)getActivity()).replaceFragment(PortraitFragment.newInstance(staffJson),
                R.id.portrait_frame, false, null);
        setEnableHomeButton(true);
        dashboard_text_objective_count = view.findViewById(R.id.dashboard_text_objective_count);
        dashboard_rating_stars = view.findViewById(R.id.dashboard_rating_stars);
        // type and id must be read before refreshData runs, because the fetch keys on id; type
        // also goes to the detail screen and the year control.
        type = getArguments().getString("ARG_TYPE");
        id = getArguments().getString("ARG_ID");
        refreshData();

        // input handling
        view.findViewById(R.id.action_show_rating_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is built once the form's rating scheme has arrived.
                if (dialog != null) dialog.show();
            }
        });

        setupFragmentActionButton(view, R.id.button_appraisal_detail,
                AppraisalIndexFragment.newInstance(type, id));
        ((BaseActivity)getActivity()).replaceFragment(
                YearControlFragment.newInstance(getContextYear(), type),
                R.id.dashboard_year_control, false, null);
        return view;
    }

    /**
     * Loads the form for id and the current context year. The callback does nothing on failure or
     * once the fragment has lost its activity. On success, setMyForm runs only for a null id, and
     * setActiveForm always runs before the chart, dialog and updateUI, which all read the active
     * form. A missing node, meaning no form for that year, puts an empty Fragment into the chart
     * slot so no chart is shown.
     */
    @Override
    void refreshData(){
        Log.d(TAG, "refreshData for id: " + id + ", year" + getContextYear());

        GeneralUtils.getDataForYear(getActivity(), id, getContextYear(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object data, boolean success) {
                 if (success && getActivity() != null) { // not if the page was left meanwhile
                     if (id == null) { //user's own appraisal
                         setMyForm((JsonNode)data);
                     }
                     setActiveForm((JsonNode)data);

                     if (((JsonNode) data).isMissingNode()) {
                         ((BaseActivity) getActivity()).replaceFragment(new Fragment(), R.id.dashboard_chart, false, null);
                     } else {
                         ((BaseActivity)getActivity()).replaceFragment(new ChartWebViewFragment(), R.id.dashboard_chart, false, null);
                     }

                    // The dialog is rebuilt on every successful load, so the info button shows the
                    // rating scheme of the form that is active now.
                    dialog = GeneralUtils.getRatingInfoDialog(getActivity(), getLayoutInflater(),
                            getActiveForm().path("overallRatingScheme"));
                     updateUI();
                     //broadcast that the dashboard data has changed
                     Intent intent = new Intent("com.rs.eservicemobileandroid.INTENT_DATA_CHANGED");
                     getActivity().sendBroadcast(intent);
                     GeneralUtils.openAppFromNotification(getActivity()); //open page from notification click next
                 }
             }
         });
    }

    /**
     * Counts the items under objective.itemList whose subject text is non-empty; a missing or
     * non-text subject gives null and is skipped. Example: three items with subjects "A", "" and
     * none give a count of 1. If objective or itemList is absent, the iterator is empty and the
     * count is 0.
     */
    private void updateUI() {
        int objectiveCount =0;
        Iterator<JsonNode> objectiveList = getActiveForm().path("objective").path("itemList").elements();
        while (objectiveList.hasNext()) {
            if (!StringUtils.isEmpty(objectiveList.next().path("subject").textValue())) {
                objectiveCount++;
            }
        }
        dashboard_text_objective_count.setText(String.valueOf(objectiveCount));

        // asText on a missing overallRating gives an empty string, which is passed with the scheme
        // to RatingStarFragment to draw the stars.
        String rating = getActiveForm().path("overallRating").asText();
        JsonNode ratingScheme = getActiveForm().path("overallRatingScheme");
        RatingStarFragment.setRating(getActivity(), dashboard_rating_stars, rating, ratingScheme);
    }

    /**
     * Sets the title and static labels from langresources; the detail button text depends on type,
     * and any type other than TYPE_SELF or TYPE_APPRAISEE leaves the text from the layout.
     */
    @Override
    void updateLabels(){
        super.updateLabels();
        getActivity().setTitle(getMyApp().langresources.get("epm2.dashboard.tab.title"));
        ((TextView)getView().findViewById(R.id.dashboard_text_objective_summary)).setText(getMyApp().langresources.get("epm2.overview.label.keyObjectiveDefined"));
        ((TextView)getView().findViewById(R.id.dashboard_text_overall_rating)).setText(getMyApp().langresources.get("epm2.overallrating.tab.yearEndRating"));

        switch (type) {
            case "TYPE_SELF":
                ((TextView) getView().findViewById(R.id.button_appraisal_detail)).setText(getMyApp().langresources.get("menu.myAppraisal"));

                break;
            case "TYPE_APPRAISEE":
                ((TextView) getView().findViewById(R.id.button_appraisal_detail)).setText(getMyApp().langresources.get("epm2.toAppraisal"));
                break;
        }
    }
}
