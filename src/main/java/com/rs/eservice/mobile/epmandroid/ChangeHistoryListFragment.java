/*
 * Shows the edit log of one form as a list and lets the user clear an open lock from it. The form
 * id goes into the fragment arguments in newInstance, is read back in onCreateView, and is then
 * used by refreshData to fetch the newest log entries; the response replaces dataList and rebuilds
 * the recycler view. Tapping a row's unlock control reaches onItemSelected, which sends that entry
 * to the removelock call and reloads the list once it succeeds.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeHistoryListFragment extends BaseListFragment {
    private static final String TAG = "CommentListFragment";
    private String formId;

    public static ChangeHistoryListFragment newInstance(String id) {
        // The adapter is named as a fully qualified class string, which must match
        // ChangeHistoryListViewRecyclerAdapter's real name and package if that class is moved or
        // renamed.
        ChangeHistoryListFragment fragment = newInstance(
                R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view,
                R.layout.widget_change_history_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.ChangeHistoryListViewRecyclerAdapter",
                null, 0, ChangeHistoryListFragment.class);
        // The base factory has already set an arguments Bundle, so the id is added to it instead
        // of replacing it.
        Bundle args = fragment.getArguments();
        args.putString("ARG_ID", id);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,container,savedInstanceState);
        Bundle args = this.getArguments();
        formId = args.getString("ARG_ID");
        // Loads data as soon as the view exists, which is why formId has to be read on the line
        // before.
        refreshData();
        return rootView;
    }

    @Override
    void updateLabels() {
        getActivity().setTitle(getMyApp().langresources.get("epm2.editlog.tab.title"));
    }

    @Override
    void refreshData() {
        progressDialog = GeneralUtils.showProgress(getActivity(),progressDialog,"Processing");
        Map<String, Object> conditions = new HashMap<>();
        // An empty condition map with page size 100, page 1 and sort by id descending: only the
        // latest 100 entries are requested, newest first.
        String encodedParamStr = GeneralUtils.generateEncodedFilter(conditions,100,1,"id","desc",null,null);
        BackendService.getEditLog(formId, encodedParamStr, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call,response,getActivity());
                } else {
                    // The whole list is replaced by the response's data field, which is expected
                    // to be a JSON array.
                    dataList = (ArrayNode)response.body().path("data");
                    // getView() is used because this callback runs after onCreateView has already
                    // returned the root view.
                    setupRecyclerView(getView());
                }
            }
            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                String errmsg = getActivity().getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG,getActivity(),errmsg, call, t);
            }
        });
    }

    /**
     * Called by the adapter with the row position when the unlock control of a locked entry is
     * clicked.
     */
    @Override
    public void onItemSelected(int index) {
        progressDialog = GeneralUtils.showProgress(getActivity(),progressDialog,"Processing");
        // The selected log entry itself, wrapped by the standard body helper, forms the unlock
        // request.
        JsonNode requestBody = GeneralUtils.getStandardJsonBody(dataList.get(index));
        BackendService.removelock(formId, requestBody, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call,response,getActivity());
                } else {
                    // Reloads from the server so the list shows the entry's state after the lock
                    // is removed.
                    refreshData();
                }
            }
            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                String errmsg = getActivity().getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG,getActivity(),errmsg, call, t);
            }
        });
    }
}
