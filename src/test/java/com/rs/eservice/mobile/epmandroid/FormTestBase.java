package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertTrue;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.tabs.TabLayout;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Drives the appraisal form's sections the way a user reaches them, and reads the stand-in back. */
abstract class FormTestBase extends StandInTestBase {

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** Signs in and taps the dashboard's button to the appraisal index. */
    static MainActivity openIndex(String staffId, String password) {
        MainActivity main = signIn(staffId, password);
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active.has("id"));
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
        return main;
    }

    /** From the signed-in main screen: My Appraisee tab, the appraisee at position, her dashboard, its index. */
    static void toAppraiseeIndex(MainActivity main, int position) {
        waitUntil(() -> shown(main) instanceof DashboardFragment && !main.currentForm_active.isNull()); // own form loaded
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(1).select();
        waitUntil(() -> shown(main) instanceof EmployeeListFragment && shown(main).getView() != null);
        RecyclerView people = shown(main).getView().findViewById(R.id.generic_list_recycler_view);
        waitUntil(() -> people.getAdapter() != null && people.getAdapter().getItemCount() > position);
        row(people, position).performClick();
        waitUntil(() -> shown(main) instanceof DashboardFragment && main.currentForm_active != main.currentForm_self
                && main.currentForm_active.has("id"));
        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main) instanceof AppraisalIndexFragment);
    }

    /** Taps a section button of the appraisal index and waits for its screen. */
    static <T extends Fragment> T openSection(MainActivity main, int button, Class<T> screen) {
        main.findViewById(button).performClick();
        waitUntil(() -> screen.isInstance(shown(main)) && shown(main).isResumed());
        return screen.cast(shown(main));
    }

    /** Taps a toolbar menu item (Edit, Cancel edit) as a user would. */
    static void tapMenu(MainActivity main, int itemId) {
        waitUntil(() -> {
            MenuItem item = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(itemId);
            return item != null && item.isVisible();
        });
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    static void edit(MainActivity main) {
        tapMenu(main, R.id.menu_edit);
        waitUntil(main::isEditMode);
    }

    static void save(MainActivity main) {
        main.findViewById(R.id.main_button_save).performClick();
        waitUntil(() -> !main.isEditMode());
    }

    /** Measures and lays out the view on a large screen, as a frame would. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The row view at position after the list has laid out. */
    static View row(RecyclerView list, int position) {
        waitUntil(() -> {
            layOut(list);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The drawable resource an image or background was made from. */
    static int resOf(android.graphics.drawable.Drawable drawable) {
        return org.robolectric.Shadows.shadowOf(drawable).getCreatedFromResId();
    }

    /** Taps star n (1..6) or "NA" (0) of the star row in the container. */
    static void tapStar(View container, int n) {
        container.findViewById(n == 0 ? R.id.rating_star_textview_na
                : container.getResources().getIdentifier("rating_star_textview_" + n, "id", container.getContext().getPackageName())).performClick();
    }

    /** The stored form as its appraisee, manager or next-level manager reads it on the stand-in. */
    JsonNode formOnServer(String staffId, String password, int formId) throws IOException {
        return new ObjectMapper().readTree(getOnServer(staffId, password, "api/epm/form/" + formId).utf8()).path("data").path(0);
    }

    /** What the stand-in answers to a GET by that user in a session of its own. */
    okio.ByteString getOnServer(String staffId, String password, String path) throws IOException {
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        Request login = new Request.Builder().url(server.url() + "j_security_check")
                .post(new FormBody.Builder().add("j_username", staffId + "-000").add("j_password", password).build()).build();
        String cookie;
        try (Response r = client.newCall(login).execute()) {
            cookie = r.header("Set-Cookie").split(";")[0];
        }
        try (Response r = client.newCall(new Request.Builder().url(server.url() + path).header("Cookie", cookie).build()).execute()) {
            assertTrue(r.isSuccessful());
            return r.body().source().readByteString();
        }
    }
}
