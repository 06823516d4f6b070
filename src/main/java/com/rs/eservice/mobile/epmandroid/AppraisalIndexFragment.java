/*
 * Hub screen for one appraisal form: it shows a button for each section, hides the sections that
 * the form's appraisal configuration turns off, and opens each section's screen. onCreateView
 * first fills btnViewMap from btnResidPropMap, then reads the type and id arguments and embeds a
 * year selector. If an active form exists, it sets button visibility and wires the buttons.
 * Appraisees and managers also get a notify box that sends a message to the other party.
 * refreshData reloads the form for the context year, replaces the active form, sets visibility and
 * the form-id buttons again, and broadcasts a data-changed intent.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppraisalIndexFragment extends BaseDetailFragment {
    private static String TAG = "AppraisalIndexFragment";

    private String id;
    private String type;

    private TextView form_status;


    /**
     * Maps each button id to a boolean key under appraisalCycle.appraisalConfig that decides
     * whether the button is shown; an empty key means the button is always shown. The review and
     * development buttons share one key, so they appear or hide together.
     */
    private Map<Integer, String>  btnResidPropMap = new HashMap<Integer, String>(){{
        put(R.id.button_objectives, "hasObjective");
        put(R.id.button_applause, "hasApplause");
        put(R.id.button_review, "hasReviewDevelopment");
        put(R.id.button_mobility_language, "hasMobility");
        put(R.id.button_development, "hasReviewDevelopment");
        put(R.id.button_peer_comments, "hasPeerComment");
        put(R.id.button_attachments, "allowAttachment");
        put(R.id.button_change_history, "");
        put(R.id.button_overall_ratings, "");
        put(R.id.button_capabilities, "");

    }};

    /**
     * Must list the same button ids as btnResidPropMap: updateLabels looks each id up in
     * btnViewMap, which is built from that map, and a missing id yields null.
     */
    private Map<Integer, String>  btnKeyMsgMap = new HashMap<Integer, String>(){{
        put(R.id.button_objectives, "epm2.objective.tab.title");
        put(R.id.button_applause, "epm2.applause.tab.title");
        put(R.id.button_review, "epm2.review.tab.title");
        put(R.id.button_mobility_language, "epm.mobLang.tab.title");
        put(R.id.button_development, "epm2.development.tab.title");
        put(R.id.button_peer_comments, "epm2.teamcomment.tab.title");
        put(R.id.button_change_history, "epm2.editlog.tab.title");
        put(R.id.button_attachments, "epm2.attachment.tab.title");
        put(R.id.button_overall_ratings, "epm2.overallrating.tab.title");
        put(R.id.button_capabilities, "epm.corecapability.tab.capabilty");



    }};

    /**
     * Filled in onCreateView and empty before then, so updateLabels and updateUI need the view to
     * have been created.
     */
    private Map<Integer, Button> btnViewMap = new HashMap<>();

    /**
     * A null id is allowed; refreshData then treats the result as the user's own form.
     */
    public static AppraisalIndexFragment newInstance(String type, String id) {
        Bundle args = new Bundle();
        args.putString("ARG_TYPE", type);
        args.putString("ARG_ID", id);

        return newInstance( args, AppraisalIndexFragment.class );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    void updateLabels() {
        super.updateLabels();

        for(Map.Entry<Integer, String> entry : this.btnKeyMsgMap.entrySet()){
            this.btnViewMap.get(entry.getKey()).setText(this.getMsg(this.btnKeyMsgMap.get(entry.getKey())));
        }

        // If the user is both appraisee and manager, the appraiser label wins, as the send below
        // notifies the appraiser then.
        if(isAppraisee()){
            ((Button) getView().findViewById(R.id.button_notify)).setText(this.getMsg("epm2.appraisal.form.button.notifyAppraiser"));
        }else if(isManager()){
            ((Button) getView().findViewById(R.id.button_notify)).setText(this.getMsg("epm2.appraisal.form.button.notifyAppraisee"));
        }

        ((Button) getView().findViewById(R.id.button_notify_send)).setText(this.getMsg("common.button.submit"));
        ((Button) getView().findViewById(R.id.button_notify_cancel)).setText(this.getMsg("common.button.cancel"));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View view =  inflater.inflate(R.layout.fragment_appraisal_index, container, false);
        this.setEnableHomeButton(true);

        // Must run before updateUI below, which reads the buttons from btnViewMap.
        for(Map.Entry<Integer, String> entry : btnResidPropMap.entrySet()){
            this.btnViewMap.put(entry.getKey(), ((Button) view.findViewById(entry.getKey())));
        }


        // Reads the values that newInstance stored in the arguments.
        this.type = getArguments().getString("ARG_TYPE");
        this.id = getArguments().getString("ARG_ID");

        ((BaseActivity) this.getActivity()).replaceFragment(YearControlFragment.newInstance(this.getContextYear(), this.type), R.id.form_year_control, false, null);


        // Without an active form, no section button is wired and the buttons keep their layout
        // visibility, but the notify box below is still set up.
        if(this.getActiveForm() != null){



            this.updateUI();


            // These screens do not take the form id, so wiring them once is enough; the screens
            // that take the id go through setupFormButtons so that refreshData can wire them
            // again.
            setupFragmentActionButton(view, R.id.button_capabilities, CapabilityListFragment.newInstance());
            setupFragmentActionButton(view, R.id.button_mobility_language, new MobilityLanguageFragment());
            setupFragmentActionButton(view, R.id.button_review,
                    ReviewAndDevelopmentFragment.newInstance("CAT_REVIEW"));
            setupFragmentActionButton(view, R.id.button_development,
                    ReviewAndDevelopmentFragment.newInstance("CAT_DEVELOPMENT"));
            setupFragmentActionButton(view, R.id.button_objectives, ObjectiveListFragment.newInstance());

            setupFormButtons(view);


            setupFragmentActionButton(view, R.id.button_applause, new ApplauseFragment());
            setupFragmentActionButton(view, R.id.button_overall_ratings, new OverallRatingFragment());

        }
        // Shared by the cancel and send listeners, which both clear it.
        EditText msgInput = (EditText) view.findViewById(R.id.message_notify);
        // The box starts collapsed, with only the notify button showing; the notify, cancel and
        // send handlers switch between that state and the open editor.
        if(this.isAppraisee() || this.isManager()){
            view.findViewById(R.id.layout_notify).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_notify_editarea).setVisibility(View.GONE);

            view.findViewById(R.id.button_notify).setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.layout_notify_editarea).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.button_notify).setVisibility(View.GONE);

                }
            });
            view.findViewById(R.id.button_notify_cancel).setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    view.findViewById(R.id.layout_notify_editarea).setVisibility(View.GONE);
                    view.findViewById(R.id.button_notify).setVisibility(View.VISIBLE);
                    msgInput.setText("");
                    GeneralUtils.dismissKeyBoard(getActivity());
                }
            });

            view.findViewById(R.id.button_notify_send).setOnClickListener( new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog);
                    Map<String, String> innerMap = new HashMap<>();
                    innerMap.put("msg", msgInput.getText().toString());
                    JsonNode payload = GeneralUtils.getJsonDataArrayPayload(innerMap);
                    // intValue gives 0 when the form has no numeric id.
                    final int formId = getActiveForm().path("id").intValue();
                    // The target follows the role check in order: an appraisee notifies
                    // "appraiser", otherwise a manager notifies "appraisee", and any other user
                    // gets an empty string.
                    BackendService.notifyAppraiserOrAppraisee(isAppraisee()?"appraiser":(isManager()?"appraisee":""),
                            formId, payload,   new Callback<JsonNode>() {
                                @Override
                                public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                                    // The progress dialog is dismissed and the text cleared before
                                    // the activity check, so both happen even after the user has
                                    // left the page.
                                    progressDialog.dismiss();
                                    msgInput.setText("");
                                    if (getActivity() == null) return; // the page was left meanwhile
                                    GeneralUtils.dismissKeyBoard(getActivity());
                                    // On an error the editor stays open, and it collapses back to
                                    // the notify button only on success.
                                    if (!response.isSuccessful()) {
                                        GeneralUtils.handleErrorBody(call, response, getActivity());
                                    } else {
                                        GeneralUtils.showSuccessMsg(getActivity(), response);
                                        view.findViewById(R.id.layout_notify_editarea).setVisibility(View.GONE);
                                        view.findViewById(R.id.button_notify).setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onFailure(Call<JsonNode> call, Throwable t) {
                                    progressDialog.dismiss();
                                    msgInput.setText("");
                                    if (getActivity() == null) return;
                                    GeneralUtils.dismissKeyBoard(getActivity());
                                    // A failed call clears the message in the same way as a
                                    // finished one, so the user has to type it again.
                                    GeneralUtils.onHTTPError(TAG, getActivity(), t.getMessage(), call, t);

                                }

                            });

                }
            });
        }else{
            view.findViewById(R.id.layout_notify).setVisibility(View.GONE);
        }




        return view;
    }

    @Override
    void refreshData() {
        Log.d(TAG, "refreshData for id: " + id + ", year" + this.getContextYear() );
        // The callback changes nothing unless success is true, so a failed load keeps the previous
        // form on screen.
        GeneralUtils.getDataForYear(this.getActivity(), this.id, this.getContextYear(), new GeneralUtils.GenericCallBack(){
            @Override
            public void onComplete(Object form, boolean success) {
                if(success && getActivity() != null){ // not if the page was left meanwhile
                    // A null id means the screen shows the user's own form, so the loaded form is
                    // also stored as that form.
                    if(AppraisalIndexFragment.this.id == null){
                        AppraisalIndexFragment.this.setMyForm((JsonNode) form);
                    }
                    // The active form must be replaced before updateUI and setupFormButtons,
                    // because both read it.
                    AppraisalIndexFragment.this.setActiveForm((JsonNode) form);
                    AppraisalIndexFragment.this.updateUI();
                    AppraisalIndexFragment.this.setupFormButtons(getView());

                    // Tells other components listening for this action that the form data has
                    // changed.
                    Intent intent = new Intent("com.rs.eservicemobileandroid.INTENT_DATA_CHANGED");

                    AppraisalIndexFragment.this.getActivity().sendBroadcast(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // An active form must be set by the time the fragment resumes, because its title is read
        // here without a null check.
        this.getActivity().setTitle(this.getActiveForm().path("employee").path("displayName").asText());
        ((TextView) getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(this.getMsg("epm2.appraisalIndex.instruction")));
    }

    /**
     * The screens that take the form id, set up again when a year change loads another form.
     */
    private void setupFormButtons(View view){
        // The attachments screen takes the id as an int, while the other two take it as text.
        setupFragmentActionButton(view, R.id.button_peer_comments,
                TeamCommentReceivedListFragment.newInstance(this.getActiveForm().path("id").asText()));
        setupFragmentActionButton(view, R.id.button_change_history,
                ChangeHistoryListFragment.newInstance(this.getActiveForm().path("id").asText()));
        setupFragmentActionButton(view, R.id.button_attachments,
                SupportDocFragment.newInstance(this.getActiveForm().path("id").asInt()));
    }

    /**
     * Sets each section button to shown or hidden. For example, hasMobility true in the config
     * shows the mobility button, while a missing or non-boolean hasMobility gives booleanValue
     * false and hides it.
     */
    private void updateUI(){

        for(Map.Entry<Integer, String> entry : this.btnResidPropMap.entrySet()){
            // The equals check on the empty key comes first, so always-shown buttons never read
            // the config.
            if(entry.getValue().equals("") || this.getActiveForm().path("appraisalCycle").path("appraisalConfig").path(entry.getValue()).booleanValue()){
                btnViewMap.get(entry.getKey()).setVisibility(View.VISIBLE);
            }else{
                btnViewMap.get(entry.getKey()).setVisibility(View.GONE);
            }
        }

    }
}
