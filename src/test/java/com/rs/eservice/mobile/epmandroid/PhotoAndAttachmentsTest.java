/*
 * Robolectric tests of the profile photo and of a form's attachment grid, both fed by a one-colour
 * PNG returned as a gallery pick and passed through CropImageActivity. For the photo, the test
 * grants the three permissions, picks, crops and checks the picture both on screen and as served
 * by api/myphoto. A second photo test replaces the dashboard while its photo request is still out,
 * and expects the new portrait to arrive. The attachment test adds, opens full screen and removes
 * a document, checking the server's count through api/attachment/epm/5001 after each change.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PhotoAndAttachmentsTest extends FormTestBase {
    /**
     * assertArrayEquals compares order too, so this must list the permissions in the order the app
     * requests them.
     */
    static final String[] PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** A picture the gallery hands back: a small PNG file of one colour. */
    static Uri galleryPicture(Activity activity, int color) throws IOException {
        // 40 x 30 on purpose: a square crop gives 30 x 30, while an uncropped document keeps 40 x
        // 30, so the checks can tell them apart.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Every call writes the same cache file, so a later picture overwrites the earlier one.
        File file = new File(activity.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Picks gallery in the source dialog, returns the picture, runs the crop and hands back its result. */
    static void pickFromGalleryAndCrop(Activity main, Uri picture) {
        ShadowActivity shadow = shadowOf(main);
        // Pops every queued start until none is left. Without this, the read after the dialog
        // click would return an older intent instead of the pick.
        while (shadow.getNextStartedActivityForResult() != null) {
            // earlier starts (the main screen, the permission screen) are done with
        }
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // Item 1 of the source dialog is the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery's answer is just the picture's URI as the intent data.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        // The crop is started only after the pick result has been handled, so the test waits for
        // it before reading it.
        waitUntil(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
        // setup() runs the crop activity through to its result, which must be RESULT_OK. That
        // result intent is then passed on as if the system had returned it.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
    }

    @Test
    public void ownPhotoIsPickedCroppedUploadedAndShown() throws Exception {
        LoginActivity login = startLogin();
        typeAndLogin(login, "E1001", "amy-2026");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup();
        MainActivity main = screen.get();
        waitUntil(() -> main.findViewById(R.id.image_photo) != null);
        ImageView photo = main.findViewById(R.id.image_photo);
        photo.performClick();
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // Pausing and resuming around the grant copies what happens while the system permission
        // dialog covers the screen. An int[3] is all zeros, and zero is
        // PackageManager.PERMISSION_GRANTED, so all three count as granted.
        screen.pause(); // the system asks, the user grants all three
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        main.onRequestPermissionsResult(asked.requestCode, PERMISSIONS, new int[3]);
        screen.resume();

        pickFromGalleryAndCrop(main, galleryPicture(main, Color.RED));

        // The drawable holds a square red bitmap only after crop, upload and display have all
        // finished. Only then is the server's copy fetched.
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable && isRedSquare(((BitmapDrawable) photo.getDrawable()).getBitmap()));
        byte[] served = amyGets("api/myphoto").toByteArray();
        assertTrue(isRedSquare(BitmapFactory.decodeByteArray(served, 0, served.length)));
    }

    /** The gallery picture cropped square (30 x 30) by the crop stand-in. */
    static boolean isRedSquare(Bitmap bitmap) {
        // Samples the centre of a 30 x 30 bitmap. The thresholds accept any strong red with little
        // green instead of one exact value.
        int pixel = bitmap.getPixel(15, 15);
        return bitmap.getWidth() == 30 && bitmap.getHeight() == 30 && Color.red(pixel) > 200 && Color.green(pixel) < 50;
    }

    @Test
    public void portraitLeftBeforeItsDownloadCameBack() throws Exception {
        LoginActivity login = startLogin();
        typeAndLogin(login, "E1001", "amy-2026");
        // Started without visible(), which would idle the main looper and take in the photo.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).create().start().postCreate(null).resume().get();
        FragmentManager fragments = main.getSupportFragmentManager();
        // From here the first PhotoFragment has asked for the photo, but no reply has been let in
        // yet.
        stepUntil(() -> fragments.findFragmentById(R.id.photo_frame) instanceof PhotoFragment); // it has asked for the photo
        Fragment first = fragments.findFragmentById(R.id.photo_frame);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(MainActivity.TAB_SETTINGS).select();
        tabs.getTabAt(MainActivity.TAB_HOME).select();
        fragments.executePendingTransactions(); // a new dashboard, whose portrait replaces the first
        // A null activity shows the first fragment is detached, so its reply comes back with
        // nowhere to go. The later wait then needs the new dashboard's own portrait to load.
        assertNull(first.getActivity());

        ImageView photo = main.findViewById(R.id.image_photo);
        waitUntil(() -> photo.getDrawable() instanceof BitmapDrawable);
    }

    /**
     * path returns a missing node when "data" is absent, and its size is 0.
     */
    JsonNode attachmentsOnServer() throws IOException {
        return new ObjectMapper().readTree(amyGets("api/attachment/epm/5001").utf8()).path("data");
    }

    @Test
    public void attachmentIsAddedViewedAndRemoved() throws Exception {
        MainActivity main = openIndex("E1001", "amy-2026");
        RecyclerView grid = openSection(main, R.id.button_attachments, SupportDocFragment.class).findViewById(R.id.generic_list_recycler_view);
        // The grid holds one more item than the server's list: 2 here, then 3 after the add, while
        // the server goes to 2. Row 1, with its remove button gone, starts the picker.
        waitUntil(() -> grid.getAdapter() != null && count(grid) == 2);
        assertEquals(View.GONE, row(grid, 1).findViewById(R.id.supportdoc_remove_item).getVisibility());
        // Granted beforehand, so tapping the add item goes straight to the source dialog with no
        // permission request.
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);

        row(grid, 1).findViewById(R.id.supportdoc_image).performClick();
        pickFromGalleryAndCrop(main, galleryPicture(main, Color.BLUE));
        waitUntil(() -> count(grid) == 3);
        assertEquals(2, attachmentsOnServer().size());
        assertEquals(1, grid.getItemDecorationCount()); // one spacing however often the list reloads

        // The new document appears at row 1 of the reloaded grid.
        View added = row(grid, 1);
        waitUntil(() -> ((ImageView) added.findViewById(R.id.supportdoc_image)).getDrawable() != null);
        added.findViewById(R.id.supportdoc_image).performClick();
        ImageView full = await(main, ImageFullScreenFragment.class).getView().findViewById(R.id.image_fullscreen);
        Bitmap fullSize = ((BitmapDrawable) full.getDrawable()).getBitmap(); // the whole picture: documents are not cropped square
        assertEquals(40, fullSize.getWidth());
        assertEquals(30, fullSize.getHeight());
        // Going back shows a new SupportDocFragment view, so the grid has to be looked up again
        // before rows are read.
        main.onBackPressed();
        RecyclerView again = await(main, SupportDocFragment.class).getView().findViewById(R.id.generic_list_recycler_view);
        waitUntil(() -> again.getAdapter() != null && count(again) == 3);
        row(again, 0).findViewById(R.id.supportdoc_remove_item).performClick();
        waitUntil(() -> count(again) == 2);
        assertEquals(1, attachmentsOnServer().size());
    }
}
