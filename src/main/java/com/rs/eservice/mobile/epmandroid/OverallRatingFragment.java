/*
 * Edits the form-wide overall result: the overall rating, the too-new-to-rate flag and comments
 * from employee, manager and next-level manager. It reads and writes top-level fields of the
 * active form, not an item in a list. onCreateView fills the views from the form and adds one
 * RatingStarFragment under a fixed tag; updateFormFromUI reads that widget by the same tag and
 * puts all five values back into the form. setEditability gives each comment field to one role,
 * and onResume shows the next-level manager comment only when the form has such a manager.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class OverallRatingFragment extends BaseDetailFragment {
    private static String TAG=OverallRatingFragment.class.getSimpleName();
    /**
     * Tag for the overall rating widget, shared by onCreateView, which adds it, and
     * updateFormFromUI, which reads it.
     */
    private static final String TAG_OVERALL_AGREED_RATING_FRAGMENT = "TAG_OVERALL_AGREED_RATING_FRAGMENT";
    private EditText overallEmpComment;
    private EditText overallMgrComment;
    private EditText overallNextMgrComment;
    private CheckBox input_tooNewToRate;
    /**
     * Overall rating as read from the form, replaced by the widget value in updateFormFromUI.
     */
    private String overallRating;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageEditable = true;
        // Inflates its own layout directly rather than calling super.onCreateView.
        View rootView = inflater.inflate(R.layout.fragment_overall_rating, container, false);

        input_tooNewToRate=(CheckBox)rootView.findViewById(R.id.input_tooNewToRate);
        // booleanValue() gives false when the flag is missing or not a boolean, so the box starts
        // unchecked.
        input_tooNewToRate.setChecked(getActiveForm().path("tooNewToRate").booleanValue());
        overallEmpComment = (EditText)rootView.findViewById(R.id.overall_Emp_Comment);
        overallEmpComment.setText(GeneralUtils.handleNullStringNode(getActiveForm().path("overallEmpComment")));

        overallMgrComment =(EditText)rootView.findViewById(R.id.overall_Mgr_Comment);
        overallMgrComment.setText(GeneralUtils.handleNullStringNode(getActiveForm().path("overallMgrComment")));

        overallNextMgrComment =(EditText)rootView.findViewById(R.id.overall_NextMgr_Comment);
        // The next-level manager field maps to the JSON key "overallSecondMgrComment", which
        // updateFormFromUI writes back to.
        overallNextMgrComment.setText(GeneralUtils.handleNullStringNode(getActiveForm().path("overallSecondMgrComment")));

        // A missing overallRating gives an empty string through asText().
        this.overallRating = getActiveForm().path("overallRating").asText();

        // Uses the form-level overallRatingScheme, not the objective ratingScheme; the three
        // comment labels below show the people's display names, or an empty string where a name is
        // missing.
        JsonNode ratingSchemeNode = getActiveForm().path("overallRatingScheme");

        ((BaseActivity)getActivity()).replaceFragment(
                RatingStarFragment.newInstance(overallRating, !isManager(),ratingSchemeNode), //lock value unless current role is manager
                R.id.container_overall_rating_stars,false,TAG_OVERALL_AGREED_RATING_FRAGMENT);

        ((TextView)rootView.findViewById(R.id.emp_comment_label)).setText(getActiveForm().path("employee").path("displayName").asText());
        ((TextView)rootView.findViewById(R.id.mgr_comment_label)).setText(getActiveForm().path("manager").path("displayName").asText());
        ((TextView)rootView.findViewById(R.id.next_mgr_comment_label)).setText(getActiveForm().path("nextLevelManager").path("displayName").asText());

        return rootView;
    }

    /**
     * Nothing to reload: the views are filled once in onCreateView.
     */
    @Override
    void refreshData() {

    }

    @Override
    void updateLabels() {
        // The title and section labels come from message keys, while the comment labels keep the
        // display names set in onCreateView.
        getActivity().setTitle(getMsg("epm.overallrating.tab.title"));
        ((TextView)getView().findViewById(R.id.label_overallrating_title)).setText(getMsg("epm.overallrating.tab.title"));
        ((TextView)getView().findViewById(R.id.label_tooNewToRate)).setText(getMsg("epm2.overallrating.tab.tooNewToRate"));
        ((TextView)getView().findViewById(R.id.label_overallrating_employeeComment)).setText(getMsg("epm.overallrating.tab.employeeComment"));
        ((TextView)getView().findViewById(R.id.label_overallrating_managerComment)).setText(getMsg("epm.overallrating.tab.managerComment"));
        ((TextView)getView().findViewById(R.id.label_overallrating_nextManagerComment)).setText(getMsg("epm.overallrating.tab.secondManagerComment"));
        ((TextView)getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(getMsg("epm2.overallrating.tab.instruction")));

    }

    // override parent to read rating widget content from fragment
    protected void updateFormFromUI() {
        // Needs the tagged widget added in onCreateView, since findFragmentByTag returns null
        // otherwise; each put replaces the field on the active form, so the last call wins.
        this.overallRating = ((RatingStarFragment) getFragmentManager().findFragmentByTag(TAG_OVERALL_AGREED_RATING_FRAGMENT)).getRating();
        ((ObjectNode)getActiveForm()).put("overallRating", this.overallRating);

        ((ObjectNode)getActiveForm()).put("tooNewToRate", this.input_tooNewToRate.isChecked());

        ((ObjectNode)getActiveForm()).put("overallEmpComment", this.overallEmpComment.getText().toString());
        ((ObjectNode)getActiveForm()).put("overallMgrComment", this.overallMgrComment.getText().toString());
        ((ObjectNode)getActiveForm()).put("overallSecondMgrComment", this.overallNextMgrComment.getText().toString());
    }

    /**
     * Each comment is editable by exactly one role: appraisee, first appraiser or second
     * appraiser.
     */
    protected void setEditability(){
        this.setEditabilityForTextField(overallEmpComment, EpmRole.appraisee);
        this.setEditabilityForTextField(overallMgrComment, EpmRole.appraiser_first);
        this.setEditabilityForTextField(overallNextMgrComment, EpmRole.appraiser_second);

        //Set TooNewToRateReadble only on Manager Mode

        if(isFieldEditable(EpmRole.appraiser_first)) {
            // Tied to the same role check as the manager comment, so the checkbox can only change
            // where that comment can.
            input_tooNewToRate.setEnabled(true);
        }else  input_tooNewToRate.setEnabled(false);

    }


    @Override
    public void onResume() { // show the next-level manager comment only when there is a next-level manager
        super.onResume();
        // Checked on every resume, and the label and field are set together; GONE also removes the
        // space they take.
        if(hasNextLevelManager()){
            getView().findViewById(R.id.label_overallrating_nextManagerComment).setVisibility(View.VISIBLE);
            overallNextMgrComment.setVisibility(View.VISIBLE);
        }else{
            getView().findViewById(R.id.label_overallrating_nextManagerComment).setVisibility(View.GONE);
            overallNextMgrComment.setVisibility(View.GONE);
        }
    }
}
