/*
 * Shows a fixed about screen: it inflates the about layout and fills its summary and detail text
 * views with two built-in HTML strings, rendered as styled text.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class AboutFragment extends Fragment {


    /**
     * These strings go through Html.fromHtml, so a literal ampersand must be written as &amp; and
     * inline tags become styled spans.
     */
    private String summary_text = "<p><em>Review, Objective Setting &amp; Capabilities, Applause, Development</em></p>";
    /**
     * The underlined bold capitals pick out the first letter of each of the four activities named
     * in the summary line.
     */
    private String detail_text = "<p>START TO TAKE CHARGE OF YOUR FUTURE!</p>" + "<p>A tool to facilitate discussion between your manager and yourself on <u><strong>R</strong></u><strong>eviewing current level of capabilities </strong>in supporting your <u><strong>O</strong></u><strong>bjectives, </strong><u><strong>A</strong></u><strong>pplauding your achievements </strong>and <strong>planning for your </strong><u><strong>D</strong></u><strong>evelopment</strong>.</p>";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; attaching it here as well would add it twice.
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        ((TextView) view.findViewById(R.id.asw_road_summary_text)).setText(Html.fromHtml(summary_text));
        ((TextView) view.findViewById(R.id.asw_road_detail_text)).setText(Html.fromHtml(detail_text));

        return view;
    }
}
