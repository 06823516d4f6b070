// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
// serves. Written from the app's calls only; it is not the library's code.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

/**
 * Entry point of the cropper: builds the request for CropImageActivity and reads its result.
 * The options travel to the activity as Intent extras; the result carries the cropped file's
 * Uri as a string extra.
 */
public final class CropImage {

    /** Request code the crop activity is started with from a fragment. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 10;

    static final String EXTRA_SOURCE_URI = "com.theartofdev.edmodo.cropper.SOURCE_URI";
    static final String EXTRA_GUIDELINES = "com.theartofdev.edmodo.cropper.GUIDELINES";
    static final String EXTRA_PADDING_RATIO = "com.theartofdev.edmodo.cropper.PADDING_RATIO";
    static final String EXTRA_FIX_ASPECT_RATIO = "com.theartofdev.edmodo.cropper.FIX_ASPECT_RATIO";
    static final String EXTRA_ASPECT_RATIO_X = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_X";
    static final String EXTRA_ASPECT_RATIO_Y = "com.theartofdev.edmodo.cropper.ASPECT_RATIO_Y";
    static final String EXTRA_RESULT_URI = "com.theartofdev.edmodo.cropper.RESULT_URI";

    private CropImage() {
    }

    /** Starts building a crop request for the image at uri. */
    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * Reads the result that CropImageActivity returned with RESULT_OK. Returns null when data is
     * null or carries no result.
     */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_RESULT_URI) == null) {
            return null;
        }
        return new ActivityResult(Uri.parse(data.getStringExtra(EXTRA_RESULT_URI)));
    }

    /** The intent CropImageActivity sets as its result for the cropped file at uri. */
    static Intent newResultIntent(Uri uri) {
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_URI, uri.toString());
        return result;
    }

    /**
     * Collects the crop options. The aspect ratio is applied only when setFixAspectRatio(true) is
     * set; otherwise the crop keeps the whole image (less the padding).
     */
    public static final class ActivityBuilder {
        private final Uri source;
        private CropImageView.Guidelines guidelines;
        private float initialCropWindowPaddingRatio;
        private boolean fixAspectRatio;
        private int aspectRatioX;
        private int aspectRatioY;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            this.guidelines = guidelines;
            return this;
        }

        /** Share of the width and of the height left out on each side, 0 for none. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float initialCropWindowPaddingRatio) {
            this.initialCropWindowPaddingRatio = initialCropWindowPaddingRatio;
            return this;
        }

        public ActivityBuilder setFixAspectRatio(boolean fixAspectRatio) {
            this.fixAspectRatio = fixAspectRatio;
            return this;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            this.aspectRatioX = aspectRatioX;
            this.aspectRatioY = aspectRatioY;
            return this;
        }

        /**
         * Starts CropImageActivity for result from fragment with CROP_IMAGE_ACTIVITY_REQUEST_CODE,
         * so the result arrives in the fragment's onActivityResult.
         */
        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        private Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE_URI, source.toString());
            if (guidelines != null) {
                intent.putExtra(EXTRA_GUIDELINES, guidelines.name());
            }
            intent.putExtra(EXTRA_PADDING_RATIO, initialCropWindowPaddingRatio);
            intent.putExtra(EXTRA_FIX_ASPECT_RATIO, fixAspectRatio);
            intent.putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX);
            intent.putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
            return intent;
        }
    }

    /** Result of a crop: the Uri of the cropped JPEG file. */
    public static final class ActivityResult {
        private final Uri uri;

        private ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** A file Uri (Uri.fromFile) of the cropped image in the app's cache directory. */
        public Uri getUri() {
            return uri;
        }
    }
}
