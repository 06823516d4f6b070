/*
 * Provides the base for detail screens, each of which shows one JSON item. newInstance packs the
 * item as a JSON string, together with its list index and a layout resource id, into the arguments
 * Bundle. onCreateView inflates that layout and restores item and itemIndex from the Bundle.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

public abstract class BaseDetailFragment extends BasePageFragment {
    private static final String TAG = "BaseDetailFragment";
    // the fragment initialization parameters
    private static final String ARG_ITEM = "ARG_ITEM";
    private static final String ARG_ITEM_INDEX = "ARG_ITEM_INDEX";
    private static final String ARG_FRAGMENT_VIEW_RESOURCE = "ARG_FRAGMENT_VIEW_RESOURCE";

    protected JsonNode item = NullNode.instance;
    protected int itemIndex = -1;

    public BaseDetailFragment() {
        super();
    }

    //create new instance of subclass T
    public static <T extends BaseDetailFragment> T newInstance(JsonNode item,int itemIndex,int fragmentViewResource, Class<T> clazz) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_ITEM, item.toString());
        bundle.putInt(ARG_ITEM_INDEX, itemIndex);
        bundle.putInt(ARG_FRAGMENT_VIEW_RESOURCE,fragmentViewResource);
        return newInstance(bundle, clazz);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout comes from the arguments, so one subclass can be shown with different
        // layouts.
        View v = inflater.inflate(getArguments().getInt(ARG_FRAGMENT_VIEW_RESOURCE), container, false);
        // If the item argument is absent, an empty string is passed to
        // GeneralUtils.jsonFromString, and itemIndex falls back to -1, the same value as its field
        // default.
        item = GeneralUtils.jsonFromString(getArguments().getString(ARG_ITEM,""));
        itemIndex = getArguments().getInt(ARG_ITEM_INDEX,-1);
        return v;
    }

}
