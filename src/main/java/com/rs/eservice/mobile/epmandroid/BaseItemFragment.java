/*
 * Base for fragments that show one JSON item from a list. newInstance packs the item as a JSON
 * string into the arguments, together with its list position and a layout resource; onCreateView
 * inflates that layout and parses the item back.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public abstract class BaseItemFragment extends BaseDataFragment {

    private static final String TAG = "BaseDetailFragment";
    private static final String ARG_ITEM = "ARG_ITEM";
    private static final String ARG_ITEM_INDEX = "ARG_ITEM_INDEX";
    private static final String ARG_FRAGMENT_VIEW_RESOURCE = "ARG_FRAGMENT_VIEW_RESOURCE";

    protected JsonNode item;
    /**
     * Stays -1 until onCreateView reads the argument, and item stays a NullNode until then, so
     * neither is null before the view exists.
     */
    protected int itemIndex = -1;

    public BaseItemFragment() {
        item = NullNode.getInstance();
    }

    public static <T extends BaseItemFragment> T newInstance(JsonNode item, int position, int fragmentLayoutResource, Class<T> itemFragmentClass) {
        Bundle args = new Bundle();
        // Stored as text so any JsonNode fits in the Bundle; onCreateView parses it again.
        args.putSerializable(ARG_ITEM, item.toString());
        args.putInt(ARG_ITEM_INDEX, position);
        args.putInt(ARG_FRAGMENT_VIEW_RESOURCE, fragmentLayoutResource);
        return newInstance(args, itemFragmentClass);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getArguments().getInt(ARG_FRAGMENT_VIEW_RESOURCE), container, false);
        // Try to retrieve data from arguments
        item = GeneralUtils.jsonFromString(getArguments().getString(ARG_ITEM, ""));
        itemIndex = getArguments().getInt(ARG_ITEM_INDEX, -1);
        return view;
    }

}
