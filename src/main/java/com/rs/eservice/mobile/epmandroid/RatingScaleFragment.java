/*
 * Shows a rating as six numbered labels plus an NA label, colouring the chosen label with the
 * selected colour and the others with the unselected colour. newInstance packs the rating, the
 * display-only flag and the scheme JSON into the arguments. onCreateView reads them back, paints
 * the first state through setRating and, unless display-only, wires each label to
 * setRatingAtContainer, which toggles the stored rating and repaints. The scheme is used only for
 * the info dialog, and getRating hands the current choice to the host.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

public class RatingScaleFragment extends BaseFragment {

    private static String TAG = "RatingScaleFragment";
    public static String ARG_RATING = "ARG_RATING";
    public static String ARG_DISPLAY_ONLY = "ARG_DISPLAY_ONLY";
    public static String ARG_RATINGSCHEME = "ARG_RATINGSCHEME";

    private ViewGroup ratingScaleContainer;

    // Params
    private String rating;
    private boolean displayOnly;
    private JsonNode ratingScheme;

    private AlertDialog dialog;

    public RatingScaleFragment() {
    }

    /* There can be two cases for a RatingScaleFragment.
    1) Display Only -> Only display rating
    2) Choose rating.
     */
    public static RatingScaleFragment newInstance(String rating, boolean displayOnly, JsonNode ratingScheme) {
        // The scheme is stored as its JSON text and parsed back in onCreateView; calling toString
        // means ratingScheme must not be null here.
        Bundle args = new Bundle();
        args.putString(ARG_RATING, rating);
        args.putString(ARG_RATINGSCHEME, ratingScheme.toString());
        args.putBoolean(ARG_DISPLAY_ONLY, displayOnly);

        // Create new instance
        return BaseFragment.newInstance(args, RatingScaleFragment.class);
    }

    @Override
    void refreshData() {

    }

    @Override
    void updateLabels() {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.widget_rating_scale, container, false);

        ratingScaleContainer = view.findViewById(R.id.container_rating_scale);

        // Get rating and ratingScheme
        rating = getArguments().getString(ARG_RATING);
        ratingScheme = GeneralUtils.jsonFromString(getArguments().getString(ARG_RATINGSCHEME));
        // A missing flag defaults to true, so the widget is read-only unless the argument says
        // otherwise.
        displayOnly = getArguments().getBoolean(ARG_DISPLAY_ONLY, true);

        setRating(getActivity(), ratingScaleContainer, rating);

        if (! displayOnly) {
            // Ids rating_scale_1 to rating_scale_6 are looked up by name at run time, so the
            // layout must define all six.
            for (int i =1; i<= 6; i++) {
                String resourceName = "rating_scale_" + i;
                // A fresh final string per pass lets the listener for label 3 report "3"; the loop
                // counter cannot be captured by the anonymous class.
                final String ratingCaptured = String.valueOf(i);

                int resID = GeneralUtils.getResourceId(getActivity(), resourceName, "id");
                View rating_scale_textview = ratingScaleContainer.findViewById(resID);
                rating_scale_textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRatingAtContainer(ratingCaptured, ratingScaleContainer);
                    }
                });
            }

            ratingScaleContainer.findViewById(R.id.rating_scale_NA).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRatingAtContainer("NA", ratingScaleContainer);
                }
            });

        }

        // Prepare Dialog
        dialog = GeneralUtils.getRatingInfoDialog(getActivity(), getLayoutInflater(), ratingScheme);
        // Hook up Rating Info Button
        view.findViewById(R.id.action_show_rating_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show rating info dialog
                dialog.show();
            }
        });

        return view;
    }

    /**
     * Does nothing when isEditable is false. Tapping a different value selects it, and tapping the
     * current value again clears it. For example, with rating "4", tapping 4 gives null and
     * tapping 2 gives "2". StringUtils.equals also copes with a null current rating.
     */
    private void setRatingAtContainer(String rating, View v) {
        if (! isEditable()) {
            return;
        }
        if (!StringUtils.equals(this.rating, rating)) {
            this.rating = rating;
            setRating(getActivity(), v, rating);
        }
        else {
            this.rating = null;
            setRating(getActivity(), v, null);
        }
    }

    /**
     * Repaints from scratch: each numbered label gets the unselected colour unless its number
     * equals rating, and NA is coloured separately. A null rating or an unmatched one such as "7"
     * leaves all seven labels unselected. It uses only its arguments, so it can repaint any view
     * that holds these ids.
     */
    public static void setRating(Activity activity, View view, String rating) {
        int colorUnselect = activity.getResources().getColor(R.color.rating_unselected);
        int colorSelect = activity.getResources().getColor(R.color.rating_selected);

        for (int i = 1; i <= 6; i++) {

            int color = colorUnselect;
            if (String.valueOf(i).equals(rating)) {
                color = colorSelect;
            }

            int resID = GeneralUtils.getResourceId(activity, "rating_scale_" + i, "id");
            TextView tvRating = (TextView)(view.findViewById(resID));
            tvRating.setTextColor(color);
        }

        // Handle NA
        if ("NA".equals(rating)) {
            TextView tvRatingNA = (TextView) view.findViewById(R.id.rating_scale_NA);
            tvRatingNA.setTextColor(colorSelect);
        }
        else {
            TextView tvRatingNA = (TextView) view.findViewById(R.id.rating_scale_NA);
            tvRatingNA.setTextColor(colorUnselect);
        }
    }

    private static int getRatingResid(Activity activity, String rating) {
        String resourceName = "ic_star_rating_" + rating;
        return GeneralUtils.getResourceId(activity, resourceName, "drawable");
    }

    /**
     * Holds the argument value until the first tap, then "1" to "6", "NA", or null after a
     * toggle-off.
     */
    public String getRating() {
        return this.rating;
    }
}
