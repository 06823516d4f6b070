/*
 * Shows a two-item chooser, camera or gallery, with labels from the app's language resources. For
 * the chosen item it builds the Intent and passes it with a request code to a listener fragment,
 * without starting any activity itself. onAttach finds that listener by the view id in the
 * arguments. onCreateDialog turns the optional temp photo path argument into a File. The camera
 * choice only reaches the listener when that File exists and some activity can handle image
 * capture. The gallery choice always reaches it, and Cancel only dismisses.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class PhotoActionDialogFragment extends DialogFragment {
    public static final String TAG = "PhotoActionDialogFrag";
    public static final String ARG_FRAGMENT_VIEWID = "ARG_FRAGMENT_VIEWID";
    public static final String ARG_TEMP_PHOTO_PATH = "ARG_TEMP_PHOTO_PATH";
    public static final String ARG_IMAGETYPE = "ARG_IMAGETYPE";

    /**
     * The listener gets these request codes with the Intent and can use them to tell camera and
     * gallery results apart when they come back.
     */
    public static final int REQUEST_GALLERY = 1;
    public static final int REQUEST_PHOTO = 2;

    /**
     * Stays null when no ARG_TEMP_PHOTO_PATH was passed, and then the camera item does nothing.
     */
    private File mPhotoFile;

    public interface PhotoActionDialogListener {
        void onCameraClicked(Intent intent, int requestCode);
        void onGalleryClicked(Intent intent, int requestCode);
    }
    /**
     * Set in onAttach, which the framework calls before onCreateDialog, so it is already assigned
     * when a list item can be tapped.
     */
    PhotoActionDialogListener actionListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        FragmentManager fragmentManager = getFragmentManager();
        // The caller must put ARG_FRAGMENT_VIEWID in the arguments. getInt returns 0 when the key
        // is absent.
        int viewId = getArguments().getInt(ARG_FRAGMENT_VIEWID);
        // The fragment in that container must implement PhotoActionDialogListener, or this cast
        // throws ClassCastException. If no fragment is found there, the listener is null.
        actionListener = (PhotoActionDialogListener) fragmentManager.findFragmentById(viewId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EserviceApplication myApp = (EserviceApplication) getActivity().getApplication();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final CharSequence[] items = {myApp.langresources.get("mobile.common.label.newFromCamera"),
                myApp.langresources.get("mobile.common.label.newFromGallery")};

        String photoFilePath = getArguments().getString(ARG_TEMP_PHOTO_PATH);
        // Without a path, mPhotoFile keeps its earlier value, which is null on a fresh instance.
        if (photoFilePath != null)
            mPhotoFile = new File(photoFilePath);

        builder.setTitle(myApp.langresources.get("mobile.common.label.choosePhotoSource"))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which){
                            case 0:
                                // Camera
                                PackageManager packageManager = getActivity().getPackageManager();
                                Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Both conditions must hold. With no output file or no camera app,
                                // the tap only closes the dialog.
                                boolean canTakePhoto = mPhotoFile != null &&
                                        captureImage.resolveActivity(packageManager) != null;
                                if (canTakePhoto)
                                {
                                    // Uses the package name as the FileProvider authority, so a
                                    // provider must be declared under that authority or this call
                                    // throws.
                                    Uri uri = FileProvider.getUriForFile(getActivity(),
                                            getActivity().getPackageName(), mPhotoFile);
                                    // EXTRA_OUTPUT makes the camera write the full image into
                                    // mPhotoFile instead of returning a thumbnail.
                                    captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                                    actionListener.onCameraClicked(captureImage, REQUEST_PHOTO);
                                }
                                break;
                            case 1:
                                // Gallery
                                Intent pickImage = new Intent(Intent.ACTION_PICK,
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                // Starting the pick activity, and handling its result, are left to
                                // the listener.
                                actionListener.onGalleryClicked(pickImage, REQUEST_GALLERY);
                                break;
                        }
                    }
                }).setNegativeButton(myApp.langresources.get("common.button.cancel"), new DialogInterface.OnClickListener() {
            // Empty on purpose: pressing the negative button dismisses the dialog by itself.
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
