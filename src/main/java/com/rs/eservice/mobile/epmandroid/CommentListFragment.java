/*
 * Lists the comments on one item of a form and lets the user add new ones from an input bar placed
 * in the generic list's bottom action area. onCreateView starts fetching the comments, builds the
 * list when they arrive, and wires the add button. The first add fetches a blank comment frame
 * from the server and keeps it in itemFrame; that add and each later one copy the input text into
 * the frame, save it, append the saved comment to dataList and clear the input. The one frame
 * object is reused for every save.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommentListFragment extends BaseListFragment {
    private static final String TAG = "CommentListFragment";
    /**
     * Blank comment node from the server; null until the first successful frame request, then
     * reused for every save.
     */
    private ObjectNode itemFrame = null;
    private EditText commentInput;

    /**
     * formId, objClass and itemId name the item; they pass unchanged to every backend call in this
     * class.
     */
    public static CommentListFragment newInstance(String formId, String objClass, String itemId) {
        CommentListFragment fragment = newInstance(
                R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view,
                R.layout.widget_comment_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.CommentListViewRecyclerAdapter",
                null, 0, CommentListFragment.class);
        Bundle args = fragment.getArguments();
        args.putString("ARG_ID", formId);
        args.putString("ARG_ITEMID", itemId);
        args.putString("ARG_OBJCLASS", objClass);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater,container,savedInstanceState);

        Bundle args = this.getArguments();
        // Shown before the fetch and dismissed first thing in both callbacks.
        progressDialog = GeneralUtils.showProgress(getActivity(),progressDialog,"Processing");
        final String formId = args.getString("ARG_ID");
        final String itemId = args.getString("ARG_ITEMID");
        final String objClass = args.getString("ARG_OBJCLASS");
        BackendService.getCommentsForItem(formId, objClass, itemId, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                // The user may have left the screen before the answer came.
                if (getView() == null) {
                    return;
                }
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call,response,getActivity());
                } else {
                    dataList = (ArrayNode)response.body().path("data");
                    // An empty list still gets a recycler view set up after the notice, so added
                    // comments have a list to be appended to.
                    if (dataList.size() == 0) {
                        GeneralUtils.showSimpleDialog(getActivity(), getMsg("epm2.msg.noComments"));
                    }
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
        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.generic_list_bottom_action_bar);
        // let's use GenericList layout instead of its own layout and use different categories of widgets.
        parent.setVisibility(View.VISIBLE);

        // attachToRoot is true, so the input bar becomes part of rootView and its button and field
        // are found from rootView below.
        inflater.inflate(R.layout.widget_add_comment, parent, true);
        Button commentButton = (Button) rootView.findViewById(R.id.button_add_comment);
        commentInput = (EditText) rootView.findViewById(R.id.input_comment);
        commentInput.setTextColor(getResources().getColor(R.color.textEditable));
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First tap: the frame is fetched, and saving starts only in its callback, since
                // saveComment writes into itemFrame.
                if (itemFrame == null) {
                    getCommentFrame(formId, objClass, itemId,
                            new GeneralUtils.GenericCallBack() {
                                @Override
                                public void onComplete(Object argument, boolean success) {
                                    // Cached so later taps skip the frame request and go straight
                                    // to saveComment.
                                    itemFrame = (ObjectNode)argument;
                                    saveComment(formId, objClass, itemId,
                                            new GeneralUtils.GenericCallBack() {
                                        @Override
                                        public void onComplete(Object argument, boolean success) {
                                            JsonNode data = (JsonNode)argument;
                                            updateListAfterSave(data);
                                        }
                                    });
                                }
                            });
                }
                else {
                    saveComment(formId, objClass, itemId, new GeneralUtils.GenericCallBack() {
                        @Override
                        public void onComplete(Object argument, boolean success) {
                            JsonNode data = (JsonNode)argument;
                            updateListAfterSave(data);
                        }
                    });
                }
            }
        });

        return rootView;
    }

    private void getCommentFrame(String formId,
                                 String objClass,
                                 String itemId,
                                 GeneralUtils.GenericCallBack callBack) {
        progressDialog = GeneralUtils.showProgress(getActivity(),progressDialog,"Processing");
        BackendService.getNewCommentForItem(formId, objClass, itemId, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                // On an error response or failure the callback is not called, so no save happens
                // and itemFrame stays null, making the next tap ask for the frame again.
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call,response,getActivity());
                } else {
                    // The first element of the response's data array is taken as the blank comment
                    // and must be a JSON object for this cast.
                    ObjectNode data = (ObjectNode) response.body().path("data").path(0);
                    callBack.onComplete(data,true);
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

    private void saveComment(String formId, String objClass, String itemId,
                              GeneralUtils.GenericCallBack callBack) {
        // The input text is copied into the frame just before sending; whatever the field holds,
        // empty or not, is what gets saved.
        itemFrame.put("content", commentInput.getText().toString());
        progressDialog = GeneralUtils.showProgress(getActivity(),progressDialog,"Processing");
        BackendService.saveCommentForItem(formId, objClass, itemId,
                GeneralUtils.getStandardJsonBody(itemFrame), new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // The saved comment as the server returns it is handed back to the caller,
                    // which appends it to the list.
                    JsonNode data = response.body().path("data").path(0);
                    callBack.onComplete(data, true);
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

    private void updateListAfterSave(JsonNode data) {
        // Appends in place to the same ArrayNode the adapter reads, then asks the base class to
        // refresh and scroll the list.
        dataList.add(data);
        updateAndScrollRecyclerView();
        // Both the frame and the field are reset so the next comment starts empty.
        itemFrame.put("content","");
        commentInput.setText("");
    }

    @Override
    void updateLabels() {
        // The title is a fixed English string, not taken from the language resources.
        getActivity().setTitle("Comments");
    }

    @Override
    void refreshData() {

    }
}
