/*
 * Runs the SMS verification step of login. The user requests a code, types it and submits it, and
 * on success the app goes on to a password reset or the main screen. A request starts a 60-second
 * CountDownTimer that keeps the request button disabled and shows the seconds left. The timer is
 * cancelled in onPause, started again in onResume and ended early by resetTimer after a successful
 * submit or a failed call. Both network calls go through BackendService with Retrofit callbacks
 * that dismiss the shared progress dialog and return early once the fragment is no longer added.
 * Cancel stops the timer, logs out and refreshes the backend service.
 */
package com.rs.eservice.mobile.epmandroid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SmsVerificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SmsVerificationFragment extends Fragment {
    public static final String TAG = "SmsVerificationFragment";

    private String messageString;
    /**
     * Static, so all instances share it; each onCreateView sets it again from the host activity's
     * application.
     */
    private static EserviceApplication myApp;
    private static final String PASSWDNEWGENERATED="passwordNewGenerated";
    private static final String TRUEVALUE="true";
    /**
     * Bundle key under which newInstance stores the current password; launchMain reads it back to
     * pass to ResetPasswordFragment.
     */
    public static final String CURR_PW = "curr_pw";

    private TextView messageView;
    private EditText smsCodeView;
    private Button requestButton, submitButton, cancelButton;
    /**
     * Reused for every call and replaced by whatever GeneralUtils.showProgress returns.
     */
    private ProgressDialog progressDialog;
    /**
     * Non-null only while a countdown is running or paused; onResume, onPause, cancel and
     * resetTimer test it, and onFinish sets it back to null.
     */
    private CountDownTimer timer;

    public SmsVerificationFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param currPw Current password
     * @return A new instance of fragment SmsVerificationFragment.
     */
    public static SmsVerificationFragment newInstance(String currPw) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(CURR_PW, currPw);

        SmsVerificationFragment fragment = new SmsVerificationFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_smsverification, container, false);

        myApp = (EserviceApplication) getActivity().getApplication();
        progressDialog = new ProgressDialog(getActivity());

        messageView = (TextView) view.findViewById(R.id.message);

        requestButton = (Button) view.findViewById(R.id.code_request_button);
        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before the call so a second tap cannot send another request or start a
                // second timer.
                requestButton.setEnabled(false);
                requestCode();

                // 60000 ms in 1000 ms ticks; integer division turns the time left into whole
                // seconds, for example 42500 ms left shows 42.
                timer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        requestButton.setText(getString(R.string.verification_code_wait, millisUntilFinished / 1000));
                    }

                    public void onFinish() {
                        requestButton.setText(getString(R.string.verification_code_request));
                        requestButton.setEnabled(true);
                        // A finished countdown is dropped, so onResume does not start it again.
                        timer = null;
                    }
                }.start();
            }
        });

        smsCodeView = (EditText) view.findViewById(R.id.sms_code);

        submitButton = (Button) view.findViewById(R.id.code_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = smsCodeView.getText().toString();
                // Disabled while the call is in flight; the callbacks enable it again.
                submitButton.setEnabled(false);

                submitCode(code);
            }
        });

        // Starts disabled. The watcher enables it on the first non-empty text and never disables
        // it again when the field is emptied.
        submitButton.setEnabled(false);
        smsCodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (sequence.length() != 0) {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cancelButton = (Button) view.findViewById(R.id.sms_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the countdown so no tick updates the button after logout.
                if (timer != null) {
                    timer.cancel();
                }

                ((BaseActivity) getActivity()).logout();
                // Called after logout, so the backend service is rebuilt for the logged-out state.
                BackendService.refreshService(getActivity());
            }
        });

        return view;
    }

    /**
     * Calling onFinish by hand after cancel restores the button label, enables the request button
     * and clears timer at once, instead of waiting for the countdown to end.
     */
    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
        }
    }

    private void requestCode() {
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getString(R.string.message_processing));

        // Clears any earlier code so the field only holds a code typed for this request.
        smsCodeView.setText("");
        BackendService.requestVerificationCode(new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                String returnStatus;
                String returnMsg;

                progressDialog.dismiss();
                // Nothing more once the screen is gone (left or re-created) meanwhile.
                if (!isAdded()) {
                    return;
                }

                if (response.isSuccessful()) {
                    // Reads the first element of data[].result and messages[].text. If the result
                    // is "success", the submit button is enabled and the server's message is shown
                    // as a toast; any other result passes that message to onHTTPError.
                    returnStatus = response.body().path("data").path(0).path("result").textValue();
                    returnMsg = response.body().path("messages").path(0).path("text").textValue();

                    if (returnStatus.equals("success")) {
                        submitButton.setEnabled(true);
                        Toast.makeText(getActivity(), returnMsg, Toast.LENGTH_LONG).show();
                    } else {
                        GeneralUtils.onHTTPError(TAG, getActivity(), returnMsg, call, null);
                    }
                } else {
                    // For a non-2xx reply, the error text extracted by handleErrorBody is shown in
                    // the message view.
                    messageString = GeneralUtils.handleErrorBody(call, response, getActivity());
                    messageView.setText(messageString);
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }

                GeneralUtils.onHTTPError(TAG, getActivity(), t.getMessage(), call, t);
            }
        });
    }

    private void submitCode(final String code) {
        progressDialog = GeneralUtils.showProgress(getActivity(), progressDialog, getString(R.string.message_processing));

        BackendService.submitVerificationCode(code, new Callback<JsonNode>() {
            @Override
            public void onResponse(Call<JsonNode> call, Response<JsonNode> response) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                // Enabled again on every reply so the user can retry with another code.
                submitButton.setEnabled(true);

                if (response.isSuccessful()) {
                    if (response.body().path("data").path(0).path("result").textValue().equals("success")) {
                        Toast.makeText(getActivity(), getString(R.string.message_verification_success), Toast.LENGTH_LONG).show();
                        // Ends the countdown before leaving the screen.
                        resetTimer();

                        launchMain();
                    } else {
                        GeneralUtils.onHTTPError(TAG, getActivity(), getString(R.string.message_verification_fail), call, null);
                    }
                } else {
                    GeneralUtils.onHTTPError(TAG, getActivity(), getString(R.string.message_verification_fail), call, null);
                }
            }

            @Override
            public void onFailure(Call<JsonNode> call, Throwable t) {
                progressDialog.dismiss();
                if (!isAdded()) {
                    return;
                }
                submitButton.setEnabled(true);
                // On a network failure the countdown also ends, so a new code can be requested
                // right away.
                resetTimer();

                GeneralUtils.onHTTPError(TAG, getActivity(), t.getMessage(), call, t);
            }
        });
    }

    private void launchMain() {
        GeneralUtils.launchMain(getActivity(), myApp, new GeneralUtils.GenericCallBack() {
            @Override
            public void onComplete(Object obj, boolean isSuccessful) {
                if (!isAdded()) {
                    return;
                }
                if (isSuccessful) {
                    // launchMain reports 0 when a password reset is required and 1 when the main
                    // screen can open; any other value does nothing.
                    switch ((int) obj) {
                        case 0:  // password reset required
                            // The current password passed to newInstance is handed on to the reset
                            // screen.
                            String currPw = getArguments().getString(CURR_PW);

                            getFragmentManager().beginTransaction()
                                .replace(R.id.login_main_fragment_container,
                                        ResetPasswordFragment.newInstance(null, currPw)
                                )
                                .commit();

                            break;

                        case 1:
                            Intent mainIntent = new Intent(getActivity(), MainActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts MainActivity as the root of
                            // a fresh task, so Back cannot return to the login screens.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);

                            break;
                    }
                } else {
                    // On failure, only a String result is shown as a message; any other result is
                    // ignored.
                    if (obj != null && obj instanceof String) {
                        messageView.setText((String) obj);
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        // CountDownTimer.start begins the full 60 seconds again, not the time that was left at
        // onPause.
        if (timer != null) {
            timer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (timer != null) {
            // Stops ticks while the fragment is not visible. The button stays disabled;
            // onResume() starts the countdown again.
            timer.cancel();
        }
    }
}
