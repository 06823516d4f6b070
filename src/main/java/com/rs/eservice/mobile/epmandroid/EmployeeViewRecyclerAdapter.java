/*
 * Binds one employee card with display name, position description and a photo fetched
 * asynchronously by employee id, on top of the base adapter's own binding.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

public class EmployeeViewRecyclerAdapter extends SimpleRecyclerAdapter {
    public EmployeeViewRecyclerAdapter(ArrayNode dataList, @LayoutRes int resource, Activity context,
                                       SimpleRecyclerAdapter.SimpleListListener listener) {
        super(dataList, resource, context, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull final SimpleRecyclerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        JsonNode node = dataList.get(position);
        TextView tempField;

        tempField = holder.itemView.findViewById(R.id.user_displayname);
        tempField.setText(node.path("displayName").asText());

        tempField = holder.itemView.findViewById(R.id.user_position);
        tempField.setText(node.path("positionDesc").asText());

        FrameLayout photoFrame = holder.itemView.findViewById(R.id.photo_frame);
        LayoutInflater inflater = context.getLayoutInflater();
        // The frame is emptied and a fresh photo view inflated on every bind, so a recycled card
        // never keeps the previous person's photo. A photo that arrives late is written into the
        // view it was requested for, which is detached if the card has been rebound meanwhile.
        photoFrame.removeAllViews();
        final View photoView = inflater.inflate(R.layout.photo_view, photoFrame, false);
        photoFrame.addView(photoView);
        GeneralUtils.getEmpPhoto(context, node.path("id").asText(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object photo, boolean success) {
                // On failure the view keeps whatever the photo_view layout shows.
                if (success) {
                    ((ImageView) photoView.findViewById(R.id.image_photo)).setImageBitmap((Bitmap) photo);
                }
            }
        });
    }
}
