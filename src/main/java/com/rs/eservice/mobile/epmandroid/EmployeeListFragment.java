/*
 * Lists people in one of two modes picked by list type: the user's appraisees, or employees who
 * can receive a team comment. The type chooses the card layout and adapter class handed to the
 * base list factory, the data source, and how search works. Appraisee lists filter the loaded data
 * locally on each keystroke, while employee lists query the backend on submit. Every data change
 * replaces dataList and calls setupRecyclerView to rebuild the list. Picking a row opens an
 * appraisee's dashboard for that form's year, or the team comment screen.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EmployeeListFragment extends BaseListFragment implements SearchView.OnQueryTextListener{
    private static final String TAG = "EmployeeListFragment";
    private static final String ARG_LIST_TYPE = "listType";
    public static final String LIST_TYPE_APPRAISEE = "LIST_TYPE_APPRAISEE";
    public static final String LIST_TYPE_EMPLOYEE = "LIST_TYPE_EMPLOYEE"; //currently used by Team Comment
    /**
     * Keyed by list type; the value is a fully qualified adapter class name given to the base
     * factory as text, so renaming an adapter class means changing this string too. A type not in
     * a map yields null.
     */
    private static Map<String, String> listTypeAdapterClassNameMap = new HashMap<String, String>(){{
        put(LIST_TYPE_APPRAISEE, "com.rs.eservice.mobile.epmandroid.AppraiseeViewRecyclerAdapter");
        put(LIST_TYPE_EMPLOYEE, "com.rs.eservice.mobile.epmandroid.EmployeeViewRecyclerAdapter");
    }};
    private static Map<String, Integer> listTypeCardResourceMap = new HashMap<String, Integer>(){{
        put(LIST_TYPE_APPRAISEE, R.layout.widget_appraisee_card);
        put(LIST_TYPE_EMPLOYEE, R.layout.widget_employee_card);
    }};
    private String listType;
    /**
     * The full appraisee list as loaded, kept so local filtering can always start from it; it
     * stays null for employee lists and until the appraisees arrive.
     */
    private ArrayNode dataOrig;

    public static EmployeeListFragment newInstance(String listType) {
        EmployeeListFragment fragment = newInstance(R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view,
                listTypeCardResourceMap.get(listType),
                R.id.main_fragment_container,
                listTypeAdapterClassNameMap.get(listType),
                null, 0, EmployeeListFragment.class);
        // Relies on the base factory having set an arguments bundle; onCreateView reads the type
        // back from it.
        fragment.getArguments().putString(ARG_LIST_TYPE, listType);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listType = getArguments().getString(ARG_LIST_TYPE);
        if (listType.equals(LIST_TYPE_APPRAISEE)) {
            GeneralUtils.getMyAppraisees(getActivity(), new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object resultsNode, boolean success) {
                    if (!success) {
                        return;
                    }
                    dataList = (ArrayNode) resultsNode;
                    // Both fields point at the same node here. Filtering later assigns a new node
                    // to dataList and leaves dataOrig intact.
                    dataOrig = dataList; //for search function
                    if (dataList.size() == 0) {
                        GeneralUtils.showSimpleDialog(getActivity(), getMsg("epm2.msg.noAppraisers"));
                    }
                    setupRecyclerView(view);
                }
            });
        } else if (listType.equals(LIST_TYPE_EMPLOYEE)) {
            // For employees, the list is built only when at least one receiver came back; an empty
            // result sets nothing up and shows no message.
            GeneralUtils.getTeamCommentReceivers(getActivity(), new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object resultsNode, boolean success) {
                    if (!success) {
                        return;
                    }
                    dataList = (ArrayNode) resultsNode;
                    if (dataList.size() != 0){
                        setupRecyclerView(view);
                    }
                }
            });
        }
        SearchView searchView = (SearchView) view.findViewById(R.id.generic_list_search_view);
        searchView.setVisibility(View.VISIBLE);
        searchView.setOnQueryTextListener(this);

        return view;
    }

    /**
     * Only employee lists search on submit; for appraisee lists it does nothing, since filtering
     * already happened on text change. The backend filter matches fullName against the query with
     * the LK operator, sets exEmployee to false and sorts by displayName ascending. The results
     * replace dataList.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        Log.d(TAG, "Search input: " + query);
        if (listType.equals(LIST_TYPE_EMPLOYEE)) {
            Map<String, SearchItem> searchParamMap = new HashMap<>();
            searchParamMap.put("fullName", new SearchItem("LK", query));
            searchParamMap.put("exEmployee", new SearchItem("false"));
            String searchJson = GeneralUtils.generateEncodedFilter(searchParamMap, 100, 1,
                    "displayName", "asc", "sysmain.userProfile", "READ");

            progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"Processing");
            BackendService.searchUsers(searchJson, new Callback<JsonNode>() {
                @Override
                public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                    // Dismissed before the view check, so the progress dialog never stays up after
                    // the screen is left.
                    progressDialog.dismiss();
                    // The user may have left the screen before the answer came.
                    if (getView() == null) {
                        return;
                    }
                    if (!response.isSuccessful()) {
                        GeneralUtils.handleErrorBody(call, response, getActivity());
                    } else {
                        dataList = (ArrayNode)response.body().path("data");
                        setupRecyclerView(getView());
                        if (dataList.size() == 0) {
                            GeneralUtils.showSimpleDialog(getActivity(), "No record found for this criteria");
                        }
                    }
                }

                @Override
                public void onFailure(Call<JsonNode> call, Throwable t) {
                    progressDialog.dismiss();
                    if (getView() == null) {
                        return;
                    }
                    String errorMessage = getActivity().getResources().getString(R.string.error_get_user_info);
                    GeneralUtils.onHTTPError(TAG, getActivity(), errorMessage, call, t);
                }
            });
        }

        // Returning false lets the SearchView also carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Here is where we are going to implement the filter logic
        Log.d(TAG, "Search change " + query);
        // Only appraisee lists filter on each keystroke. Employee lists wait for submit.
        // Until the appraisees have loaded there is nothing to filter.
        if (listType.equals(LIST_TYPE_APPRAISEE) && dataOrig != null) { //Local search
            // Case-insensitive substring match on user.displayName over the full list. Example:
            // the query "Ab" keeps an entry whose displayName is "LAB", because "lab" contains
            // "ab". An empty query restores the full list.
            if (!query.equals("")) {
                ArrayNode filteredList = JsonNodeFactory.instance.arrayNode();
                for (JsonNode dataItem : dataOrig) {
                    if (dataItem.path("user").path("displayName").textValue().toLowerCase().contains(query.toLowerCase())) {
                        filteredList.add(dataItem);
                    }
                }
                dataList = filteredList;
                setupRecyclerView(getView());
            } else {
                dataList = dataOrig;
                setupRecyclerView(getView());
            }
        }
        return false;
    }

    /**
     * pos indexes the current dataList, which may be a filtered or searched list, so the entry
     * used is the row on screen.
     */
    @Override
    public void onItemSelected(int pos) {
        Log.d(TAG, "Item selected: " + pos);
        switch (listType) {
            case LIST_TYPE_APPRAISEE:
                // Only forms with epmType "2" open the dashboard. The form's year becomes the
                // context year first, so the dashboard loads that year; a missing year reads as 0.
                if (dataList.path(pos).path("appraisalForm").path("epmType").asText().equals("2")) {
                    String employeeId = dataList.path(pos).path("appraisalForm").path("employee").path("id").asText();
                    String staffJson = dataList.path(pos).path("appraisalForm").path("employee").toString();
                    int appraisalYear = dataList.path(pos).path("appraisalForm").path("year").intValue();
                    setContextYear(appraisalYear);
                    ((BaseActivity) getActivity()).replaceFragment(DashboardFragment.newInstance("TYPE_APPRAISEE", employeeId, staffJson),
                            R.id.main_fragment_container, true, null);
                } else {
                    GeneralUtils.showSimpleDialog(getActivity(), "This form is not supported in mobile app");

                }
                break;
            case LIST_TYPE_EMPLOYEE:
                ((BaseActivity)getActivity()).replaceFragment(
                        TeamCommentProvideFragment.newInstance(dataList.path(pos).toString()),
                        R.id.main_fragment_container, true, null);
                break;
        }
    }

    /**
     * Left empty: data is loaded once in onCreateView, and later changes come only from search.
     */
    @Override
    void refreshData() { }

    @Override
    void updateLabels(){
        SearchView searchView = getView().findViewById(R.id.generic_list_search_view);
        searchView.setQueryHint(getMsg("teamcalendar.searchEmployee"));
        switch (listType) {
            case LIST_TYPE_APPRAISEE:
                getActivity().setTitle(getMsg("menu.myAppraisee"));
                break;
            case LIST_TYPE_EMPLOYEE:
                getActivity().setTitle(getMsg("menu.myTeamComment"));
                break;
        }
    }
}
