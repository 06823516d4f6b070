/*
 * Lists the capability items of the active form's first dynamic page. It configures
 * BaseListFragment with layout ids and with class names for the row adapter and the detail page.
 * refreshData points dataList at pageItemList, and onCreateView calls it before the base view is
 * built, then reveals the instruction text.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

public class CapabilityListFragment extends BaseListFragment {
    private static final String TAG = "CapabilityListFragment";

    public static CapabilityListFragment newInstance() {
        // The adapter and detail classes are passed by fully qualified name, so renaming either
        // class means updating these strings.
        return newInstance(
                R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view,
                R.layout.widget_capability_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.CapabilityListViewRecyclerAdapter",
                "com.rs.eservice.mobile.epmandroid.CapabilityDetailFragment",
                R.layout.fragment_capability_detail,
                CapabilityListFragment.class
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the base view is built, so dataList is already set when the base fragment
        // uses it.
        refreshData();
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(R.id.instruction_text).setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    void refreshData() {
        // A form without pageItemList gets an empty array, so the list shows no rows instead of
        // casting a missing node.
        if (getActiveForm().path("dynamicPageList").path(0).path("pageItemList").isMissingNode()) {
            dataList = JsonNodeFactory.instance.arrayNode();
        } else {
            dataList = (ArrayNode) getActiveForm().path("dynamicPageList").path(0).path("pageItemList");
        }
    }

    @Override
    void updateLabels() {
        // The title is a fixed string, while the instruction comes from the message catalogue and
        // is rendered as HTML.
        getActivity().setTitle("Core Capabilities");

        TextView textView = getView().findViewById(R.id.instruction_text);
        textView.setText(Html.fromHtml(getMsg("epm2.corecapability.tab.instruction")));
    }
}
