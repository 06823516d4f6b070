/*
 * Shows the team comments received for one form as a list. The static factory builds the fragment
 * through the base list factory, using the generic list layout and the comment item layout, then
 * stores the form id in its arguments. When the view is created, a progress dialog is shown and
 * the backend is asked for that form's team comments. The callback dismisses the dialog, then
 * either fills dataList from the response's data array and binds the recycler view, or reports the
 * error.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TeamCommentReceivedListFragment extends BaseListFragment {
    private static final String TAG = "CommentListFragment";

    public static TeamCommentReceivedListFragment newInstance(String formId) {
        TeamCommentReceivedListFragment fragment = newInstance(R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view, R.layout.widget_comment_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.TeamCommentListViewRecyclerAdapter",
                null, 0, TeamCommentReceivedListFragment.class);
        
        // Relies on the base factory having set an arguments bundle; onCreateView reads the id
        // back under the same key.
        fragment.getArguments().putString("ARG_ID",formId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = super.onCreateView(inflater, container, savedInstanceState);

        // The returned dialog is kept in the shared field so that both callback branches can
        // dismiss it.
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, "Processing");
        BackendService.getTeamCommentByFormId(this.getArguments().getString("ARG_ID"),
                new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        progressDialog.dismiss();
                        // The user may have left the screen before the answer came.
                        if (getView() == null) {
                            return;
                        }
                        // A non-2xx status goes to the shared error handler, and the list is left
                        // unbound.
                        if (!response.isSuccessful()) {
                            GeneralUtils.handleErrorBody(call, response, getActivity());
                        } else {
                            // The cast expects the body's data field to be a JSON array.
                            // setupRecyclerView reads dataList, so dataList must be assigned
                            // first.
                            dataList = (ArrayNode) response.body().path("data");

                            setupRecyclerView(getView());
                            // An empty array still binds an empty list, and a dialog then tells
                            // the user there are no comments.
                            if (dataList.size() == 0) {
                                GeneralUtils.showSimpleDialog(
                                        getActivity(), getMsg("epm2.msg.noTeamComments"));
                            }
                        }

                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        progressDialog.dismiss();
                        if (getView() == null) {
                            return;
                        }
                        // With no response at all, a fixed resource message is shown instead of a
                        // server error body.
                        Resources resources = getActivity().getResources();
                        String pageErrorMessage = resources.getString(R.string.error_get_user_info);

                        GeneralUtils.onHTTPError(TAG, getActivity(), pageErrorMessage, call, t);
                    }
                });

        // Runs at once, before the request answers, because the callback is asynchronous; the
        // wording of the text comes from updateLabels.
        fragmentView.findViewById(R.id.instruction_text).setVisibility(View.VISIBLE);
        return fragmentView;
    }

    @Override
    void refreshData() {
    }

    @Override
    void updateLabels() {
        // Needs the fragment's view to exist, because the instruction text is looked up on it; the
        // message is parsed as HTML before it is shown.
        getActivity().setTitle(getMsg("epm2.teamcomment.tab.title"));
        ((TextView) this.getView().findViewById(R.id.instruction_text)).setText(
                Html.fromHtml(getMsg("epm2.teamcomment.tab.instruction")));
    }
}
