/*
 * Binds one objective row: its subject, its agreed rating as stars and a remove button. The rating
 * scheme comes from MainActivity's currentForm_active, so the adapter's context must be a
 * MainActivity. Remove button visibility follows listListener.isListEditable, and a click calls
 * listListener.deleteItem with the row's position.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import org.apache.commons.lang3.StringUtils;

public class ObjectiveListViewRecyclerAdapter extends SimpleRecyclerAdapter {

    private final static String TAG = "ObjectiveListVAdapter";

    public ObjectiveListViewRecyclerAdapter(ArrayNode dataList, int resource, Activity context, SimpleListListener listener) {
        super(dataList, resource, context, listener);
    }

    @Override
    public void onBindViewHolder(final SimpleRecyclerViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);

        // This cast fails unless the adapter was created with a MainActivity.
        final JsonNode ratingSchemeNode = ((MainActivity) context).currentForm_active.path("objective").path("ratingScheme");
        final JsonNode item = dataList.get(position);

        ((TextView) holder.itemView.findViewById(R.id.objective_name)).setText(Html.fromHtml(StringUtils.defaultString(item.path("subject").textValue())));
        // The row shows the agreed rating only, not the employee or manager rating.
        String rating = item.path("endYearAgreededRating").path("rating").asText();

        if(listListener.isListEditable()){
            holder.itemView.findViewById(R.id.objective_remove_item).setVisibility(View.VISIBLE);

        }
        else {
            holder.itemView.findViewById(R.id.objective_remove_item).setVisibility(View.GONE);

        }

        // The position is captured at bind time; after a removal the list fragment rebuilds its
        // recycler view, so rows are bound again with their new positions.
        holder.itemView.findViewById(R.id.objective_remove_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){

                listListener.deleteItem(position);


            }
        });


        RatingStarFragment.setRating(context, holder.itemView.findViewById(R.id.objective_rating_stars), rating, ratingSchemeNode);
        // The rating info arrow is hidden in list rows.
        holder.itemView.findViewById(R.id.action_show_rating_info).setVisibility(View.GONE); // hide expanding arrow
    }

}
