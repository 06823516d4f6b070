/*
 * Shows a rating as six star images with text labels and an NA label. The arguments carry the
 * rating, the display-only flag and the scheme JSON. onCreateView restores them, paints through
 * setRating and, when editable, wires each text label to setRatingAtContainer, which toggles the
 * stored rating and repaints. The scheme drives both the label texts, through getRatingLabels, and
 * the info dialog. The chosen star's drawable name is built from its label.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class RatingStarFragment extends BaseFragment {

    private static String TAG = "RatingStarFragment";
    public static String ARG_RATING = "ARG_RATING";
    public static String ARG_DISPLAY_ONLY = "ARG_DISPLAY_ONLY";
    public static String ARG_RATINGSCHEME = "ARG_RATINGSCHEME";

    private ViewGroup ratingStarContainer;

    // Params
    private String rating;
    private boolean displayOnly;
    private JsonNode ratingScheme;

    private AlertDialog dialog;

    public RatingStarFragment() {
    }

    public static RatingStarFragment newInstance(String rating, boolean displayOnly, JsonNode ratingScheme) {
        Bundle args = new Bundle();
        args.putString(ARG_RATING, rating);
        // Stored as JSON text and parsed back in onCreateView; ratingScheme must not be null
        // because toString is called on it.
        args.putString(ARG_RATINGSCHEME, ratingScheme.toString());
        args.putBoolean(ARG_DISPLAY_ONLY, displayOnly);

        return BaseFragment.newInstance(args, RatingStarFragment.class);
    }

    @Override
    void refreshData() {

    }

    @Override
    void updateLabels() {

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = layoutInflater.inflate(R.layout.widget_rating_star_straight_with_info, container, false);

        ratingStarContainer = (ViewGroup) view.findViewById(R.id.container_rating_stars);

        // Get rating and ratingScheme
        rating = getArguments().getString(ARG_RATING);
        ratingScheme = GeneralUtils.jsonFromString(getArguments().getString(ARG_RATINGSCHEME));
        // A missing flag defaults to true, so the stars are read-only unless told otherwise.
        displayOnly = getArguments().getBoolean(ARG_DISPLAY_ONLY, true);

        setRating(getActivity(), ratingStarContainer, rating, this.ratingScheme);

        if (! displayOnly) {
            // Clicks are taken on the text labels rating_star_textview_1 to 6, not on the star
            // images.
            for (int i =1; i<= 6; i++) {
                String ratingStarTextViewName = "rating_star_textview_" + i;
                final String ratingCaptured = String.valueOf(i);

                int textViewID = GeneralUtils.getResourceId(getActivity(), ratingStarTextViewName, "id");
                View rating_star_textview = ratingStarContainer.findViewById(textViewID);
                rating_star_textview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setRatingAtContainer(ratingCaptured, ratingStarContainer, ratingScheme);
                    }
                });
            }

            ratingStarContainer.findViewById(R.id.rating_star_textview_na).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRatingAtContainer("NA", ratingStarContainer, ratingScheme);
                }
            });

        }

        // Prepare Dialog
        dialog = GeneralUtils.getRatingInfoDialog(getActivity(), getLayoutInflater(), this.ratingScheme);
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
     * Ignored unless isEditable is true. Picking a new value stores and paints it; picking the
     * stored value again clears it to null, so every star shows empty. The scheme is passed
     * through so the labels and drawables can be rebuilt.
     */
    private void setRatingAtContainer(String rating, View v, JsonNode ratingScheme) {
        if (! isEditable()) {
            return;
        }
        if (!StringUtils.equals(this.rating, rating)) {
            this.rating = rating;
            setRating(getActivity(), v, rating, ratingScheme);
        }
        else {
            this.rating = null;
            setRating(getActivity(), v, null, ratingScheme);
        }
    }

    /**
     * Every star starts as ic_star_empty, and only the one matching rating gets a drawable named
     * after its label. Labels are rewritten on every call, and the NA label is recoloured at the
     * end.
     */
    public static void setRating(Activity activity, View view, String rating, JsonNode ratingScheme) {
        // Index i - 1 reads the label for star i, so the list needs at least six entries.
        List<String> ratingLabels = getRatingLabels(ratingScheme);
        for (int i = 1; i <= 6; i++) {
            int ratingResid = R.drawable.ic_star_empty; // Default to empty (non-rated)
            if (String.valueOf(i).equals(rating)) {
                // The label is lower-cased and its dots removed to form the drawable name. With
                // default labels, rating "3" gives ic_star_rating_3; a scheme label "3.Good"
                // becomes "3good", giving ic_star_rating_3good.
                ratingResid = getRatingResid(activity, StringUtils.remove(StringUtils.lowerCase(ratingLabels.get(i - 1)), "."));
            }

            int resID = GeneralUtils.getResourceId(activity, "rating_star_" + i, "id");
            ImageView imageRatingView = (ImageView)(view.findViewById(resID));
            imageRatingView.setImageResource(ratingResid);

            // Label for this rating, smaller text for longer labels
            int tvResID = GeneralUtils.getResourceId(activity, "rating_star_textview_" + i, "id");
            TextView ratingTextView = (TextView)(view.findViewById(tvResID));
            ratingTextView.setText(ratingLabels.get(i-1));
            // Single-character labels keep the layout's size, while longer ones shrink with
            // position: 9sp for star 1 down to 4sp for star 6.
            if (ratingLabels.get(i-1).length() > 1) {
                ratingTextView.setTextSize(10 - i);
            }

        }

        // Here the colours apply only to the NA label; the numbered labels keep their text colour.
        int colorUnselect = activity.getResources().getColor(R.color.rating_unselected);
        int colorSelect = activity.getResources().getColor(R.color.rating_selected);

        // Handle NA
        if (StringUtils.equals(rating, "NA")) {
            TextView tvRatingNA = (TextView) view.findViewById(R.id.rating_star_textview_na);
            tvRatingNA.setTextColor(colorSelect);
        }
        else {
            TextView tvRatingNA = (TextView) view.findViewById(R.id.rating_star_textview_na);
            tvRatingNA.setTextColor(colorUnselect);
        }
    }

    private static int getRatingResid(Activity activity, String rating) {
        String resourceName = "ic_star_rating_" + rating;
        return GeneralUtils.getResourceId(activity, resourceName, "drawable");
    }

    /**
     * Holds the initial argument, then a tapped value, "NA", or null after a toggle-off.
     */
    public String getRating() {
        return this.rating;
    }

    /**
     * When useScoreLabel is true, adds one "score.label" entry per element of listOfScores, in
     * order; for example score 1 with label "Poor" gives "1.Poor". A missing listOfScores then
     * yields an empty list. With a null scheme or the flag false, the labels are plain "1" to "6".
     */
    private static List<String> getRatingLabels(JsonNode ratingScheme) {
        List<String> ratingLabels = new ArrayList<String>();
        if (ratingScheme != null && ratingScheme.path("useScoreLabel").asBoolean()) {
            for (JsonNode n : ratingScheme.path("listOfScores")) {
                ratingLabels.add(n.path("score").asText() + "." + n.path("label").asText());
            }
        }
        else {
            for (int i =1; i<= 6; i++) {
                ratingLabels.add(String.valueOf(i));
            }
        }
        return ratingLabels;
    }
}
