/*
 * Lists the attachments of one form in a three-column grid and lets the user delete one or add a
 * photo. An index equal to dataList.size() starts the add path: permissions are checked or
 * requested, a PhotoActionDialogFragment is shown with a new target path held in mPhotoFile, and
 * the camera or gallery result is moved into that file. The file then goes through the cropper,
 * the cropped copy is written over it, and it is uploaded. Any smaller index sends that attachment
 * to removeAttachment. A successful add or delete calls refreshData, which reloads dataList from
 * the backend and rebuilds the grid; mPhotoFile is the state shared across these steps and
 * survives recreation through the saved instance state.
 */
package com.rs.eservice.mobile.epmandroid;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rs.eservice.mobile.epmandroid.util.PictureUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the dialog listener so the camera and gallery intents chosen in
 * PhotoActionDialogFragment are started from this fragment and their results come back to its
 * onActivityResult.
 */
public class SupportDocFragment extends BaseListFragment
        implements PhotoActionDialogFragment.PhotoActionDialogListener {

    /**
     * The cropper is started against the fragment found in this container, so its result reaches
     * this fragment's onActivityResult when this fragment fills the container.
     */
    public final int fragment_container_id = R.id.main_fragment_container;

    private static final String TAG = "SupportDocFragment";

    /**
     * Form whose attachments are listed and uploaded; read from the ARG_ID argument in
     * onCreateView, so it holds zero until the view is created.
     */
    private int formId;
    private String imageType;

    /**
     * Target file for the whole add path: set in launchPhotoAction, handed to the photo dialog as
     * the capture path, filled by the gallery copy, overwritten by the cropped copy, then uploaded
     * by savePhotoFile.
     */
    private File mPhotoFile;

    /**
     * One dialog field shared by every request: showProgress receives the current dialog and its
     * result replaces it, and each callback dismisses it.
     */
    private ProgressDialog progressDialog;

    private static final String DIALOG_PHOTO_ACTION = "DialogPhotoAction";

    /**
     * Builds the fragment through the base newInstance with the generic list layout and the
     * support-doc adapter given by class name, then adds the form id as ARG_ID; the base call must
     * already have created the arguments bundle, since getArguments() is used directly.
     */
    public static SupportDocFragment newInstance(int formId) {
        SupportDocFragment fragment = newInstance(
                R.layout.fragment_generic_list,
                R.id.generic_list_recycler_view,
                R.layout.widget_supportdoc_item,
                R.id.main_fragment_container,
                "com.rs.eservice.mobile.epmandroid.SupportDocRecyclerViewAdapter",
                null,
                0,
                SupportDocFragment.class
                );
        fragment.getArguments().putInt("ARG_ID", formId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The camera or gallery may be in front while this screen is recreated; its result needs
        // the same file.
        if (savedInstanceState != null && savedInstanceState.getString("ARG_TEMP_PHOTO_PATH") != null) {
            mPhotoFile = new File(savedInstanceState.getString("ARG_TEMP_PHOTO_PATH"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPhotoFile != null) {
            // Only the path is saved; the file stays where it is, so onCreate can point mPhotoFile
            // at it again after recreation.
            outState.putString("ARG_TEMP_PHOTO_PATH", mPhotoFile.getAbsolutePath());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // Read before refreshData, which sends formId with its request.
        formId = getArguments().getInt("ARG_ID");
        // The request is asynchronous; the grid is built only when the answer arrives.
        refreshData();

        imageType = "epm";
        return result;
    }

    @Override
    void refreshData() {

        // Always asks for the "epm" attachments of formId; a successful answer replaces dataList
        // and the grid is set up again on the current view.
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"Processing");

        BackendService.getAttachments("epm", formId, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                progressDialog.dismiss();

                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // The whole list is replaced, so the indexes later passed to onItemSelected
                    // refer to this array.
                    dataList = (ArrayNode) response.body().path("data");
                    setupRecyclerView(getView());
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {

                progressDialog.dismiss();

                String msg = getActivity().getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(),
                        msg,
                        call,
                        t);
            }
        });
    }




    /**
     * show the attachments in a grid of three columns
     */
    @Override
    public void setupRecyclerView(View view) {
        super.setupRecyclerView(view);
        // Three columns, each cell spaced by GridSpaceItemDecoration with the value 5. Each refresh
        // calls this again on the same view, which keeps its one decoration.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new GridSpaceItemDecoration(getContext(), 5));
        }
    }

    /**
     * Builds the upload name from the signed-in user's staffId and a millisecond timestamp, e.g.
     * staffId E1 gives "E1-MobileUpload-" followed by the 17 digits of yyyyMMddHHmmssSSS and
     * ".png", so two picks in the same millisecond would share a name.
     */
    private String getSupportDocFileName(EserviceApplication myApp)  {
        String empid = myApp.getMe().path("staffId").textValue();
        return empid+"-MobileUpload-"+GeneralUtils.getCurrentTimeString("yyyyMMddHHmmssSSS")+".png";
    }

    @Override
    public void onItemSelected(int index) {


        // An index equal to dataList.size() lies one past the last attachment and means add; any
        // smaller index deletes that attachment without asking.
        if (index == dataList.size()) {
            // Launch photo action, set launchPhotoActionFlag to true if user approve permission
            checkPermissionAndLaunchPhotoAction();
            return;
        }


        // The selected attachment node itself, wrapped by getStandardJsonBody, is the whole remove
        // request.
        JsonNode requestBody = GeneralUtils.getStandardJsonBody(dataList.get(index));

        /* on item selected, remove the attachment */
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,"processing");
        BackendService.removeAttachment(requestBody, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                progressDialog.dismiss();

                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());
                } else {
                    // Reloading after the delete keeps dataList and the grid in step with the
                    // server, so indexes stay valid.
                    refreshData();
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {

                progressDialog.dismiss();

                String msg = getActivity().getResources().getString(R.string.error_get_user_info);
                GeneralUtils.onHTTPError(TAG, getActivity(),
                        msg,
                        call,
                        t);
            }
        });

    }



    /**
     * Set when the permissions are granted; the photo action is launched on resume
     */
    private boolean launchPhotoActionFlag = false;

    @Override
    public void onResume() {
        super.onResume();
        // The photo dialog is shown from onResume and not from the permission callback; clearing
        // the flag after the launch stops a later resume from showing it again.
        if (launchPhotoActionFlag) {
            launchPhotoAction();
            launchPhotoActionFlag = false;
        }
    }

    /**
     * Picks a new file under the app's external Pictures directory on each launch and passes its
     * path and the container id to the dialog; mPhotoFile must be set here because
     * onActivityResult crops and uploads that same file.
     */
    private void launchPhotoAction() {

        FragmentManager fm = getFragmentManager();
        PhotoActionDialogFragment dialog = new PhotoActionDialogFragment();
        Bundle args = new Bundle();

        File photoDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        String fileName = getSupportDocFileName(getMyApp());
        mPhotoFile = new File(photoDir, fileName);
        args.putString("ARG_TEMP_PHOTO_PATH", mPhotoFile.getAbsolutePath());
        args.putInt("ARG_FRAGMENT_VIEWID", R.id.main_fragment_container);
        dialog.setArguments(args);
        dialog.show(fm, DIALOG_PHOTO_ACTION);
    }

    private static final int REQUESTCODE_EXTERNAL_STORAGE = 1000;

    /**
     * Launches at once only when all three permissions are held; if any one is missing, all three
     * are requested and onRequestPermissionsResult decides.
     */
    private void checkPermissionAndLaunchPhotoAction() {

        if ( (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) ) {

            launchPhotoAction();

        }  else {

            requestPermissions(new String[]
                    {
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA
                    }, REQUESTCODE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // Only this fragment's own request code is handled; other codes are ignored.
        if (requestCode == REQUESTCODE_EXTERNAL_STORAGE) {

            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    && (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {

                // Only sets the flag; onResume runs again once the permission prompt closes and
                // shows the photo dialog then.
                launchPhotoActionFlag = true;

            } else {

                Log.e("SupportDocFragment", "cannot launch photo action");
                // A denial of any of the three permissions, or an empty result, ends the add path
                // with this message.
                GeneralUtils.showSimpleDialog(getActivity(), "Cannot add attachment without granting the permission");
            }

        }
    }

    /**
     * Started from the fragment, not the activity, so the result comes back here with the dialog's
     * request code.
     */
    @Override
    public void onCameraClicked(Intent captureIntent, int requestCode) {

        startActivityForResult(captureIntent, requestCode);
    }

    @Override
    public void onGalleryClicked(Intent intentFromGallery, int requestCode) {
        startActivityForResult(intentFromGallery, requestCode);
    }

    /**
     * Opens the cropper on the file's URI with guidelines shown, no initial window padding and a
     * 7:10 aspect ratio.
     */
    private void launchCropView(File photoFile) {
        Uri photoURI = Uri.fromFile(photoFile);
        CropImage.activity(photoURI)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0)
                .setFixAspectRatio(false)
                .setAspectRatio(7, 10)
                .start(getContext(), getFragmentManager().findFragmentById(fragment_container_id));

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // A cancelled or failed camera, gallery or crop result is dropped, and mPhotoFile is left
        // as it was.
        if (resultCode != Activity.RESULT_OK)
            return;

        File pictureFile = null;

        switch (requestCode) {

            // camera
            case PhotoActionDialogFragment.REQUEST_PHOTO:
                // The capture path given to the dialog was mPhotoFile, so that file goes straight
                // to the cropper.
                launchCropView(mPhotoFile);
                break;

            // gallery
            case PhotoActionDialogFragment.REQUEST_GALLERY:

                if (intent == null || intent.getData() == null)
                    return;

                Uri photoUri = intent.getData();

                // The picked gallery item is resolved to a file and copied into mPhotoFile, so the
                // cropper and the upload work on the same file as in the camera path.
                pictureFile = PictureUtils.getImageFileFromUri(photoUri, getActivity());
                Log.d(TAG, "Image from gallery absolute path: " + pictureFile.getAbsolutePath());

                try {
                    GeneralUtils.copyFile(pictureFile, mPhotoFile);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e(TAG,ex.getMessage());
                    // Without the copy there is nothing to crop.
                    GeneralUtils.showSimpleDialog(getActivity(), getMyApp().langresources.get("epayslip.message.common.0002"));
                    return;
                }
                launchCropView(mPhotoFile);
                break;

            /*
             CROP_IMAGE_ACTIVITY_REQUEST_CODE: We don't have to check again
             because on RESULT_OK
             */
            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                // now process the cropped image
                CropImage.ActivityResult croppingResult = CropImage.getActivityResult(intent);
                // The cropper writes to its own output URI; copying that file over mPhotoFile
                // makes the uploaded file the cropped image.
                pictureFile = new File(croppingResult.getUri().getPath());
                Log.d(TAG, "Cropped Image absolute path: " + pictureFile.getAbsolutePath());

                try {
                    GeneralUtils.copyFile(pictureFile, mPhotoFile);
                    // The upload runs only if the copy succeeds; an IOException skips it and is
                    // told to the user.
                    savePhotoFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    Log.e(TAG,ex.getMessage());
                    GeneralUtils.showSimpleDialog(getActivity(), getMyApp().langresources.get("epayslip.message.common.0002"));
                }
                break;

        }
    }


    /**
     * Uploads mPhotoFile to the "epm" attachments of formId. Success is judged by a filename on
     * the first element of the response's data array; without one, the body goes to
     * parseResponseJson.
     */
    private void savePhotoFile() {

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog,getMyApp().langresources.get("common.processingMessage"));

        BackendService.saveAttachment("epm", formId, mPhotoFile, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                progressDialog.dismiss();

                if (!response.isSuccessful()) {
                    GeneralUtils.handleErrorBody(call, response, getActivity());

                } else {

                    JsonNode node = response.body();
                    JsonNode document = node.path("data").path(0);
                    // The path chain never yields null, so a missing data field or an empty array
                    // gives a missing node and takes the else branch.
                    if (!document.path("filename").isMissingNode()) {

                        Toast.makeText(getActivity(), getMyApp().langresources.get("epayslip.message.common.0003"),
                                Toast.LENGTH_LONG).show();

                        ((ObjectNode)document).put("filename",document.path("filename").textValue());
                        ((ObjectNode)document).put("pathInServer",document.path("guid").textValue());
                        ((ObjectNode)document).put("pathInClient",mPhotoFile.getAbsolutePath());
                        ((ObjectNode)document).put("uploadUserId",getMyApp().getMe().path("staffId").textValue());

                        // Reloads from the server so the new attachment shows in the grid.
                        refreshData();

                    } else {
                        GeneralUtils.parseResponseJson(response,response.body(),getActivity(),call);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {

                progressDialog.dismiss();

                GeneralUtils.onHTTPError(TAG, getActivity(),
                        getMyApp().langresources.get("epayslip.message.common.0002"),
                        call,
                        t);
            }
        });
    }
}
