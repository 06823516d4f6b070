/*
 * Shows and changes one photo kept as a file in the app's external Pictures directory. The file
 * name and behaviour depend on the image type: portrait, employee or support document. Tapping the
 * image, for every type except employee, checks permissions and then opens PhotoActionFragment.
 * Its callbacks start the camera or the gallery, and their results pass through onActivityResult
 * into a crop activity and then an upload through BackendService.savePhoto. mPhotoFile is the
 * shared hand-off: the camera writes it, a gallery pick is copied into it, the crop reads it, the
 * cropped copy replaces it, it is uploaded and then shown again.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rs.eservice.mobile.epmandroid.util.PictureUtils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PhotoFragment extends Fragment implements PhotoActionFragment.PhotoActionListener {
    /**
     * Key under which newInstance stores the image type. The type selects the file name, the
     * placeholder, whether the image can be tapped and whether cropping keeps a fixed aspect
     * ratio.
     */
    public static final String ARG_IMAGE_TYPE = "ARG_IMAGE_TYPE";
    public static final String TYPE_PORTRAIT_PHOTO = "portrait_photo";
    public static final String TYPE_EMPLOYEE_PHOTO = "employee_photo";
    public static final String TYPE_SUPPORTDOC_PHOTO = "supportDoc_photo";

    private static final String TAG = "PhotoFragment";
    private static final String DIALOG_PHOTO_ACTION = "DialogPhotoAction";
    /**
     * Request codes for startActivityForResult from this fragment. REQUEST_PHOTO_ACTION is only
     * used as the dialog's target request code.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_PHOTO = 2;
    private static final int REQUEST_PHOTO_ACTION = 3;
    private static final int REQUESTCODE_EXTERNAL_STORAGE = 1000;

    private ImageView mPhotoView;
    /**
     * Assigned in onCreateView from externalFileDir and photoFileName. For support documents it is
     * reassigned to a fresh unique name after each crop.
     */
    private File mPhotoFile;
    private File externalFileDir;
    private String photoFileName = "";
    private EserviceApplication myApp;
    private ProgressDialog progressDialog;
    private String imageType, userId;

    /**
     * Set when all permissions are granted, and acted on and cleared in the next onResume.
     */
    private boolean launchPhotoActionFlag = false;

    /**
     * The type is stored with putSerializable but read back with getString. This works because the
     * value is a String.
     */
    public static PhotoFragment newInstance(String imageType, String userId) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_IMAGE_TYPE, imageType);
        args.putString("ARG_ID", userId);
        PhotoFragment fragment = new PhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.photo_view, container, false);
        myApp = (EserviceApplication)getActivity().getApplication();

        // A missing type becomes an empty string, so the String switch below does not throw
        // NullPointerException.
        imageType = (getArguments().getString(ARG_IMAGE_TYPE) !=null) ? getArguments().getString(ARG_IMAGE_TYPE) : "";
        userId = getArguments().getString("ARG_ID");

        mPhotoView = v.findViewById(R.id.image_photo);
        // An app-specific directory. The download, the camera output and the copies all go here.
        externalFileDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        switch (imageType) {
            case TYPE_SUPPORTDOC_PHOTO:
                // set placeholder dimensions & image
                mPhotoView.getLayoutParams().height = 400;
                mPhotoView.getLayoutParams().width = 300;
                mPhotoView.setImageResource(R.drawable.ic_add_photo);

                // A fixed temporary name that every support-document session reuses. Any leftover
                // file with this name is deleted below.
                photoFileName = "tempSupportDocPhotoFile";
                break;

            case TYPE_EMPLOYEE_PHOTO:
                // Named per employee id. The employee's photo is fetched through GeneralUtils and
                // shown only when the fetch succeeds.
                photoFileName = ("photo_" + userId);
                GeneralUtils.getEmpPhoto(getActivity(), userId, new GeneralUtils.GenericCallBack() {
                    @Override
                    public void onComplete(Object output, boolean isSuccess) {
                        if (isSuccess) {
                            mPhotoView.setImageBitmap((Bitmap)output);
                        }
                    }
                });
                break;

            case TYPE_PORTRAIT_PHOTO:
                //retrieve server photo & save locally
                photoFileName = myApp.getMe().path("staffId").textValue()  + ".png";
                if (!myApp.photoDownloaded) //check if photo downloaded already
                    getServerPhoto();
                break;
        }

        mPhotoFile = new File(externalFileDir, photoFileName);

        if (imageType.equals(TYPE_SUPPORTDOC_PHOTO)) {
            // Removes a previous temp file, so updatePhotoView keeps the placeholder instead of
            // showing an older document.
            if (mPhotoFile.isFile())
                mPhotoFile.delete();
        }

        Log.d(TAG, "Photo file path is: " + mPhotoFile.getAbsolutePath());

        // Employee photos are view-only here, so no click listener is attached.
        if (!(imageType.equals(TYPE_EMPLOYEE_PHOTO))){
            mPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkPermissionAndLaunchPhotoAction();
                }
            });
        }

        // Shows the local file at once if it already exists. Otherwise the layout or placeholder
        // image stays.
        updatePhotoView();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog is shown from onResume rather than from the permission callback, so the
        // fragment transaction is committed while the fragment is resumed.
        if (launchPhotoActionFlag) {
            launchPhotoAction();
            launchPhotoActionFlag = false;
        }
    }

    private void launchPhotoAction() {
        // launch photo action dialog fragment
        FragmentManager fm = getFragmentManager();

        // launch photo action fragment as a dialog
        PhotoActionFragment dialogPhotoAction = new PhotoActionFragment();
        // The dialog finds its listener through R.id.photo_frame rather than the target fragment,
        // so this fragment must be the one in that container.
        dialogPhotoAction.setTargetFragment(PhotoFragment.this, REQUEST_PHOTO_ACTION);
        dialogPhotoAction.show(fm, DIALOG_PHOTO_ACTION);
    }

    private void checkPermissionAndLaunchPhotoAction() {
        // All three permissions must be granted. Otherwise all three are requested and the answer
        // comes back in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            launchPhotoAction();
        } else {
            requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.CAMERA},
                    REQUESTCODE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUESTCODE_EXTERNAL_STORAGE:
                    // The indexes follow the request order: 0 is read storage, 1 is write storage,
                    // 2 is camera.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                            && grantResults[1] == PackageManager.PERMISSION_GRANTED
                            && grantResults[2] == PackageManager.PERMISSION_GRANTED){
                        launchPhotoActionFlag = true;
                    } else {
                        Log.e(TAG, "cannot launch photo action");
                        // Any denial leaves the flag false, so the chooser does not open.
                        GeneralUtils.showSimpleDialog(getActivity(), "Cannot change portrait without granting the permission");
                    }
        }
    }

    /**
     * Builds a unique attachment name. For example, id 42 and staffId "S01" give
     * "42-S01-MobileAttachment-" followed by a 17-digit yyyyMMddHHmmssSSS timestamp and ".png".
     */
    private String getSupportDocFileName(EserviceApplication myApp) {
        String timeNow = GeneralUtils.getCurrentTimeString("yyyyMMddHHmmssSSS");
        String userID = myApp.getMe().path("id").intValue() + "";
        String staffId = myApp.getMe().path("staffId").textValue();
        String fileName = userID + "-" + staffId + "-MobileAttachment-" + timeNow + ".png";
        return fileName;
    }

    /**
     * Downloads into externalFileDir under photoFileName, which is the same file mPhotoFile points
     * to, so updatePhotoView can show it afterwards. Only the portrait type sets a path and a
     * callback.
     */
    private void getServerPhoto() {
        String relativePathToDownload = "";
        GeneralUtils.GenericCallBack callBack = null;

        switch (imageType) {
            case TYPE_PORTRAIT_PHOTO:
                relativePathToDownload = "api/myphoto";
                callBack = new GeneralUtils.GenericCallBack() {
                    @Override
                    public void onComplete(Object output, boolean isSuccess) {
                        // The portrait may have been replaced before the download came back.
                        if (getActivity() != null) {
                            updatePhotoView();
                        }
                        // Set whether or not the download succeeded and whether or not the view
                        // was refreshed, so no later view retries it.
                        myApp.photoDownloaded = true;
                    }
                };
                break;
        }

        GeneralUtils.downloadFile(getActivity(), relativePathToDownload, externalFileDir, photoFileName, callBack);
    }

    private void updatePhotoView(){
        // Returns early while there is no regular file, leaving the current image in place.
        if (mPhotoFile == null || !mPhotoFile.exists() || !mPhotoFile.isFile()){
            return;
        }

        Bitmap bitmap = PictureUtils.getScaledBitmap(mPhotoFile.getPath(), getActivity());
        mPhotoView.setImageBitmap(bitmap);
    }

    private void launchCropView() {
        /* Aspect ratio is not fixed for support documents */
        boolean fixAspectRatioFlag = !imageType.equals(TYPE_SUPPORTDOC_PHOTO);

        // The crop starts from mPhotoFile and uses a square ratio only when fixAspectRatioFlag is
        // true. Its result goes to the fragment in R.id.photo_frame and comes back as
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity(Uri.fromFile(mPhotoFile))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setInitialCropWindowPaddingRatio(0)
                .setFixAspectRatio(fixAspectRatioFlag)
                .setAspectRatio(1, 1)
                .start(getContext(), getFragmentManager().findFragmentById(R.id.photo_frame));
    }

    @Override
    public void onEditClicked(DialogFragment photoActionFragment) {
        // Crops the existing file directly, with no new capture.
        launchCropView();
    }

    @Override
    public void onCameraClicked(DialogFragment photoActionFragment) {
        // Camera
        PackageManager packageManager = getActivity().getPackageManager();
        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Lets the camera app read the content URI passed below.
        captureImage.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no output file or no camera app, nothing is started and no message is shown.
        boolean canTakePhoto = mPhotoFile != null && captureImage.resolveActivity(packageManager) != null;
        if (canTakePhoto) {
            // The camera writes into mPhotoFile through this FileProvider URI, whose authority is
            // the package name.
            Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName(), mPhotoFile);
            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            startActivityForResult(captureImage, REQUEST_PHOTO);
        }
    }

    @Override
    public void onGalleryClicked(DialogFragment photoActionFragment) {
        Intent pickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back as a content URI in the REQUEST_GALLERY result.
        startActivityForResult(pickImage, REQUEST_GALLERY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Cancelled or failed results are ignored for every request code, the crop included.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_GALLERY:
                if (data == null || data.getData() == null)
                    break;

                Log.d(TAG, "Image from gallery logical path: " + data.getData());

                // Reads the picked image (a file or content URI) into a file. The file is then
                // copied into mPhotoFile so the crop starts from the same file as the camera path.
                File tempFile = PictureUtils.getImageFileFromUri(data.getData(), getActivity());

                Log.d(TAG, "Image from gallery absolute path: " + tempFile.getAbsolutePath());

                try {
                    GeneralUtils.copyFile(tempFile, mPhotoFile);
                } catch (IOException e) {
                    // Unable to create photo File: there is nothing to crop
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                    GeneralUtils.showSimpleDialog(getActivity(), myApp.langresources.get("epayslip.message.common.0002"));
                    // Stops before cropping, because mPhotoFile may not hold the picked image.
                    break;
                }

                launchCropView();
                break;

            case REQUEST_PHOTO:
                // The camera has already written into mPhotoFile through EXTRA_OUTPUT, so the crop
                // can start at once.
                launchCropView();
                break;

            case REQUEST_PHOTO_ACTION:
                // Nothing to do: the chooser reports through the listener callbacks instead of a
                // result.
                break;

            case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                CropImage.ActivityResult result = CropImage.getActivityResult(data);

                // Treats the crop output URI as a file path, which is then copied over mPhotoFile.
                String logicalPath = result.getUri().getPath();
                File cropImageFile = new File(logicalPath);

                Log.d(TAG, "Cropped Image absolute path: " + logicalPath);

                if (imageType.equals(TYPE_SUPPORTDOC_PHOTO)) {
                    // Each support document gets a new unique file, so earlier attachments in the
                    // directory keep their own names.
                    mPhotoFile = new File(externalFileDir, getSupportDocFileName(myApp));
                }

                try {
                    GeneralUtils.copyFile(cropImageFile, mPhotoFile);
                } catch (IOException e) {
                    // Unable to create photo File: the crop is not uploaded
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                    GeneralUtils.showSimpleDialog(getActivity(), myApp.langresources.get("epayslip.message.common.0002"));
                    break;
                }

                // The progress dialog is dismissed in both onResponse and onFailure.
                progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, myApp.langresources.get("common.processingMessage"));
                BackendService.savePhoto("", imageType, mPhotoFile, new Callback<JsonNode>() {
                    @Override
                    public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                        progressDialog.dismiss();

                        if (response.isSuccessful()) {
                            JsonNode jContent = response.body();
                            // A successful upload is recognised by data[0].filename. Without it,
                            // the body goes to parseResponseJson for handling.
                            JsonNode jData = jContent.path("data").path(0);
                            if (jData.path("filename").isMissingNode()) {
                                GeneralUtils.parseResponseJson(response, jContent, getActivity(), call);
                            } else {
                                Toast.makeText(getActivity(), myApp.langresources.get("epayslip.message.common.0003"), Toast.LENGTH_LONG).show();

                                // Shows the just-uploaded file from mPhotoFile.
                                updatePhotoView();

                                if (imageType.equals(TYPE_SUPPORTDOC_PHOTO)) {
                                    // Rewrites the first response entry in place for support
                                    // documents: filename becomes fileName, guid becomes
                                    // pathInServer, and pathInClient records the local file.
                                    ObjectNode nodeToUpdate = (ObjectNode) jData;
                                    nodeToUpdate.put("fileName", jData.path("filename").textValue());
                                    nodeToUpdate.remove("filename");
                                    nodeToUpdate.put("pathInServer", jData.path("guid").textValue());
                                    nodeToUpdate.put("pathInClient", mPhotoFile.getAbsolutePath());
                                }
                            }
                        } else {
                            // Non-2xx responses are handed to handleErrorBody.
                            GeneralUtils.handleErrorBody(call, response, getActivity());
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonNode> call, Throwable t) {
                        progressDialog.dismiss();
                        // Network or conversion failures are reported with the generic failure
                        // message.
                        GeneralUtils.onHTTPError(TAG, getActivity(), myApp.langresources.get("epayslip.message.common.0002"), call, t);
                    }
                });
                break;
        }
    }
}
