/*
 * Base for list screens. Its arguments name the layout, the RecyclerView and row layout ids, an
 * adapter class and a detail fragment class; onCreateView inflates the layout and builds the
 * adapter by reflection over dataList. Tapping a row calls onItemSelected, which builds the detail
 * fragment for that row's JSON and position and asks the host BaseActivity to show it in the main
 * container. Subclasses fill dataList and call updateAndScrollRecyclerView.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.lang.reflect.InvocationTargetException;

public abstract class BaseListFragment extends BasePageFragment implements SimpleRecyclerAdapter.SimpleListListener {

    private static final String TAG = "BaseListFragment";
    private static final String ARG_RECYCLER_LAYOUT = "ARG_RECYCLER_LAYOUT";
    private static final String ARG_RECYCLER_VIEW = "ARG_RECYCLER_VIEW";
    private static final String ARG_RECYCLER_ITEM_VIEW = "ARG_RECYCLER_ITEM_VIEW";
    private static final String ARG_MAIN_FRAGMENT_CONTAINER = "ARG_MAIN_FRAGMENT_CONTAINER";
    private static final String ARG_ADAPTER_CLASS_NAME = "ARG_ADAPTER_CLASS_NAME";
    private static final String ARG_DETAIL_CLASS_NAME = "ARG_DETAIL_CLASS_NAME";
    private static final String ARG_DETAIL_FRAGMENT_LAYOUT = "ARG_DETAIL_FRAGMENT_LAYOUT";

    /**
     * Starts as an empty array and is handed to the adapter at construction. onItemSelected
     * indexes it by the tapped position, so rows and entries must keep the same order.
     */
    protected ArrayNode dataList = JsonNodeFactory.instance.arrayNode();

    protected RecyclerView recyclerView;
    protected SimpleRecyclerAdapter recyclerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment contribute items to the options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Class names are passed as strings and resolved later with Class.forName, so they must be
     * fully qualified names of loadable classes. A null detailClass makes row taps do nothing.
     */
    public static <T extends BaseListFragment> T newInstance(int layoutResource, int recyclerViewResource, int recyclerItemViewResource, int mainContainer, String adapterClass, String detailClass, int detailFragmentLayout, Class<T> listFragmentClass) {
        Bundle args = new Bundle();
        args.putInt(ARG_RECYCLER_LAYOUT, layoutResource);
        args.putInt(ARG_RECYCLER_VIEW, recyclerViewResource);
        args.putInt(ARG_RECYCLER_ITEM_VIEW, recyclerItemViewResource);
        args.putInt(ARG_MAIN_FRAGMENT_CONTAINER, mainContainer);
        args.putString(ARG_ADAPTER_CLASS_NAME, adapterClass);
        args.putString(ARG_DETAIL_CLASS_NAME, detailClass);
        args.putInt(ARG_DETAIL_FRAGMENT_LAYOUT, detailFragmentLayout);
        T fragment = newInstance(args, listFragmentClass);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setEnableHomeButton(true);
        View rootView = inflater.inflate(getArguments().getInt(ARG_RECYCLER_LAYOUT), container, false);
        setupRecyclerView(rootView);
        return rootView;
    }

    protected void setupRecyclerView(View view) {
        setupRecyclerView(view, getArguments().getInt(ARG_RECYCLER_VIEW), getArguments().getInt(ARG_RECYCLER_ITEM_VIEW));
    }

    /**
     * The adapter class needs a public constructor taking (ArrayNode, int, Activity,
     * SimpleListListener). If lookup or construction fails, the trace is printed and the
     * RecyclerView is left without an adapter, though the linear layout manager is still set.
     */
    protected void setupRecyclerView(View view, int recyclerViewId, int recyclerItemViewId) {
        recyclerView = (RecyclerView) view.findViewById(recyclerViewId);
        try {
            recyclerAdapter = (SimpleRecyclerAdapter) Class.forName(getArguments().getString(ARG_ADAPTER_CLASS_NAME))
                    .getConstructor(ArrayNode.class, Integer.TYPE, Activity.class, SimpleRecyclerAdapter.SimpleListListener.class)
                    .newInstance(dataList, recyclerItemViewId, getActivity(), this);
            recyclerView.setAdapter(recyclerAdapter);
        } catch (ClassNotFoundException | NoSuchMethodException | java.lang.InstantiationException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
    }

    protected void updateAndScrollRecyclerView(){
        recyclerAdapter.notifyDataSetChanged();
        // Scrolls to the last entry so a newly appended item comes into view.
        recyclerView.scrollToPosition(dataList.size() - 1);
    }

    @Override
    public void onItemSelected(int position) {
        // Only acts when a detail class name was given; a name that cannot be resolved just prints
        // the stack trace.
        if (getArguments().getString(ARG_DETAIL_CLASS_NAME) != null) {
            Class detailClass = null;
            try {
                // The detail fragment class is resolved by name from the arguments
                detailClass = Class.forName(getArguments().getString(ARG_DETAIL_CLASS_NAME));
                ((BaseActivity) getActivity()).replaceFragment(
                        BaseDetailFragment.newInstance(
                                dataList.get(position),
                                position,
                                getArguments().getInt(ARG_DETAIL_FRAGMENT_LAYOUT),
                                detailClass
                        ),
                        getArguments().getInt(ARG_MAIN_FRAGMENT_CONTAINER),
                        true,
                        null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing here, so deletes requested by the adapter have no effect unless a subclass
     * overrides this.
     */
    @Override
    public void deleteItem(int position) {
    }


    // To be overridden
    @Override
    public boolean isListEditable() {
        // Lists are read-only unless a subclass returns true.
        return false;
    }

}
