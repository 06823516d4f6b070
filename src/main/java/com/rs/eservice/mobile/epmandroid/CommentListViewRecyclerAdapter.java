/*
 * Binds each comment into a row with its modified date, its text and, when the comment has a user
 * field, the author's name, position and photo. On every such bind the photo frame is emptied and
 * given a new photo view, and the employee photo is fetched in the background into that view; rows
 * without a user hide the portrait area.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class CommentListViewRecyclerAdapter extends SimpleRecyclerAdapter {

    public CommentListViewRecyclerAdapter(ArrayNode dataList, int displayItemLayoutId,
            Activity context, SimpleListListener listListener) {
        super(dataList, displayItemLayoutId, context, listListener);
    }

    @Override
    public void onBindViewHolder(SimpleRecyclerViewHolder holder, final int position) {
        super.onBindViewHolder(holder,position);
        // set displaying content
        JsonNode item = dataList.get(position);
        TextView date = (TextView)holder.itemView.findViewById(R.id.comment_item_date);
        // Turns a UTC timestamp with milliseconds and a literal Z into weekday, month, day and
        // year.
        date.setText(GeneralUtils.convertDateFormatStr(
                item.path("modifiedDate").asText(),
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "EEE, MMM d, yyyy"));
        TextView content = (TextView)holder.itemView.findViewById(R.id.comment_item_content);
        content.setText(item.path("content").asText());
        // isMissingNode is true only when there is no user field at all; a JSON null user still
        // takes this branch and shows an empty name and position.
        if (! item.path("user").isMissingNode()) {
            holder.itemView.findViewById(R.id.comment_portrait_view).setVisibility(View.VISIBLE);
            ((TextView) holder.itemView.findViewById(R.id.user_displayname))
                    .setText(item.path("user").path("displayName").asText());
            ((TextView) holder.itemView.findViewById(R.id.user_position))
                    .setText(item.path("user").path("position").path("name").asText());
            // get photo
            FrameLayout photoFrame = (FrameLayout) holder.itemView.findViewById(R.id.photo_frame);
            // Rows are recycled, so clearing first keeps each rebind from stacking another photo
            // view in the frame.
            photoFrame.removeAllViews();
            // photoView is final so the callback fills this exact view; if the row is rebound
            // before the photo arrives, this view has already been removed and the late image does
            // not appear.
            final View photoView = context.getLayoutInflater().inflate(R.layout.photo_view, photoFrame, false);
            photoFrame.addView(photoView);
            // the callback sets the photo when it arrives
            GeneralUtils.getEmpPhoto(context, item.path("user").path("id").asText(), new GeneralUtils.GenericCallBack() {
                @Override
                public void onComplete(Object argument, boolean success) {
                    // On failure the image view stays as it was inflated.
                    if (success) {
                        ImageView image = (ImageView) photoView.findViewById(R.id.image_photo);
                        image.setImageBitmap((Bitmap)argument);
                    }
                }
            });
        }
        else {
            holder.itemView.findViewById(R.id.comment_portrait_view).setVisibility(View.GONE);
        }
    }

}
