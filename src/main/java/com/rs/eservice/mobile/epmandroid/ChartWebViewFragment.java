/*
 * Loads the server-rendered radar chart page for the active form's first dynamic page into a
 * WebView, sending along the cookie that BackendService already holds for the server host. The
 * server base URL is chosen by the mode string resource, with "debug" selecting the debug URL. A
 * progress dialog is opened when a page starts loading and closed when it finishes or a main-frame
 * error occurs.
 */
package com.rs.eservice.mobile.epmandroid;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Fragment showing the radar chart of the active form in a web view.
 * Use the {@link ChartWebViewFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ChartWebViewFragment extends BaseFragment {
    private static final String TAG = "ChartWebViewFragment";

    private String webViewUrl;

    /**
     * Created or reused by GeneralUtils.showProgress in onPageStarted and dismissed by the finish
     * and error callbacks, which therefore expect a page start to have come first.
     */
    private ProgressDialog progressDialog;

    public static ChartWebViewFragment newInstance() {
        Bundle args = new Bundle();
        ChartWebViewFragment fragment = new ChartWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chartview,container,false);

        WebView webView = (WebView)view.findViewById(R.id.webview_chart);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        // Wide viewport off, so the page is laid out at the WebView's own width with zoom disabled
        // above.
        webView.getSettings().setUseWideViewPort(false);

         String formId = getActiveForm().path("id").asText();
        String pageId = getActiveForm().path("dynamicPageList").path(0).path("id").asText();
         // The chart URL is the chosen base URL followed by api/epm/form/, the form id, the page
         // id and radar-chart.html, so the base URL resource must end with a slash.
         webViewUrl = getString(getString(R.string.mode).equals("debug") ? R.string.server_url_debug : R.string.server_url)
                 + "api/epm/form/" + formId + "/" + pageId + "/radar-chart.html";
        Log.d(TAG, "webViewUrl is: " + webViewUrl);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog = GeneralUtils.showProgress(getContext(),progressDialog,getResources().getString(R.string.message_processing));
                Log.d(TAG, "onPageStarted, webViewUrl: " + url);
                Log.d(TAG, "Cookies present onPageStarted: " + (CookieManager.getInstance().getCookie(url) != null));
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                Log.d(TAG, "onPageFinished, webViewUrl: " + url);
                Log.d(TAG, "Cookies present onPageFinished: " + (CookieManager.getInstance().getCookie(url) != null));
            }
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView,
                                                    final WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading, webViewUrl: " + request.toString());
                // Returning false lets this WebView load every navigated URL itself instead of
                // handing it to another app.
                return (false); // false forever
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressDialog.dismiss();
                Log.e(TAG, description);
            }
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures go on to the older overload; sub-resource errors are
                // ignored so one failed asset does not close the dialog.
                if (request.isForMainFrame()) {
                    onReceivedError(view,error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                progressDialog.dismiss();
                Log.e(TAG, "SSL error");
                if (getString(R.string.sslmode).equals("selfsign")) {
                    handler.proceed(); //for self-signed
                }
            }
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event)
            {
                // Returning true means the WebView does not process key events itself.
                return true;
            }
        });

        // Enabled before loadUrl so scripts on the first page load run.
        webView.getSettings().setJavaScriptEnabled(true);
        Map<String, String> extraHeaders = new HashMap<>();
        String baseurl = getString(R.string.server_url);
        if (getString(R.string.mode).equals("debug")) {
            baseurl = getString(R.string.server_url_debug);
        }
        // The cookie map is keyed by scheme and host alone, so the path of the base URL is dropped
        // when building the key.
        HttpUrl cookieKey = HttpUrl.parse(HttpUrl.parse(baseurl).scheme() +
                "://" +HttpUrl.parse(baseurl).host());

        // Expects BackendService.cookiesMap to already hold at least one cookie under that key;
        // only the first one is used.
        String cookie = BackendService.cookiesMap.get(cookieKey).get(0).toString();
        // The same cookie is set in the shared CookieManager for the chart URL and also sent as an
        // explicit Cookie header on the first request.
        CookieManager.getInstance().setCookie(webViewUrl,cookie);
        Log.d(TAG, "cookies present before calling webview: " + (CookieManager.getInstance().getCookie(webViewUrl) != null));
        Log.d(TAG, "Cookie header set when loading webview url");
        extraHeaders.put("Cookie", cookie);
        webView.loadUrl(webViewUrl,extraHeaders);
        return view;
    }

    @Override
    protected void updateLabels() {
        Map<String,String> langresource = getMyApp().langresources;
    }


    /**
     * Nothing to reload; the page is fetched once in onCreateView.
     */
    void refreshData() {
    }

}
