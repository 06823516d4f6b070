/*
 * Binds each edit-log entry into a row: entries whose endTime is JSON null are shown as locked
 * with a visible unlock control, others show their end date reformatted for display. Every row
 * shows the user's display name, and the unlock control hands the row position to the list
 * listener.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class ChangeHistoryListViewRecyclerAdapter extends SimpleRecyclerAdapter {
    private EserviceApplication myApp;

    public ChangeHistoryListViewRecyclerAdapter(ArrayNode dataList, int displayItemLayoutId,
            Activity context, SimpleListListener listListener) {
        super(dataList, displayItemLayoutId, context, listListener);
        // Kept for its language resource map, which supplies the locked label.
        myApp = (EserviceApplication) context.getApplication();
    }

    @Override
    public void onBindViewHolder(SimpleRecyclerViewHolder holder, final int position) {
        super.onBindViewHolder(holder,position);
        // set displaying content
        JsonNode item = dataList.get(position);
        // isNull is true only for an explicit JSON null; a missing endTime takes the else branch
        // and formats an empty string.
        if (item.path("endTime").isNull()) {
            TextView date = (TextView)holder.itemView.findViewById(R.id.item_date);
            date.setText(myApp.langresources.get("epm2.editlog.text.locked"));
            holder.itemView.findViewById(R.id.item_unlock).setVisibility(View.VISIBLE);
            holder.itemView.findViewById(R.id.item_unlock).setOnClickListener(
                    new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position captured at this bind is what the fragment uses to pick the
                    // entry to unlock.
                    listListener.onItemSelected(position);
                }
            });
        }
        else {
            TextView date = (TextView)holder.itemView.findViewById(R.id.item_date);
            // Turns a UTC timestamp with milliseconds and a literal Z into weekday, month, day and
            // year.
            date.setText(GeneralUtils.convertDateFormatStr(
                    item.path("endTime").asText(),
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "EEE, MMM d, yyyy"));
            // INVISIBLE keeps the control's space in the row; a click listener left from an
            // earlier locked bind stays attached but cannot be tapped.
            holder.itemView.findViewById(R.id.item_unlock).setVisibility(View.INVISIBLE);
        }
        TextView content = (TextView)holder.itemView.findViewById(R.id.item_content);
        content.setText(item.path("user").path("displayName").asText());
    }
}
