/*
 * Binds each capability entry of a JSON array into a list row showing its criterion name, a
 * drawable icon picked by row position, and a star rating drawn against the appraisal rating
 * scheme of the active form's first dynamic page. Binding also writes the looked-up icon resource
 * id into the item node, so the adapter changes the shared data list as it draws.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class CapabilityListViewRecyclerAdapter extends SimpleRecyclerAdapter {
    private static final String TAG = "CapabilityListVAdapter";

    public CapabilityListViewRecyclerAdapter(ArrayNode dataList, int displayItemLayoutId,
                                             Activity context, SimpleListListener listListener) {
        super(dataList, displayItemLayoutId, context, listListener);
    }


    @Override
    public void onBindViewHolder(SimpleRecyclerViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        // Read again on every bind and assumes the hosting activity is a MainActivity; path()
        // yields a missing node instead of null at any absent level, so a form without a scheme
        // still reaches setRating.
        JsonNode ratingScheme = ((MainActivity)context).currentForm_active.path("dynamicPageList").path(0).path("pagedef").path("appraisalRatingScheme");
        // set displaying content
        JsonNode item = dataList.get(position);
        ((TextView)holder.itemView.findViewById(R.id.capability_name))
                .setText(item.path("appraisalCriterion").path("name").asText());

        // yield proper icon such as "core1","core2", etc
        String iconFileName = "core" + (position + 1);

        // Kept on the item too, where the detail reads it.
        ((ObjectNode) item).put("iconResid", GeneralUtils.getResourceId(context, iconFileName, "drawable"));
        ((ImageView) holder.itemView.findViewById(R.id.capability_icon)).
            setImageResource(item.path("iconResid").asInt());

        // show rating
        String rating = item.path("endYearAgreedRating").path("rating").asText();
        // The agreed end-of-year rating text and the scheme are both passed on; how stars are
        // drawn is left to RatingStarFragment.
        RatingStarFragment.setRating(context, holder.itemView.findViewById(R.id.capability_rating_stars),
                rating, ratingScheme);
        // The rating info action is hidden in every row of this list.
        holder.itemView.findViewById(R.id.action_show_rating_info).setVisibility(View.GONE);
    }

}
