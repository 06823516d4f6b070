/*
 * Shows a year label with previous and next arrows and announces year changes. The year and a
 * display type come from the arguments. Each arrow click moves the year field by one, rewrites the
 * label and sends an app broadcast carrying the new year, so listeners outside this fragment can
 * react. The label text depends on the type: two types add the active form's status message, and
 * one adds a fixed phrase. dataChanged also rewrites the label.
 */
package com.rs.eservice.mobile.epmandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

public class YearControlFragment extends BaseFragment {
    private static String TAG = "YearControlFragment";
    private TextView yearLabel;
    private int year;
    private ImageView backwardImage;
    private ImageView forwardImage;
    private String type;

    public static YearControlFragment newInstance(int year, String type) {
        Bundle args = new Bundle();
        args.putInt("ARG_YEAR", year);
        args.putString("ARG_TYPE", type);

        return newInstance(args, YearControlFragment.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.widget_year_control, container, false);
        yearLabel = view.findViewById(R.id.widget_year_text);

        forwardImage = view.findViewById(R.id.widget_year_next);
        forwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pre-increment changes the field before the call, so updateTitle reads the new
                // year; for example, 2023 becomes 2024 in both the label and the broadcast.
                changeYear(++year);
            }
        });

         backwardImage = view.findViewById(R.id.widget_year_previous);
        backwardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeYear(--year);
            }
        });

        // Without ARG_YEAR, the current calendar year is used.
        year = getArguments().getInt("ARG_YEAR", Calendar.getInstance().get(Calendar.YEAR));
        type = getArguments().getString("ARG_TYPE");
        updateTitle();

        return view;
    }

    @Override
    void refreshData() {

    }

    @Override
    void updateLabels() {

    }

    private void updateTitle() {
        // A type that matches none of the cases leaves the label unchanged.
        switch (type) {
            case "TYPE_SELF":
                // The status text is a message looked up under epm.form.status plus the active
                // form's state field.
                yearLabel.setText(String.valueOf(year) + "(" + getMsg("epm.form.status." + getActiveForm().path("state").asText()) + ")");
                break;
            case "TYPE_TEAMCOMMENT":
                yearLabel.setText(String.valueOf(year) + " Comments from you");
                break;
            case "TYPE_APPRAISEE":
                yearLabel.setText(String.valueOf(year) + "(" + getMsg("epm.form.status." + getActiveForm().path("state").asText()) + ")");
                break;
        }
    }

    private void changeYear(int year) {
        updateTitle();

        // Receivers filter on this action string, and the year goes under ARG_YEAR, the same key
        // the arguments use.
        Intent intent = new Intent("com.rs.eservicemobileandroid.INTENT_YEAR_CHANGED");
        intent.putExtra("ARG_YEAR",year);
        getActivity().sendBroadcast(intent);
    }

    @Override
    protected void dataChanged() {
        super.dataChanged();
        updateTitle();
    }
}
