/*
 * Runs the login screen. A login-button tap checks the typed fields, getLoginPage clears cookies
 * and fetches a page, and its callback calls login, whose outcome is judged from the final request
 * URL. Success passes through checkDevice, which leads to SMS verification or launchMain, and
 * launchMain leads to a password reset or to MainActivity. A reset link opens a confirm dialog
 * whose Yes runs getResetPasswdPage, which picks security questions, email or SMS. Callbacks check
 * isAdded before touching views, and usernameText and passwordText carry the input across these
 * asynchronous steps.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginFragment extends Fragment {

    private static final String TAG = "LoginFragment";

    public static final String PASSWDNEWGENERATED = "passwordNewGenerated";
    private static final String DEVICEID = "deviceId";
    private static final String DEVICETYPE = "deviceType";
    private static final String ANDROID = "Android";
    private static final String STAFFID = "staffId";
    /**
     * Login counts as successful only when the final URL after redirects contains this page name.
     */
    private static final String LANDINGPAGE = "blank.html";
    private static final String TRUEVALUE = "true";

    private TextView appVersion;
    private EditText username;
    private EditText password;
    private Button loginButton;
    private TextView messageView;
    private String messageString;
    /**
     * Each GeneralUtils.showProgress call replaces this dialog, and the callbacks dismiss it, so
     * this one field always tracks the dialog that is current.
     */
    private ProgressDialog progressDialog;
    private TextView resetpwlink;
    private AlertDialog dialog;
    private TextView gps_message;
    private ImageView gps_icon;
    private LinearLayout gps_area;


    /**
     * Set on each login click. login() reads both, and passwordText is also handed to the SMS
     * verification and password reset screens.
     */
    private String usernameText;
    private String passwordText;

    private EserviceApplication myApp;


    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for launchMain, which passes it to GeneralUtils.launchMain.
        myApp = (EserviceApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View myView = inflater.inflate(R.layout.fragment_login, container, false);

        appVersion = (TextView) myView.findViewById(R.id.appversion);
        appVersion.setText(GeneralUtils.getAppVersion(getActivity()));

        progressDialog = new ProgressDialog(getActivity());
        username = (EditText) myView.findViewById(R.id.username);
        password = (EditText) myView.findViewById(R.id.password);

        // Keeps the password field in the default typeface rather than a monospace one, while the
        // transformation masks the characters.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());
        messageView = (TextView) myView.findViewById(R.id.message);

        gps_area = (LinearLayout) myView.findViewById(R.id.google_play_service_msg_area);
        gps_message = (TextView) myView.findViewById(R.id.google_play_service_message);
        // The Play services message starts hidden, and tapping the icon switches it between GONE
        // and VISIBLE. checkGooglePlayService decides whether the whole area shows at all.
        gps_message.setVisibility(View.GONE);
        gps_icon = (ImageView) myView.findViewById(R.id.google_play_service_msg_icon);
        gps_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (gps_message.getVisibility() == View.GONE) {
                    gps_message.setVisibility(View.VISIBLE);
                } else if (gps_message.getVisibility() == View.VISIBLE) {
                    gps_message.setVisibility(View.GONE);
                }
            }
        });
        gps_area.setVisibility(View.GONE);


        loginButton = (Button) myView.findViewById(R.id.loginButton);
        loginButton.setClickable(false);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the soft keyboard through the password field's window token before any
                // status text is shown.
                inputMethodManager.hideSoftInputFromWindow(password.getWindowToken(), 0);

                messageView.setText("");
                usernameText = username.getText().toString();
                passwordText = password.getText().toString();

                // Both fields must pass isValidString before any request is made. Otherwise only
                // the format error is shown.
                if (!GeneralUtils.isValidString(usernameText) ||
                        !GeneralUtils.isValidString(passwordText)) {
                    BackendService.refreshService(getActivity());
                    messageString = getString(R.string.error_input_format);
                    messageView.setText(messageString);
                    return;
                }

                getLoginPage();

            }

        });

        // The confirm dialog is built once per view and reused for every tap on the reset link.
        // AlertDialog buttons dismiss the dialog on their own, so No needs no further work.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.message_confirm_reset_password);
        builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                return;
            }
        });
        builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getResetPasswdPage();

            }
        });
        dialog = builder.create();

        resetpwlink = (TextView) myView.findViewById(R.id.reset_password_link);
        resetpwlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                messageView.setText("");
                dialog.show();
            }
        });

        Button ssoButton = (Button) myView.findViewById(R.id.ssoButton);
        ssoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other fragment replacements in this class, this one goes on the back
                // stack, so Back brings the login form back.
                final FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.addToBackStack(null);
                SSOWebViewFragment ssoFragment = SSOWebViewFragment.newInstance();
                ft.replace(R.id.login_main_fragment_container, ssoFragment)
                        .commit();
            }
        });

        // Check Google Play Services
        checkGooglePlayService();


        return myView;
    }

    /**
     * Clears stored cookies and blocks further login taps before fetching the page. The button
     * stays unclickable until a failure path or login() re-enables it.
     */
    private void getLoginPage() {


        GeneralUtils.clearCookies(getActivity());
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_processing));
        loginButton.setClickable(false);

        BackendService.fetchPage(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Nothing more once the screen is gone (left or re-created) meanwhile.
                if (!isAdded()) {
                    return;
                }

                if (!response.isSuccessful()) {

                    // A 404 is still accepted when the final URL names login.jsp: the login form
                    // was reached, so the flow goes on to login() as it does on success. Any other
                    // error code shows the unreachable-server message.
                    if (response.code() == 404 && response.raw().request().url().toString().contains("login.jsp")) {
                        progressDialog.dismiss();
                        LoginFragment.this.login();
                    } else {
                        progressDialog.dismiss();
                        // The value handleErrorBody returns is not used here. The fixed
                        // unreachable-server text is shown instead, unlike the reset callbacks,
                        // which display what it returns.
                        GeneralUtils.handleErrorBody(call, response, getActivity());
                        messageString = getResources().getString(R.string.error_server_not_reachable);
                        messageView.setText(messageString);
                        loginButton.setClickable(true);
                    }

                    return;
                }
                Log.d(TAG, "fetchPage success callback");
                progressDialog.dismiss();
                login();

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the dialog is dismissed before the isAdded check, and the
                // button is re-enabled so the user can try again.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                messageString = getResources().getString(R.string.error_server_not_reachable);
                GeneralUtils.onHTTPError(TAG, getActivity(), messageString, call, t);
                messageView.setText(messageString);
                BackendService.refreshService(getActivity());
                loginButton.setClickable(true);

            }
        });
    }

    /**
     * Posts usernameText and passwordText. On return, the HTTP status is checked first, then the
     * final request URL, to decide between wrong credentials, success and a generic error.
     */
    private void login() {

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_processing));

        BackendService.login(usernameText, passwordText, new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) {
                    return;
                }

                // 403 and 401 are reported as wrong credentials, and any other failing code gets
                // the generic login error. Both cases re-enable the button.
                if (!response.isSuccessful()) {

                    progressDialog.dismiss();
                    BackendService.refreshService(getActivity());
                    //403 or 401
                    if (response.code() == 403 || response.code() == 401) {
                        String errorString = getResources().getString(R.string.error_login_wrong_credential);
                        GeneralUtils.onHTTPError(TAG, getActivity(), errorString, call, null);
                        messageView.setText(errorString);
                    } else {
                        GeneralUtils.handleErrorBody(call, response, getActivity());
                        messageString = getResources().getString(R.string.error_login);
                        messageView.setText(messageString);
                    }


                    loginButton.setClickable(true);
                    return;
                }

                // A successful response whose final URL still contains j_security_check is
                // reported as wrong credentials. This test runs before the landing-page test.
                if (response.raw().request().url().toString().contains("j_security_check")) {
                    progressDialog.dismiss();
                    BackendService.refreshService(getActivity());
                    String errorString = getResources().getString(R.string.error_login_wrong_credential);
                    GeneralUtils.onHTTPError(TAG, getActivity(), errorString, call, null);
                    messageView.setText(errorString);
                    loginButton.setClickable(true);
                    return;
                }

                // Reaching blank.html hands on to checkDevice, and any other final URL is shown as
                // a login error.
                if (response.raw().request().url().toString().contains(LANDINGPAGE)) {

                    // Successful login
                    Log.d(TAG, "login success callback");
                    progressDialog.dismiss();

                    //Check for next step

                    checkDevice();


                    Log.d(TAG, "Cookies present after login: " + (CookieManager.getInstance().getCookie(getString(R.string.server_url)) != null));

                } else {
                    progressDialog.dismiss();
                    BackendService.refreshService(getActivity());
                    String errorString = getResources().getString(R.string.error_login);
                    GeneralUtils.onHTTPError(TAG, getActivity(), errorString, call, null);
                    messageView.setText(errorString);
                }

                // Reached after both the landing-page and the other-URL branches, so the button is
                // enabled again whatever checkDevice does next.
                loginButton.setClickable(true);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                messageString = getResources().getString(R.string.error_login);
                GeneralUtils.onHTTPError(TAG, getActivity(), messageString, call, t);
                messageView.setText(messageString);
                BackendService.refreshService(getActivity());
                loginButton.setClickable(true);
            }
        });
    }

    /**
     * On success, GeneralUtils.checkDevice reports an Integer: 0 opens SMS verification with the
     * typed password, 1 continues to launchMain, and any other value does nothing. On failure, the
     * message line changes only when the payload is a String.
     */
    private void checkDevice() {

        GeneralUtils.checkDevice(getActivity(), new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object object, boolean success) {
                if (!isAdded()) {
                    return;
                }
                if (success) {

                    int result = (Integer) object;
                    switch (result) {
                        case 0:
                            // Not added to the back stack, so the SMS screen replaces the login
                            // form outright.
                            getFragmentManager().beginTransaction().replace(R.id.login_main_fragment_container, SmsVerificationFragment.newInstance(passwordText)).commit();
                            break;
                        case 1:
                            launchMain();
                            break;
                    }
                } else {
                    if (object == null || !(object instanceof String)) {
                        return;
                    }

                    messageView.setText((String) object);

                }
            }
        });
    }

    /**
     * Uses the same callback shape as checkDevice. Result 0 opens the password reset screen with a
     * null first argument and the typed password, and result 1 opens MainActivity.
     */
    private void launchMain() {
        GeneralUtils.launchMain(getActivity(), myApp, new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object object, boolean success) {
                if (!isAdded()) {
                    return;
                }

                if (success) {

                    int result = (Integer) object;
                    switch (result) {
                        case 0:
                            getFragmentManager().beginTransaction().replace(R.id.login_main_fragment_container, ResetPasswordFragment.newInstance(null, passwordText)).commit();
                            break;
                        case 1:
                            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of
                            // a fresh task, removing the login activity from it, so Back cannot
                            // return to the login screen.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            break;
                    }
                } else {
                    if (object == null || !(object instanceof String)) {
                        return;
                    }

                    messageView.setText((String) object);
                }
            }
        });
    }

    /**
     * The username field is used as the staff ID without trimming. Only a fully empty field is
     * refused, and whitespace is sent as typed.
     */
    private void getResetPasswdPage() {

        final String staffId = username.getText().toString();
        if (staffId.equals("")) {
            String errorString = getResources().getString(R.string.message_enter_username);
            Toast.makeText(getActivity(), errorString, Toast.LENGTH_LONG).show();
            messageView.setText(errorString);
            return;
        }

        // The request carries the device ID, the fixed device type Android and the staff ID.
        Map<String, String> paramMap = new HashMap<String, String>();
        // The device ID is read from the map returned by getDeviceInfo.
        paramMap.put(DEVICEID, GeneralUtils.getDeviceInfo(getActivity()).get(DEVICEID));
        paramMap.put(DEVICETYPE, ANDROID);
        paramMap.put(STAFFID, staffId);

        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_processing));
        BackendService.resetPasswordMechanism(paramMap, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {

                // The dialog is dismissed before the isAdded check, so it closes even when the
                // fragment is gone.
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    messageString = GeneralUtils.handleErrorBody(call, response, getActivity());
                    messageView.setText(messageString);
                    return;
                }

                // Reads data[0].result. Jackson's path() gives a missing node rather than null for
                // absent parts, and asText() gives "" or "null" for a missing or null result.
                String result = response.body().path("data").path(0).path("result").asText();

                // Only the exact strings 0, 1 and 2 map to a branch. Anything else, including the
                // empty or null text from a missing node, keeps -1 and falls to the
                // unexpected-server message. For example, a result of 2 gives resultNum 2, which
                // starts an SMS reset.
                int resultNum = -1;

                switch (result) {
                    case "0":
                        resultNum = 0;
                        break;
                    case "1":
                        resultNum = 1;
                        break;
                    case "2":
                        resultNum = 2;
                        break;
                }

                switch (resultNum) {
                    case 0:
                        // redirect to security question
                        getFragmentManager().beginTransaction().replace(R.id.login_main_fragment_container, SecQuestionsFragment.newInstance(staffId)).commit();
                        break;
                    case 1:
                        // Automatically start sending Email
                        resetPasswordByType(staffId, "email");
                        break;
                    case 2:
                        // Automatically start sending SMS
                        resetPasswordByType(staffId, "sms");
                        break;
                    default:
                        messageString = getResources().getString(R.string.error_server_unexpected);
                        GeneralUtils.onHTTPError(TAG, getActivity(), messageString, call, null);
                        messageView.setText(messageString);
                        break;

                }

            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                messageString = getResources().getString(R.string.error_server_unexpected);
                GeneralUtils.onHTTPError(TAG, getActivity(), messageString, call, t);
                messageView.setText(messageString);
            }
        });
    }


    private void resetPasswordByType(String staffId, String mechanism) {
        // The progress text is the reset-request string with the mechanism appended, so passing
        // email ends the text with email.
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getResources().getString(R.string.message_request_password_reset) + mechanism);
        BackendService.resetPasswordByType(staffId, mechanism, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    messageString = GeneralUtils.handleErrorBody(call, response, getActivity());
                    messageView.setText(messageString);
                    return;
                }

                // textValue() gives null for a missing or non-text node, unlike asText() above.
                // setText treats null as empty text, so a reply without messages[0].text clears
                // the message line.
                messageString = response.body().path("messages").path(0).path("text").textValue();
                messageView.setText(messageString);

            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                messageString = getResources().getString(R.string.error_server_unexpected);
                GeneralUtils.onHTTPError(TAG, getActivity(), messageString, call, t);
                messageView.setText(messageString);
            }
        });
    }


    private void checkGooglePlayService() {

        // Any status other than SUCCESS, such as missing, outdated or disabled services, shows the
        // notice area with its message.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS) {
            gps_area.setVisibility(View.VISIBLE);
            gps_message.setText(getResources().getString(R.string.message_googleplay_not_avail));
        } else {
            gps_area.setVisibility(View.GONE);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        // refreshService runs every time the fragment returns to the foreground, as it does on the
        // failure paths.
        BackendService.refreshService(getActivity());
    }

}
