/*
 * Edits the applause section of the active appraisal form, which holds team achievement, self
 * achievement and appreciation as three free-text fields. onCreateView copies the section's values
 * into the fields and links to the comments screen for this section. updateFormFromUI writes the
 * edited text back into the same shared form object. Labels and the title come from message keys
 * in updateLabels, and setEditability limits the fields to the appraisee and first-appraiser
 * roles.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class ApplauseFragment extends  BaseDetailFragment {
    private static final String TAG = "ApplauseFragment";

    private EditText teamAchievement;
    private EditText selfAchievement;
    private EditText appreciation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.pageEditable = true;

        View view = inflater.inflate(R.layout.fragment_applause, container, false);

        this.teamAchievement = (EditText) view.findViewById(R.id.applause_teamAchievement);
        this.selfAchievement = (EditText) view.findViewById(R.id.applause_selfAchievement);
        this.appreciation = (EditText)  view.findViewById(R.id.applause_appreciation);


        // Jackson's path returns a missing node instead of null when a key is absent, so this
        // chain does not throw even if the form has no applause object.
        this.teamAchievement.setText( GeneralUtils.handleNullStringNode(this.getActiveForm().path("applause").path("teamAchievement")));
        this.selfAchievement.setText( GeneralUtils.handleNullStringNode(this.getActiveForm().path("applause").path("selfAchievement")));
        this.appreciation.setText(GeneralUtils.handleNullStringNode( this.getActiveForm().path("applause").path("appreciation")));

        // The comments screen is keyed by the form id, the section name "applause" and the
        // section's own id, all read from the active form when the view is created.
        setupFragmentActionButton(view, R.id.button_go_comments,
                CommentListFragment.newInstance(this.getActiveForm().path("id").asText(), "applause", this.getActiveForm().path("applause").path("id").asText() )
        );

        return view;
    }

    @Override
    void updateLabels() {
        super.updateLabels();

        // The activity title is set again on each label refresh, so it follows the current message
        // set.
        this.getActivity().setTitle(this.getMsg("epm2.applause.tab.title"));

        ((Button) getView().findViewById(R.id.button_go_comments)).setText(this.getMsg("epm2.button.viewAddComments"));

        ((TextView) getView().findViewById(R.id.label_applause_selfAchievement)).setText(this.getMsg("epm2.applause.tab.selfAchievement"));
        ((TextView) getView().findViewById(R.id.label_applause_teamAchievement)).setText(this.getMsg("epm2.applause.tab.teamAchievement"));
        ((TextView) getView().findViewById(R.id.label_applause_appreciation)).setText(this.getMsg("epm2.applause.tab.appreciation"));
        ((TextView) getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(this.getMsg("epm2.applause.tab.instruction")));
    }

    /**
     * There is nothing to reload here, because the fields read the active form only when the view
     * is created.
     */
    @Override
    void refreshData() {
    }



    /**
     * The active form must hold an applause object; otherwise path returns a missing node and the
     * ObjectNode cast throws. Each put overwrites its key in place, so the edits change the shared
     * active form directly.
     */
    @Override
    protected void updateFormFromUI() {
        ((ObjectNode) this.getActiveForm().path("applause")).put("teamAchievement", teamAchievement.getText().toString());
        ((ObjectNode) this.getActiveForm().path("applause")).put("selfAchievement", selfAchievement.getText().toString());
        ((ObjectNode) this.getActiveForm().path("applause")).put("appreciation", appreciation.getText().toString());

    }

    /**
     * All three fields get the same two roles, appraisee and appraiser_first.
     */
    @Override
    protected void setEditability() {
        this.setEditabilityForTextField( teamAchievement, EpmRole.appraisee, EpmRole.appraiser_first );
        this.setEditabilityForTextField( selfAchievement, EpmRole.appraisee, EpmRole.appraiser_first );
        this.setEditabilityForTextField( appreciation, EpmRole.appraisee, EpmRole.appraiser_first );
    }
}
