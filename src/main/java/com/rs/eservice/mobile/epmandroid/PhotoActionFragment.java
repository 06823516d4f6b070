/*
 * Shows the same camera-or-gallery chooser but builds no Intents. It only reports which item was
 * tapped to the fragment in R.id.photo_frame, and passes itself along. The listener then builds
 * the Intents, starts the activities and handles the results. The list has two items, so
 * onEditClicked is never called from here.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class PhotoActionFragment extends DialogFragment {

    /**
     * Each callback gets the dialog instance, so the implementer can refer to the dialog that
     * raised it.
     */
    public interface PhotoActionListener {
        void onEditClicked(DialogFragment photoActionFragment);  //for changing image in portrait update
        void onCameraClicked(DialogFragment photoActionFragment);
        void onGalleryClicked(DialogFragment photoActionFragment);
    }

    PhotoActionListener actionListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        FragmentManager fragmentManager = getFragmentManager();
        // Looks up the listener by the fixed R.id.photo_frame container. The fragment there must
        // implement PhotoActionListener, and PortraitFragment places a PhotoFragment in that
        // container.
        actionListener = (PhotoActionListener) fragmentManager.findFragmentById(R.id.photo_frame);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EserviceApplication myApp = (EserviceApplication) getActivity().getApplication();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final CharSequence[] items = {myApp.langresources.get("mobile.common.label.newFromCamera"),
                myApp.langresources.get("mobile.common.label.newFromGallery")};
        builder.setTitle(myApp.langresources.get("mobile.common.label.choosePhotoSource"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which){
                            case 0:
                                // Index 0 matches the first item, the camera label.
                                actionListener.onCameraClicked(PhotoActionFragment.this);
                                break;
                            case 1:
                                // Index 1 matches the gallery label. There are no other indexes,
                                // because items has two entries.
                                actionListener.onGalleryClicked(PhotoActionFragment.this);
                                break;
                        }
                    }
                }).setNegativeButton(myApp.langresources.get("common.button.cancel"), new DialogInterface.OnClickListener() {
            // Empty: dismissing is done by the dialog itself.
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
