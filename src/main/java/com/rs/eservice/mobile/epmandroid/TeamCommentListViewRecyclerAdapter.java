/*
 * Binds each team comment row: the base adapter binds first, then the date, content and sender
 * name are set from the same dataList item, the position line is blanked, and the sender's photo
 * is loaded asynchronously into a photo view inflated new for each bind.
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

/**
 * Adapter that displays team comments with the sender's name and photo.
 */
public class TeamCommentListViewRecyclerAdapter extends SimpleRecyclerAdapter {

    public TeamCommentListViewRecyclerAdapter(ArrayNode dataList, int layoutId, Activity activity, SimpleRecyclerAdapter.SimpleListListener listener) {
        super(dataList, layoutId, activity,listener);
    }

    @Override
    public void onBindViewHolder(final SimpleRecyclerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        final JsonNode item = dataList.get(position);

        TextView comment_item_date = (TextView) holder.itemView.findViewById(R.id.comment_item_date);
        // modifiedDate is read as a UTC timestamp with milliseconds and shown with weekday, short
        // month name, day and year; the parse and format are left to convertDateFormatStr.
        comment_item_date.setText(GeneralUtils.convertDateFormatStr(item.path("modifiedDate").asText(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "EEE, MMM d, yyyy"));

        TextView comment_item_content = (TextView) holder.itemView.findViewById(R.id.comment_item_content);
        comment_item_content.setText(item.path("content").asText());

        TextView user_displayname = (TextView) holder.itemView.findViewById(R.id.user_displayname);
        // path never yields null, so a comment without a sender shows an empty name instead of
        // failing.
        user_displayname.setText(item.path("sender").path("displayName").asText());

        TextView user_position = (TextView) holder.itemView.findViewById(R.id.user_position);
        // Blanked on every bind so a reused row shows no leftover text.
        user_position.setText("");

        FrameLayout photo_frame = (FrameLayout) holder.itemView.findViewById(R.id.photo_frame);
        // A reused row's frame is cleared; photoView is this bind's own view, so a late photo
        // lands in a view no longer in the row.
        photo_frame.removeAllViews();
        final View photoView = context.getLayoutInflater().inflate(R.layout.photo_view, photo_frame, false);
        photo_frame.addView(photoView);

        GeneralUtils.getEmpPhoto(context, item.path("sender").path("id").asText(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object result, boolean isSuccess) {
                // On failure the photo view stays as inflated from photo_view.
                if(isSuccess) {
                    ImageView image_photo = (ImageView)photoView.findViewById(R.id.image_photo);
                    image_photo.setImageBitmap((Bitmap)result);
                }
            }
        });
    }
}
