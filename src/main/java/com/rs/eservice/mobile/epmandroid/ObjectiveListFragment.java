/*
 * Lists the objective items of the active form and lets permitted roles add or remove them.
 * refreshData binds dataList to the form's own objective.itemList array, creating it if it is
 * absent, so adds and removes change the form itself. The add button fetches a blank item template
 * through GeneralUtils.getEpmNewItem, caches it in itemFrame, appends a deep copy on each click
 * and opens ObjectiveDetailFragment on the new entry. Rows are drawn by
 * ObjectiveListViewRecyclerAdapter, which calls back into isListEditable and deleteItem.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class ObjectiveListFragment extends BaseListFragment {

    private final static String TAG = ObjectiveListFragment.class.getSimpleName();

    /**
     * Item type name sent to getEpmNewItem when asking for a blank objective item.
     */
    private final String objClass = "objectiveitem";
    private Button actionBtn; // button for adding objectives
    /**
     * Cached blank item; null until the first fetch completes, then reused for every later add.
     */
    private ObjectNode itemFrame;

    public ObjectiveListFragment(){
        this.itemFrame=null;
    }

    /**
     * The adapter and detail classes are given as fully qualified name strings, which the compiler
     * does not check, so renaming either class means updating these strings.
     */
    public static ObjectiveListFragment newInstance() {
        return newInstance(R.layout.fragment_generic_list, R.id.generic_list_recycler_view,
                R.layout.widget_objective_item,R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.ObjectiveListViewRecyclerAdapter",
                "com.rs.eservice.mobile.epmandroid.ObjectiveDetailFragment",
                R.layout.fragment_objective_detail,
                ObjectiveListFragment.class);
    }

    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu(true) is what makes onCreateOptionsMenu run for this fragment.
        super.onCreate(savedInstanceState);
        //Set flag true when list has menu options
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pageEditable =true;
        // Called first so dataList is already bound when super.onCreateView runs.
        refreshData();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        //Create Action Bar
        final ViewGroup bottomActionBar = (ViewGroup) rootView.findViewById(R.id.generic_list_bottom_action_bar);
        bottomActionBar.setVisibility(View.VISIBLE);
        // Inflated with attachToRoot true, so the button bar becomes a child of the bottom action
        // bar.
        inflater.inflate(R.layout.widget_button_bar, bottomActionBar, true);
        actionBtn= (Button)bottomActionBar.findViewById(R.id.button_action_1);
        actionBtn.setText(getMsg("epm.objective.tab.button.moreObjective"));
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first click fetches the template in the background; later clicks skip the
                // fetch and copy the cached one, and deepCopy keeps each added item separate from
                // the template and from the others.
                if(itemFrame==null) {
                    GeneralUtils.getEpmNewItem(getActivity(), objClass, new GeneralUtils.GenericCallBack() {
                        @Override
                        public void onComplete(Object item, boolean success) {
                            itemFrame = (ObjectNode) item;
                            updateList(itemFrame.deepCopy());
                        }
                    });
                }else{
                    updateList(itemFrame.deepCopy());
                }
            }
        });
        // The instruction text is shown here; its content is set in updateLabels.
        rootView.findViewById(R.id.instruction_text).setVisibility(View.VISIBLE);


        return rootView;
    }

    @Override
    void updateLabels() {
        getActivity().setTitle(getMsg("epm2.objective.tab.title"));
        // Re-set here so the button text follows a change of message set.
        actionBtn.setText(getMsg("epm.objective.tab.button.moreObjective"));
        ((TextView)getView().findViewById(R.id.instruction_text)).setText(Html.fromHtml(getMsg("epm2.objective.tab.instruction")));
    }

    private void updateList(JsonNode item){
        // dataList is the form's own itemList (refreshData puts one on a form without it), so
        // adding here changes the active form directly.
        dataList.add(item);
        // The new item sits at index dataList.size() - 1; with three items before the add, it is
        // appended at 3 and the detail page opens with position 3.
        updateAndScrollRecyclerView();

        //Auto open detail fragment with new item
        ((BaseActivity)getActivity()).replaceFragment(
                ObjectiveDetailFragment.newInstance(item, dataList.size() - 1),
                R.id.main_fragment_container, true, null);
    }

    void refreshData() {
        // A form whose itemList is an array uses it as is and, when it is empty, shows the
        // no-objective message only to a viewer who cannot edit; any other form gets a new
        // "objective" object (or the existing one) with an empty itemList array, which requires
        // the active form to be an ObjectNode.
        if(getActiveForm().path("objective").path("itemList").isArray()) {
            this.dataList= (ArrayNode) getActiveForm().path("objective").path("itemList");
            if (this.dataList.size() == 0 && !isListEditable()) {
                GeneralUtils.showSimpleDialog(getActivity(),getMsg("epm2.msg.noObjective"));
            }
        }else
            this.dataList= ((ObjectNode) getActiveForm()).withObjectProperty("objective").putArray("itemList");
    }

    /**
     * Only the first appraiser role makes the list editable, which also decides whether the
     * adapter shows remove buttons.
     */
    public  boolean isListEditable(){
        return isFieldEditable(EpmRole.appraiser_first);
    }

    @Override
    public void deleteItem(int position) {
        // Removes only when the list is editable and the viewer is the manager, otherwise the call
        // does nothing; rebuilding the recycler view redraws the rows with their new positions.
        if (this.isListEditable() && isManager()) {
            dataList.remove(position);
            setupRecyclerView(getView());
        }
    }
    // option menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The form menu items are added before the parent's, so they come first.
        setupFormMenu(menu, inflater);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleFormMenu(item);
    }

    protected void setEditability(){
        super.setEditability();

        // Adding is allowed for the appraisee as well as the first appraiser, while removing
        // (isListEditable) needs the first appraiser.
        if(isFieldEditable(EpmRole.appraisee, EpmRole.appraiser_first)){
            actionBtn.setVisibility(View.VISIBLE);
        } else  actionBtn.setVisibility(View.GONE);

        // Rebuilt so the rows pick up the current editability, such as remove button visibility.
        setupRecyclerView(getView());
    }
}
