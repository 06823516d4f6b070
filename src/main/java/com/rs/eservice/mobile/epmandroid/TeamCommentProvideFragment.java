/*
 * Shows one team member's header (name, position, photo) and the comments the signed-in user has
 * sent that member for the context year, and lets the user post a new one. The member arrives as a
 * JSON string argument; its id becomes receiverId, which refreshData sends to reload the list. A
 * template fetched once per fragment instance is deep-copied for each post, filled with the text,
 * receiver and year, and saved, after which the list reloads and the input is cleared. A second
 * button looks the member up among the user's appraisees to open the comments others gave them,
 * and a year control is placed in its own container.
 */
package com.rs.eservice.mobile.epmandroid;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamCommentProvideFragment extends BaseListFragment {
    private static final String TAG = "TeamCommentProvideFragment";

    private EditText input_comment;
    /**
     * Template for a new comment, set only by the getEpmNewItem callback; posts work on deep
     * copies so it stays unfilled.
     */
    private ObjectNode teamCommentFrame;
    /**
     * Set from the member's id before the first refreshData; every list request names it.
     */
    private String receiverId;

    /**
     * Takes the member as a JSON string; it is parsed again in each onCreateView, not here.
     */
    public static TeamCommentProvideFragment newInstance(String staffJson) {
        TeamCommentProvideFragment fragment = newInstance(
                R.layout.fragment_team_comment,
                R.id.generic_list_recycler_view,
                R.layout.widget_comment_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.CommentListViewRecyclerAdapter",
                null,
                0,
                TeamCommentProvideFragment.class
        );
        fragment.getArguments().putString("ARG_STAFF_JSON",staffJson);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View result = super.onCreateView(inflater, container, savedInstanceState);

        String employeeStr = getArguments().getString("ARG_STAFF_JSON");
        JsonNode employee = GeneralUtils.jsonFromString(employeeStr);

        // Without a parseable member the bare view is returned, with no header, list, listeners or
        // year control set up.
        if (employeeStr == null || employee == null) {
            return result;
        }

        TextView user_displayname = (TextView) result.findViewById(R.id.user_displayname);
        user_displayname.setText(employee.path("displayName").asText());

        TextView user_position = (TextView) result.findViewById(R.id.user_position);
        user_position.setText(employee.path("position").path("name").asText());

        FrameLayout photo_frame = (FrameLayout) result.findViewById(R.id.photo_frame);
        // Inflated with attachToRoot true, so the returned view is photo_frame itself, and
        // image_photo is later found inside it.
        final View photoView = getActivity().getLayoutInflater().inflate(R.layout.photo_view, photo_frame, true);

        GeneralUtils.getEmpPhoto(getActivity(), employee.path("id").asText(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object result, boolean isSuccess) {
                if(isSuccess) {
                    ImageView image_photo = (ImageView)photoView.findViewById(R.id.image_photo);
                    image_photo.setImageBitmap((Bitmap)result);
                }
            }
        });

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"Processing");

        // Must be set before refreshData below, whose request uses it.
        receiverId = employee.path("id").asText();

        refreshData();

        final Button addCommentBtn = (Button) result.findViewById(R.id.button_add_comment);

        // load the team comment frame if necessary; the add button stays disabled until it arrives
        if (teamCommentFrame == null) {
            addCommentBtn.setEnabled(false);
            GeneralUtils.getEpmNewItem(getActivity(), "team-comment", new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object result, boolean isSuccess) {
                    // teamCommentFrame lives on the fragment instance, so once loaded it is reused
                    // when the view is recreated and not fetched again. A failed load leaves the
                    // button disabled.
                    if (isSuccess) {
                        teamCommentFrame = (ObjectNode) result;
                        addCommentBtn.setEnabled(true);
                    }
                }
            });

        }

        input_comment = (EditText) result.findViewById(R.id.input_comment);
        input_comment.setTextColor(getResources().getColor(R.color.textEditable));

        /* handle when press button_add_comment
        * */
        Button button_add_comment = (Button) (result.findViewById(R.id.button_add_comment));
        button_add_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only exactly empty text is skipped; text of spaces alone is still sent.
                if (input_comment.getText().toString().equals("")) {
                    return;
                }

                // A deep copy keeps the content, receiver and year of one post out of the template
                // used by the next.
                ObjectNode commentFrame = teamCommentFrame.deepCopy();
                commentFrame.put("content", input_comment.getText().toString());
                // The whole parsed member node is embedded as receiver, not only its id.
                commentFrame.set("receiver", employee);
                commentFrame.put("year", getContextYear());

                progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"Processing");

                JsonNode requestData = GeneralUtils.getStandardJsonBody(commentFrame);

                BackendService.saveTeamComment(requestData, new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                        progressDialog.dismiss();

                        if (!response.isSuccessful()) {
                            GeneralUtils.handleErrorBody(call, response, getActivity());
                        } else {
                            refreshData();
                            // Cleared only on success, so a failed post keeps the typed text for
                            // another attempt.
                            input_comment.setText("");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {

                        progressDialog.dismiss();

                        String msg = getResources().getString(R.string.error_get_user_info);
                        GeneralUtils.onHTTPError(TAG, getActivity(),
                                msg,
                                call,
                                t);
                    }
                });
            }
        });

        Button button_commentFromOthers = (Button) (result.findViewById(R.id.button_commentFromOthers));
        button_commentFromOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the appraisal form id of the first appraisee whose user id matches the
                // member's id; with no match it stays null and the message is shown.
                GeneralUtils.getMyAppraisees(getActivity(), new GeneralUtils.GenericCallBack() {
                    @Override
                    public void onComplete(Object result, boolean isSuccess) {
                        if (!isSuccess) {
                            return;
                        }
                        ArrayNode myAppraisees = (ArrayNode)result;
                        String appraisalFormId = null;
                        for (JsonNode appraisee: myAppraisees ) {
                            if (appraisee.path("user").path("id").asText().equals(employee.path("id").asText())) {
                                appraisalFormId = appraisee.path("appraisalForm").path("id").asText();
                                break;
                            }
                        }

                        // A match opens the received-comments list for that appraisal form in the
                        // main container.
                        if (appraisalFormId != null) {
                            TeamCommentReceivedListFragment teamCommentReceivedListFragment =
                                    TeamCommentReceivedListFragment.newInstance(appraisalFormId);

                            ((BaseActivity)getActivity()).replaceFragment(teamCommentReceivedListFragment,R.id.main_fragment_container,true,null);
                        } else {
                            GeneralUtils.showSimpleDialog(getActivity(),"You can only view this if you are the appraiser");
                        }

                    }
                });
            }
        });

        // Built with the current context year and placed in its own container inside this layout.
        YearControlFragment fragment = YearControlFragment.newInstance(getContextYear(),"TYPE_TEAMCOMMENT");
        ((BaseActivity)getActivity()).replaceFragment(fragment,R.id.form_year_control,false,null);

        return result;
    }

    @Override
    void updateLabels() {
        // Uses getView(), so it must run only while the view exists; each text comes from a getMsg
        // key.
        getActivity().setTitle(getMsg("menu.myTeamComment"));
        ((Button) getView().findViewById(R.id.button_add_comment)).setText(getMsg("epm.common.comment.add"));
        ((Button) getView().findViewById(R.id.button_commentFromOthers)).setText(getMsg("epm2.button.commentFromOthers"));

    }


    @Override
    void refreshData() {
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"processing");
        // Sends the context year as it is when called, so a later year change needs another
        // refreshData to show that year's comments.
        BackendService.getTeamCommentsFromMeToReceiver(receiverId, getContextYear(), new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                progressDialog.dismiss();
                // The user may have left the screen before the answer came.
                if (getView() == null) {
                    return;
                }

                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // Replaces the list and rebuilds the recycler view, as after a new post.
                    dataList = (ArrayNode) response.body().path("data");
                    setupRecyclerView(getView());
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {

                progressDialog.dismiss();
                if (getView() == null) {
                    return;
                }

                String msg = getActivity().getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(),
                        msg,
                        call,
                        t);
            }
        });
    }

}
