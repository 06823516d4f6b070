/*
 * Builds a profile header with a display name and a position line, and places a PhotoFragment in
 * R.id.photo_frame. When a staff JSON string is passed, it shows that employee and embeds a
 * view-only employee photo. Without one, it shows the signed-in user from myApp.getMe(), uses a
 * localized instruction as the position line, and embeds an editable portrait photo. In both cases
 * the staff id from the JSON goes to PhotoFragment.
 */
package com.rs.eservice.mobile.epmandroid;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;

public class PortraitFragment extends Fragment {
    public static final String ARG_STAFF_JSON="staff_JSON";

    private static final String TAG = "PortraitFragment";
    private EserviceApplication myApp;

    /**
     * Stored with putSerializable and read back with getString, which works because the value is a
     * String.
     */
    public static PortraitFragment newInstance(String staffJson) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_STAFF_JSON, staffJson);
        PortraitFragment fragment = new PortraitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.portrait_view, container, false);

        String staffJson = null;
        // Arguments may be absent. That case is treated like no staff JSON, so the signed-in
        // user's own portrait is shown.
        if (getArguments()!=null) {
            staffJson = getArguments().getString(ARG_STAFF_JSON);
        }

        myApp = (EserviceApplication) getActivity().getApplication();

        String displayName, position, photoTypeToUpdate;
        JsonNode staffToUpdate;

        if (staffJson != null){
            //for employee selected from employee list
            staffToUpdate = GeneralUtils.jsonFromString(staffJson);
            displayName = staffToUpdate.path("displayName").asText();
            // Jackson's path and asText return an empty string for missing fields, so absent names
            // give blank text instead of an exception.
            position = staffToUpdate.path("position").path("name").asText();
            photoTypeToUpdate  = PhotoFragment.TYPE_EMPLOYEE_PHOTO;

        } else {
            staffToUpdate = myApp.getMe();
            displayName = staffToUpdate.path("displayName").asText();
            // The position line is replaced by an instruction text, because the user can change
            // their own portrait.
            position = myApp.langresources.get("epm2.employee.instruction");
            photoTypeToUpdate  = PhotoFragment.TYPE_PORTRAIT_PHOTO;
        }

        // commit only schedules the replace. PhotoFragment and PhotoActionFragment later find the
        // fragment by R.id.photo_frame in this same manager.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.photo_frame,
                PhotoFragment.newInstance(photoTypeToUpdate, staffToUpdate.path("id").asText()));
        ft.commit();

        TextView userDisplayName = (TextView) v.findViewById(R.id.user_displayname);
        userDisplayName.setText(displayName);

        TextView userPosition = (TextView) v.findViewById(R.id.user_position);
        // Parsed as HTML, so markup in the position or instruction text is rendered.
        userPosition.setText(Html.fromHtml(position));

        return v;
    }
}
