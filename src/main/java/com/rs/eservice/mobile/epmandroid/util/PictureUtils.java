package com.rs.eservice.mobile.epmandroid.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for the photo screens: decoding a picture file at screen size, and turning a picked
 * image Uri into a plain File that can be copied.
 */
public class PictureUtils {
    private static final String TAG = "PictureUtils";

    /**
     * Name of the file in the cache directory that receives content read from a content Uri. It is
     * overwritten on each call, so callers copy it before picking again.
     */
    private static final String IMPORTED_IMAGE_FILE_NAME = "imageFromUri";

    /**
     * Decodes the picture at path scaled down (by a power-of-two inSampleSize) to about the size of
     * the activity's screen. Returns null when the file cannot be decoded.
     */
    public static Bitmap getScaledBitmap(String path, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return getScaledBitmap(path, metrics.widthPixels, metrics.heightPixels);
    }

    private static Bitmap getScaledBitmap(String path, int destWidth, int destHeight) {
        // Read only the dimensions first.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;

        // The largest power of two that still keeps both sides at least the destination size.
        int inSampleSize = 1;
        if (destWidth > 0 && destHeight > 0 && srcWidth > 0 && srcHeight > 0) {
            while ((srcWidth / (inSampleSize * 2)) >= destWidth
                    && (srcHeight / (inSampleSize * 2)) >= destHeight) {
                inSampleSize *= 2;
            }
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Gives a File holding the image that uri points at. A file Uri gives its own file; any other
     * Uri (for example a gallery content Uri) is read through the ContentResolver and copied into
     * a file in the cache directory. Never returns null: when the content cannot be read, the
     * returned file does not exist, so copying it fails with an IOException.
     */
    public static File getImageFileFromUri(Uri uri, Context context) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }

        File imageFile = new File(context.getCacheDir(), IMPORTED_IMAGE_FILE_NAME);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new FileNotFoundException("No content for " + uri);
            }
            try (OutputStream out = new FileOutputStream(imageFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Cannot read image from " + uri + ": " + e.getMessage());
            imageFile.delete();
        }
        return imageFile;
    }
}
