/*
 * Tests of single sign-on, started either from the login form's SSO button or by a custom-scheme
 * deep link resolved through the manifest's intent filters. Robolectric's WebView loads nothing,
 * so loadAsWebView fetches the URL the fragment last loaded with OkHttp. It follows each redirect
 * by hand, storing every Set-Cookie header in CookieManager, and then reports onPageStarted and
 * onPageFinished with the final URL to the fragment's own WebViewClient. That final URL decides
 * whether the fragment starts MainActivity or shows an error dialog, which clickOk checks by title
 * and dismisses.
 */
package com.rs.eservice.mobile.epmandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.lang.reflect.Proxy;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** SSO sign-in from the login form and by the redirect deep link. */
@RunWith(RobolectricTestRunner.class)
public class SsoSignInTest extends StandInTestBase {

    @Test
    public void ssoButtonSignsInThroughTheWebView() throws IOException {
        LoginActivity login = startLogin();
        login.findViewById(R.id.ssoButton).performClick();
        waitUntil(() -> loginScreen(login) instanceof SSOWebViewFragment);
        WebView web = login.findViewById(R.id.webview_sso);
        // The fragment opens the server's SSO start page when no auth code is given.
        assertEquals(server.url() + "sso/start", shadowOf(web).getLastLoadedUrl());
        // an image of the page that fails to load leaves the sign-in going
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page must be marked as started before the error, as a real WebView would report it.
        client.onPageStarted(web, server.url() + "sso/start", null);
        // A dynamic proxy implements the request: getUrl gives the image's URL and every other
        // method answers false, so isForMainFrame reads false and the error concerns only a
        // subresource.
        client.onReceivedError(web, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl")
                        ? Uri.parse(server.url() + "logo.png") : false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        // peek leaves the queue untouched, and a null here shows that the failed image did not end
        // the sign-in.
        assertNull(shadowOf(login).peekNextStartedActivity());

        // The redirects from the start page end on the success page.
        assertEquals(server.url() + "sso/success", loadAsWebView(web));
        // The intent is built into a real MainActivity, because Robolectric only records it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login)).setup().get();
        assertEquals("E1001", ((EserviceApplication) main.getApplication()).getMe().path("staffId").asText());
        // both cookies of the sign-in are kept, the session's with them
        assertTrue(BackendService.cookiesMap.toString().contains("JSESSIONID="));
    }

    @Test
    public void deepLinkWithAuthCodeSignsInItsUser() throws IOException {
        // The auth code travels as the path after the sso host.
        DeepLinkActivity link = openDeepLink("epmandroid://sso/AUTH-BEN-2001");
        waitUntil(() -> shown(link) instanceof SSOWebViewFragment);
        WebView web = link.findViewById(R.id.webview_sso);
        // The fragment appends the link's code to the start URL, so the server can tell which user
        // it belongs to.
        assertEquals(server.url() + "sso/start/AUTH-BEN-2001", shadowOf(web).getLastLoadedUrl());

        loadAsWebView(web);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(link)).setup().get();
        // That auth code signs in M2001, not the user whose credentials are used elsewhere.
        assertEquals("M2001", ((EserviceApplication) main.getApplication()).getMe().path("staffId").asText());
    }

    @Test
    public void failedSsoLeadsBackToTheLoginForm() throws IOException {
        // An auth code the server does not know ends the redirects on error page 999.
        DeepLinkActivity link = openDeepLink("epmandroid://sso/AUTH-NOBODY");
        waitUntil(() -> shown(link) instanceof SSOWebViewFragment);
        assertEquals(server.url() + "sso/error/999", loadAsWebView(link.findViewById(R.id.webview_sso)));
        // Confirming the error dialog leads back to the login form, with no user kept.
        clickOk(link.getString(R.string.sso_error_999));
        Intent next = nextStarted(link);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertNull(((EserviceApplication) link.getApplication()).getMe());

        // A link with no code shows the same error straight away, without any web view step.
        DeepLinkActivity noCode = openDeepLink("epmandroid://sso");
        clickOk(noCode.getString(R.string.sso_error_999));
        assertEquals(LoginActivity.class.getName(), nextStarted(noCode).getComponent().getClassName());
    }

    /** Opens the URI as the system would: the activity that the manifest's filter names. */
    private static DeepLinkActivity openDeepLink(String uri) {
        // CATEGORY_BROWSABLE is added as a browser would, because a filter for links opened from
        // web pages must accept that category.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        String target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        // Resolving through the package manager, instead of naming the class, also tests the
        // manifest's filter.
        assertEquals(DeepLinkActivity.class.getName(), target);
        return Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
    }

    private static Fragment shown(DeepLinkActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    private static void clickOk(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler run and fire its intent before the caller checks
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the web view's part, which loads nothing under Robolectric: fetches the page the
     * fragment asked for, follows the redirects keeping the cookies in CookieManager, and reports
     * the page events to the fragment's WebViewClient. Returns the URL the page ended on.
     */
    private static String loadAsWebView(WebView web) throws IOException {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Redirects are followed by hand so the cookies from each hop are stored against the URL
        // that set them.
        OkHttpClient http = new OkHttpClient.Builder().followRedirects(false).build();
        String url = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, url, null);
        while (true) {
            // try-with-resources closes each response before the next hop is requested.
            try (Response page = http.newCall(new Request.Builder().url(url).build()).execute()) {
                for (String cookie : page.headers("Set-Cookie")) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
                if (!page.isRedirect()) {
                    break;
                }
                // The next hop is the redirect's Location header.
                url = page.header("Location");
            }
        }
        // Only the final URL is reported as finished; the hops in between are never shown to the
        // client.
        client.onPageFinished(web, url);
        return url;
    }
}
