/*
 * Binds one row of an appraisee list: the employee's name and position, a photo fetched
 * asynchronously, a label with the form year and overall rating, and rating stars. The base
 * adapter's bind runs first, and then the row views are filled from the dataList entry at that
 * position. The rating-info action is hidden on every row.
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

public class AppraiseeViewRecyclerAdapter extends SimpleRecyclerAdapter {
    private static String TAG = "AppraiseeViewRecyclerAdapter";

    public AppraiseeViewRecyclerAdapter(ArrayNode myDataset, int rowResourceId, Activity context, SimpleListListener listener) {
        super(myDataset, rowResourceId, context, listener);
    }


    @Override
    public void onBindViewHolder(SimpleRecyclerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        JsonNode dataNode = dataList.get(position);


        ((TextView) holder.itemView.findViewById(R.id.user_displayname)).setText(dataNode.path("user").path("displayName").textValue());
        ((TextView) holder.itemView.findViewById(R.id.user_position)).setText(dataNode.path("user").path("position").path("name").textValue());

        final FrameLayout photoLayout = (FrameLayout) holder.itemView.findViewById(R.id.photo_frame);

        // recycled rows already hold a photo view from an earlier bind
        photoLayout.removeAllViews();
        // Inflated without attaching, so photoView is this bind's own view and not the reused frame.
        final View photoView = context.getLayoutInflater().inflate(R.layout.photo_view, photoLayout, false);
        photoLayout.addView(photoView);


        // The callback holds this bind's photoView. If the row is rebound before the photo
        // arrives, the late bitmap goes into the detached old view and not the row's new one.
        GeneralUtils.getEmpPhoto(context, dataNode.path("user").path("id").asText(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object photo, boolean success) {
                // A failed fetch leaves the photo view as inflated.
                if(success){
                    ((ImageView) photoView.findViewById(R.id.image_photo)).setImageBitmap((Bitmap) photo);
                }
            }
        });

        ((TextView) holder.itemView.findViewById(R.id.employee_card_rating_desc)).setText(dataNode.path("appraisalForm").path("year").asText() + " Overall Rating");

        String overallRating = dataNode.path("appraisalForm").path("overallRating").asText();
        JsonNode ratingScheme = dataNode.path("appraisalForm").path("overallRatingScheme");
        // The rating is passed as text, together with its scheme node, and the star view is filled
        // from them.
        RatingStarFragment.setRating(context, holder.itemView.findViewById(R.id.employee_card_rating_star), overallRating, ratingScheme);

        // Hidden on each bind, so a recycled row never shows the info action.
        holder.itemView.findViewById(R.id.action_show_rating_info).setVisibility(View.GONE);

    }

}
