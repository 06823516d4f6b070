package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends StandInTestBase {

    private static Fragment shown(MainActivity main, int container) {
        return main.getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsTheFormOfTheYear() {
        MainActivity main = signIn("E1001", "amy-2026");
        waitUntil(() -> shown(main, R.id.dashboard_chart) instanceof ChartWebViewFragment);
        assertEquals("Amy Chan", text(main, R.id.user_displayname));
        assertEquals("2", text(main, R.id.dashboard_text_objective_count));
        assertEquals("2026(Under review)", text(main, R.id.widget_year_text));
        waitUntil(() -> ((ImageView) main.findViewById(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);

        WebView chart = main.findViewById(R.id.webview_chart);
        String url = shadowOf(chart).getLastLoadedUrl();
        assertEquals(server.url() + "api/epm/form/5001/50012/radar-chart.html", url);
        assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID"));

        main.findViewById(R.id.action_show_rating_info).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        main.findViewById(R.id.widget_year_previous).performClick();
        waitUntil(() -> main.currentForm_active.path("id").asInt() == 5002);
        assertEquals("2025(Confirmed by appraiser)", text(main, R.id.widget_year_text));
        ImageView star4 = main.findViewById(R.id.dashboard_rating_stars).findViewById(R.id.rating_star_4);
        assertEquals(R.drawable.ic_star_rating_4, shadowOf(star4.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.button_appraisal_detail).performClick();
        waitUntil(() -> shown(main, R.id.main_fragment_container) instanceof AppraisalIndexFragment);
    }
}
