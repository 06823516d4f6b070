/*
 * Shows one objective item of the active form for editing: its subject, description, agreed action
 * and outcome text, plus three star ratings for employee, manager and agreed result. onCreateView
 * fills the text fields from the item node and adds one RatingStarFragment per rating into its
 * container under a fixed tag. updateFormFromUI later finds those child fragments by the same tags
 * and writes their ratings and the field text into the form's objective itemList at itemIndex. The
 * text watcher here only logs, so updateFormFromUI is the step that writes text edits into the
 * form. setEditability limits the four text fields by role.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ObjectiveDetailFragment extends BaseDetailFragment implements TextWatcher {

    private final static String TAG = ObjectiveDetailFragment.class.getSimpleName();
    /**
     * Fragment tags for the three rating widgets; onCreateView adds each widget under its tag and
     * updateFormFromUI finds it again by the same string, so both places must stay in step.
     */
    private final static String TAG_OBJ_EMP_RATING_FRAGMENT = "TAG_OBJ_EMP_RATING_FRAGMENT";
    private final static String TAG_OBJ_MGR_RATING_FRAGMENT = "TAG_OBJ_MGR_RATING_FRAGMENT";
    private final static String TAG_OBJ_AGREED_RATING_FRAGMENT = "TAG_OBJ_AGREED_RATING_FRAGMENT";

    /**
     * Ratings as read from the item in onCreateView, overwritten with the widget values each time
     * updateFormFromUI runs.
     */
    private String empRating, mgrRating, agreedRating;
    private EditText objective_item_name;
    private EditText objective_item_detail;
    private EditText objective_item_actions;
    private EditText objective_item_outcome;

    private AlertDialog dialog;

    /**
     * Builds the fragment through the inherited factory, passing the item, its list position and
     * the objective detail layout.
     */
    public static ObjectiveDetailFragment newInstance(JsonNode item, int position) {
        return newInstance(item, position, R.layout.fragment_objective_detail, ObjectiveDetailFragment.class);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before super.onCreateView runs, so any use of the flag while the parent builds the
        // view sees true.
        pageEditable = true; // default

        // Inflate the layout for this fragment
        View rootView=super.onCreateView(inflater,container, savedInstanceState);

        objective_item_name = (EditText)rootView.findViewById(R.id.objective_item_name);
        // Html.fromHtml renders markup stored in the text as styled text; the listener is added
        // after setText, so filling the field here does not reach onTextChanged.
        objective_item_name.setText(Html.fromHtml(GeneralUtils.handleNullStringNode(item.path("subject"))));
        objective_item_name.addTextChangedListener(this);

        objective_item_detail = (EditText)rootView.findViewById(R.id.objective_item_detail);
        objective_item_detail.setText(Html.fromHtml(GeneralUtils.handleNullStringNode(item.path("description"))));
        objective_item_detail.addTextChangedListener(this);

        objective_item_actions = (EditText)rootView.findViewById(R.id.objective_item_actions);
        objective_item_actions.setText(Html.fromHtml(GeneralUtils.handleNullStringNode(item.path("agreedAction"))));
        objective_item_actions.addTextChangedListener(this);

        objective_item_outcome = (EditText)rootView.findViewById(R.id.objective_item_outcome);
        // The outcome text lives in the "review" field of endYearAgreededRating, the same key
        // updateFormFromUI writes back to.
        objective_item_outcome.setText(Html.fromHtml(GeneralUtils.handleNullStringNode(item.path("endYearAgreededRating").path("review"))));
        objective_item_outcome.addTextChangedListener(this);

        // The comments page is scoped by the form id, the fixed type "objective-item" and this
        // item's id.
        setupFragmentActionButton(rootView, R.id.button_go_comments,
                CommentListFragment.newInstance(getActiveForm().path("id").asText(),
                        "objective-item", item.path("id").asText()));

        // A missing rating object gives a missing node, whose asText() is an empty string, so the
        // widget gets "" rather than null.
        this.empRating = item.path("endYearEmployeeRating").path("rating").asText();
        this.mgrRating = item.path("endYearManagerRating").path("rating").asText();
        this.agreedRating = item.path("endYearAgreededRating").path("rating").asText();

        // All three widgets share the form-level objective ratingScheme; the second argument to
        // each RatingStarFragment is true unless the viewer is the appraisee (employee rating) or
        // the manager (manager and agreed ratings).
        JsonNode ratingSchemeNode = getActiveForm().path("objective").path("ratingScheme");

        ((BaseActivity) getActivity()).replaceFragment(
                RatingStarFragment.newInstance(empRating, !isAppraisee(), ratingSchemeNode),
                R.id.container_objective_employee_rating_stars, false, TAG_OBJ_EMP_RATING_FRAGMENT);

        ((BaseActivity) getActivity()).replaceFragment(
                RatingStarFragment.newInstance(mgrRating, !isManager(),ratingSchemeNode),
                R.id.container_objective_manager_rating_stars, false, TAG_OBJ_MGR_RATING_FRAGMENT);

        ((BaseActivity) getActivity()).replaceFragment(
                RatingStarFragment.newInstance(agreedRating, !isManager(),ratingSchemeNode),
                R.id.container_objective_agreed_rating_stars, false, TAG_OBJ_AGREED_RATING_FRAGMENT);

        // An item with id -1 hides the comments button and any other id shows it; intValue() gives
        // 0 for a missing or non-numeric id, so such an item shows the button.
        if(item.path("id").intValue()==-1){
            rootView.findViewById(R.id.button_go_comments).setVisibility(View.GONE);
        }else rootView.findViewById(R.id.button_go_comments).setVisibility(View.VISIBLE);
        return rootView;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only logs the current field text; nothing is written to the form per keystroke.
        Log.d(TAG,s.toString());
    }

    public void afterTextChanged(Editable s) {

    }

    /**
     * Nothing to reload: the fields are filled once in onCreateView.
     */
    @Override
    void refreshData() {

    }

    @Override
    void updateLabels() {
        // The activity title reuses the subject label message; every label text comes from getMsg,
        // so it follows the current message set.
        getActivity().setTitle(getMsg("epm2.objective.tab.subject"));
        ((TextView)getView().findViewById(R.id.label_objective_subject)).setText(getMsg("epm2.objective.tab.subject"));
        ((TextView)getView().findViewById(R.id.label_objective_detail)).setText(getMsg("epm2.objective.tab.detail"));
        ((TextView)getView().findViewById(R.id.label_objective_action)).setText(getMsg("epm2.objective.tab.agreedAction"));
        ((TextView)getView().findViewById(R.id.label_objective_outcome)).setText(getMsg("epm2.objective.tab.outcome"));
        ((TextView)getView().findViewById(R.id.label_employee_rating)).setText(getMsg("epm2.common.appraiseeRating"));
        ((TextView)getView().findViewById(R.id.label_manager_rating)).setText(getMsg("epm2.common.managerRating"));
        ((TextView)getView().findViewById(R.id.label_agreed_rating)).setText(getMsg("epm2.common.agreedRating"));
        ((Button) getView().findViewById(R.id.button_go_comments)).setText(getMsg("epm2.button.viewAddComments"));
    }

    // override parent to read rating widget content from fragment
    protected void updateFormFromUI() {
        // Needs the tagged fragment added in onCreateView, since findFragmentByTag returns null
        // otherwise; the cast to ObjectNode also needs the item at itemIndex to already hold an
        // endYearEmployeeRating object, because path() on a missing key gives a missing node, not
        // an ObjectNode.
        this.empRating = ((RatingStarFragment) getFragmentManager().findFragmentByTag(TAG_OBJ_EMP_RATING_FRAGMENT)).getRating();
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex).path("endYearEmployeeRating")).put("rating", this.empRating);

        this.mgrRating = ((RatingStarFragment) getFragmentManager().findFragmentByTag(TAG_OBJ_MGR_RATING_FRAGMENT)).getRating();
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex).path("endYearManagerRating")).put("rating", this.mgrRating);

        // The agreed rating and the outcome text (written as "review" below) both go into the same
        // endYearAgreededRating object.
        this.agreedRating = ((RatingStarFragment) getFragmentManager().findFragmentByTag(TAG_OBJ_AGREED_RATING_FRAGMENT)).getRating();
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex).path("endYearAgreededRating")).put("rating", this.agreedRating);

        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex)).put("subject", objective_item_name.getText().toString());
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex)).put("description", objective_item_detail.getText().toString());
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex)).put("agreedAction", objective_item_actions.getText().toString());
        ((ObjectNode)getActiveForm().path("objective").path("itemList").path(itemIndex).path("endYearAgreededRating")).put("review", objective_item_outcome.getText().toString());


    }

    /**
     * Only the four text fields are set here; the rating widgets keep the lock chosen from the
     * role when onCreateView created them.
     */
    @Override
    protected void setEditability(){
        // apply review readonly editable controls
        setEditabilityForTextField(objective_item_name, EpmRole.appraisee, EpmRole.appraiser_first);
        // Every text field uses the same two roles, appraisee and first appraiser.
        setEditabilityForTextField(objective_item_detail, EpmRole.appraisee, EpmRole.appraiser_first);
        setEditabilityForTextField(objective_item_actions, EpmRole.appraisee, EpmRole.appraiser_first);
        setEditabilityForTextField(objective_item_outcome, EpmRole.appraisee, EpmRole.appraiser_first);
    }

}
