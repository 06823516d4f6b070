/*
 * Shows the single sign-on flow in a WebView and turns its outcome into app navigation. The start
 * URL is the configured server (the debug one when the mode string is "debug") joined with an
 * auth-code or no-auth-code path. The WebViewClient watches each finished page. On the success URL
 * it copies the WebView's cookies into BackendService's cookie map, then runs checkDevice and
 * launchMain to open MainActivity. On the error URL, or on main-frame load errors, it returns to
 * LoginActivity, sometimes after an alert. A progress dialog is shown at each page start and
 * dismissed on finish or error.
 */
package com.rs.eservice.mobile.epmandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SSOWebViewFragment extends Fragment {

    private static final String TAG = "SSOWebViewFragment";

    /**
     * Argument key read in onCreateView; newInstance stores an empty Bundle, so without a
     * caller-added value authCode is null and the no-auth-code URL is loaded.
     */
    public static final String AUTHCODE = "AUTHCODE";

    /**
     * Static, so every instance shares it; assigned in onCreateView and used by backToLogin and
     * launchMain.
     */
    private static EserviceApplication myApp;

    /**
     * Passed back into GeneralUtils.showProgress at every page start and replaced by its result;
     * dismissed by the finish and error callbacks.
     */
    private ProgressDialog progressDialog;


    private Menu menu;
    private String webViewUrl;

    public static SSOWebViewFragment newInstance() {
        Bundle args = new Bundle();

        SSOWebViewFragment fragment = new SSOWebViewFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View view = inflater.inflate(R.layout.fragment_sso, container, false);

        WebView myWebView = view.findViewById(R.id.webview_sso);
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);

        // Together with the wide viewport, pages start zoomed out to the screen width.
        myWebView.getSettings().setLoadWithOverviewMode(true);
        myWebView.getSettings().setUseWideViewPort(true);

        myApp = (EserviceApplication) this.getActivity().getApplication();

        final Bundle argument = getArguments();

        String authCode = argument.getString(AUTHCODE);

        // the app's server, the debug one in debug mode
        String serverUrl = getString(getString(R.string.mode).equals("debug") ? R.string.server_url_debug : R.string.server_url);

        // Plain concatenation with no separator added, so the string resources must carry any
        // slashes or query syntax.
        if (authCode != null) {
            webViewUrl = serverUrl + getString(R.string.ssoWithAuthCode) + authCode;
        }else {
            webViewUrl = serverUrl + getString(R.string.ssoWithoutAuthCode);
        }

        Log.d(TAG, "webViewUrl is: " + webViewUrl);

        // Matched with contains in onPageFinished, so any URL that includes this prefix, such as
        // one with a query string, counts as success.
        final String loginSuccessURL = serverUrl + getString(R.string.ssoSuccess);
        Log.d(TAG, "Login success URL is " + loginSuccessURL);

        final String loginErrorURL = serverUrl + getString(R.string.ssoError);
        Log.d(TAG, "Login error URL is " + loginErrorURL);

        // Loading myWebView
        myWebView.setWebViewClient(new WebViewClient() {
            // Set once the success page has been handled; it stays true for this client, so later
            // finishes of the success page neither save cookies again nor start a second device
            // check.
            private boolean isLaunching = false;

            // Runs for every page start, including each redirect step of the sign-on.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog = GeneralUtils.showProgress(getContext(), progressDialog,
                        getResources().getString(R.string.message_processing));

                Log.d(TAG, "onPageStarted, webViewUrl: " + url);

                // Only the presence of cookies is logged, not their values.
                String cookiesString = CookieManager.getInstance().getCookie(url);
                Log.d(TAG, "Cookies present onPageStarted: " + (cookiesString != null));
            }

            public void onPageFinished(WebView view, String url) {

                progressDialog.dismiss();

                Log.d(TAG, "onPageFinished, webViewUrl: " + url);

                String cookiesString = CookieManager.getInstance().getCookie(url);
                Log.d(TAG, "Cookies present onPageFinished: " + (cookiesString != null));

                if (url.contains(loginSuccessURL) && !isLaunching) {
                    List<Cookie> cookies = new ArrayList<>();
                    HttpUrl httpUrl = HttpUrl.parse(url); // use the current finished url
                    HttpUrl baseUrl = HttpUrl.parse(httpUrl.scheme() + "://" + httpUrl.host());
                    // CookieManager returns "n1=v1; n2=v2"; each piece is parsed as one cookie for
                    // baseUrl, and pieces Cookie.parse rejects (null) are skipped.
                    for (String cookieString : cookiesString.split(";")) {
                        Cookie cookie = Cookie.parse(baseUrl, cookieString.trim());
                        if (cookie != null)
                            cookies.add(cookie);
                    }
                    // Hands the parsed cookies to BackendService's shared cookies map under
                    // baseUrl.
                    BackendService.saveCookies(BackendService.cookiesMap, baseUrl, cookies);

                    // Set before checkDevice so a reload during the asynchronous check cannot
                    // start it again.
                    isLaunching = true;
                    checkDevice();
                } else if (url.contains(loginErrorURL)) {
                    // The error code is the last path segment
                    String[] parts  = url.split("/");
                    // The code is the last "/" segment: ".../error/999" gives "999".
                    String errorNo = parts[parts.length -1];
                    Log.d(TAG, "Error during SSO with error code: " + errorNo);
                    // "000" goes straight back to login; "999" and every other code first show the
                    // sso_error_999 message.
                    switch (errorNo) {
                        case "000":
                            backToLogin(getActivity());
                            break;
                        case "999":
                            showMsgAndBackToLogin(getActivity(), getString(R.string.sso_error_999));
                            break;
                        default:
                            showMsgAndBackToLogin(getActivity(), getString(R.string.sso_error_999));
                            break;
                    }
                } else {
                    Log.d(TAG, "Wait for user input in intermediate page");
                }
            }

            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Log.d(TAG, "shouldOverrideUrlLoading, webViewUrl: " + request.toString());

                // Returning false lets the WebView follow every link and redirect itself, so each
                // step still passes through onPageFinished.
                return false;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                progressDialog.dismiss();

                Log.e(TAG, description);
                // Any error reaching this method ends the flow and returns to login.
                backToLogin(getActivity());
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (req.isForMainFrame())
                    onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                progressDialog.dismiss();

                Log.e(TAG, "SSL error");

                if (getString(R.string.sslmode).equals("selfsign"))
                    handler.proceed();
                else
                    backToLogin(getActivity());
            }

            // Returning true keeps the WebView from processing any key event.
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                // disable keys event
                return true;
            }

        });

        // Javascript enabled on webview
        myWebView.getSettings().setJavaScriptEnabled(true);

        // Clear cache
        myWebView.clearCache(true);

        // Cookie clearing is switched by a string resource and happens before loadUrl, so a
        // cleared session cannot be reused.
        if (getString(R.string.ssoClearCookies).equals("true"))
            GeneralUtils.clearCookies(getActivity());

        // Load the url
        myWebView.loadUrl(webViewUrl);


        return view;
    }


    /**
     * The dialog title carries the message; login opens only when OK is pressed.
     */
    private void showMsgAndBackToLogin(final Context activity, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(msg);

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                backToLogin(activity);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void backToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK starts LoginActivity in a fresh task and drops every activity
        // in the current one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);

        // Clear application and any user data
        myApp.clearAll();
    }

    /**
     * Update the labels with current language settings
     */
    private void updateLabels() {
        Map<String, String> langresources = myApp.langresources;

        // There is no need to update label, since it's webview.
    }


    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The menu_sso items are added to whatever the superclass placed in the menu.
        inflater.inflate(R.menu.menu_sso, menu);
        this.menu = menu;

        updateLabels();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up returns to the previous back-stack entry; the default branch also returns
                // true, so this fragment consumes every item.
                getFragmentManager().popBackStack();
                return true;
            default:
                return true;
        }
    }

    /**
     * Check for device
     */
    private void checkDevice() {
        GeneralUtils.checkDevice(getActivity(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object object, boolean success) {
                // The callback object is an Integer; only success with value 1 continues to
                // launchMain, and any other result leaves the user on the current page.
                if (success)  {
                    if (((Integer) object).intValue() == 1) {
                        launchMain();
                    }
                }
            }
        });
    }

    /**
     * Init Main and launch
     */
    private void launchMain() {
        GeneralUtils.launchMain(getActivity(), myApp, new GeneralUtils.GenericCallBack() {   @Override
        public void onComplete(Object object, boolean success) {
            if (success)  {
                // Same contract as checkDevice: only success with value 1 opens MainActivity, in a
                // new task that replaces the current one.
                if (((Integer) object).intValue() == 1) {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(intent);
                }
            }
        }}
        );

    }

}
