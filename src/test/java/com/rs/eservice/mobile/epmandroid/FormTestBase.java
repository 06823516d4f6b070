package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

/** Drives the appraisal form's sections the way a user reaches them, and reads the stand-in back. */
abstract class FormTestBase extends StandInTestBase {

    /** Waits until the main container shows a resumed screen of that class. */
    static <T extends Fragment> T await(MainActivity main, Class<T> screen) {
        waitUntil(() -> screen.isInstance(shown(main)) && shown(main).isResumed());
        return screen.cast(shown(main));
    }

    /** Signs in and taps the dashboard's button to the appraisal index. */
    static MainActivity openIndex(String staffId, String password) {
        MainActivity main = signIn(staffId, password);
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active.has("id"));
        main.findViewById(R.id.button_appraisal_detail).performClick();
        await(main, AppraisalIndexFragment.class);
        return main;
    }

    /** From the main screen: My Appraisee tab, the appraisee at position, her dashboard, its index. */
    static void toAppraiseeIndex(MainActivity main, int position) {
        openAppraisee(main, position);
        main.findViewById(R.id.button_appraisal_detail).performClick();
        await(main, AppraisalIndexFragment.class);
    }

    /** Taps a section button of the appraisal index and returns the section's view. */
    static View openSection(MainActivity main, int button, Class<? extends Fragment> screen) {
        main.findViewById(button).performClick();
        return await(main, screen).getView();
    }

    /** Taps a toolbar menu item (Edit, Cancel edit) as a user would. */
    static void tapMenu(MainActivity main, int itemId) {
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        waitUntil(() -> menu.findItem(itemId) != null && menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
    }

    static void edit(MainActivity main) {
        tapMenu(main, R.id.menu_edit);
        waitUntil(main::isEditMode);
    }

    static void save(MainActivity main) {
        main.findViewById(R.id.main_button_save).performClick();
        waitUntil(() -> !main.isEditMode());
    }

    static int count(View list) {
        return ((RecyclerView) list).getAdapter().getItemCount();
    }

    static void type(View view, int field, String text) {
        ((EditText) view.findViewById(field)).setText(text);
    }

    static String text(View view, int field) {
        return ((TextView) view.findViewById(field)).getText().toString();
    }

    /** The drawable resource an image shows. */
    static int image(View view, int id) {
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static int id(View view, String name) {
        return view.getResources().getIdentifier(name, "id", view.getContext().getPackageName());
    }

    /** Taps star n (1..6) or "NA" (0) of the star row in the container. */
    static void tapStar(View stars, int n) {
        stars.findViewById(n == 0 ? R.id.rating_star_textview_na : id(stars, "rating_star_textview_" + n)).performClick();
    }

    static int star(View stars, int n) {
        return image(stars, id(stars, "rating_star_" + n));
    }

    /** Amy's form 5001 as the stand-in stores it. */
    JsonNode amysForm() throws IOException {
        return new ObjectMapper().readTree(amyGets("api/epm/form/5001").utf8()).path("data").path(0);
    }

    /** What the stand-in answers to a GET by Amy in a session of her own. */
    ByteString amyGets(String path) throws IOException {
        Request get = new Request.Builder().url(server.url() + path).header("Cookie", sessionCookie("E1001", "amy-2026")).build();
        try (Response r = new OkHttpClient().newCall(get).execute()) {
            assertTrue(r.isSuccessful());
            return r.body().source().readByteString();
        }
    }
}
