// Stand-in for the image cropper library (com.theartofdev.edmodo.cropper), which no registry
// serves. Written from the app's calls only; it is not the library's code.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops without user interaction: in onCreate it decodes the source image through the
 * ContentResolver, leaves out the padding, takes the largest centred rectangle with the requested
 * aspect ratio when the ratio is fixed (the whole remaining image otherwise), writes it as JPEG to
 * the cache directory and finishes with RESULT_OK carrying the file's Uri. Any failure finishes
 * with RESULT_CANCELED and no data.
 */
public class CropImageActivity extends Activity {
    private static final String TAG = "CropImageActivity";

    /** Longest side the source is decoded at, to keep large camera pictures within memory. */
    private static final int MAX_DECODE_SIZE = 2048;
    private static final int JPEG_QUALITY = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri resultUri = null;
        try {
            resultUri = crop();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cropping failed: " + e.getMessage());
        }

        if (resultUri != null) {
            setResult(RESULT_OK, CropImage.newResultIntent(resultUri));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Uri crop() throws IOException {
        String source = getIntent().getStringExtra(CropImage.EXTRA_SOURCE_URI);
        if (source == null) {
            throw new IOException("No source image");
        }
        Bitmap bitmap = decode(Uri.parse(source));

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Padding is a share of each side, left out on both ends.
        float padding = getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f);
        int left = Math.round(width * padding);
        int top = Math.round(height * padding);
        int cropWidth = width - 2 * left;
        int cropHeight = height - 2 * top;
        if (padding < 0 || cropWidth < 1 || cropHeight < 1) {
            left = 0;
            top = 0;
            cropWidth = width;
            cropHeight = height;
        }

        boolean fixAspectRatio = getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false);
        int aspectRatioX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0);
        int aspectRatioY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0);
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            if ((long) cropWidth * aspectRatioY > (long) cropHeight * aspectRatioX) {
                // Wider than the ratio: keep the height, narrow the width.
                int newWidth = Math.max(1, (int) ((long) cropHeight * aspectRatioX / aspectRatioY));
                left += (cropWidth - newWidth) / 2;
                cropWidth = newWidth;
            } else {
                // Taller than the ratio: keep the width, lower the height.
                int newHeight = Math.max(1, (int) ((long) cropWidth * aspectRatioY / aspectRatioX));
                top += (cropHeight - newHeight) / 2;
                cropHeight = newHeight;
            }
        }

        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, cropWidth, cropHeight);

        File outputFile = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                throw new IOException("Cannot write " + outputFile);
            }
        }
        return Uri.fromFile(outputFile);
    }

    /** Decodes the image at uri, sampled down so its longest side is at most MAX_DECODE_SIZE. */
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = openSource(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }

        int inSampleSize = 1;
        int longestSide = Math.max(options.outWidth, options.outHeight);
        while (longestSide / inSampleSize > MAX_DECODE_SIZE) {
            inSampleSize *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        Bitmap bitmap;
        try (InputStream in = openSource(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        return bitmap;
    }

    private InputStream openSource(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException("No content for " + uri);
        }
        return in;
    }
}
